/*
 * Shows the trip currently being recorded so the user can review and edit it before finishing.
 * onCreate loads the trip into a static field, fills the labels, and resolves its start and end
 * locations on a background task that refreshes those two labels when it is done. Each row opens
 * either a picker dialog that writes straight into the trip, or a sub-activity whose answer comes
 * back through onActivityResult and is written into the same object. Saving either shows a
 * MainActivity interstitial or calls finishTrip, which persists the trip and returns to
 * MainActivity; the toolbar menu deletes the trip instead.
 */
package com.melvolor.autobud.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.Vehicle;
import com.orm.SugarRecord;

import java.util.Calendar;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FinishTripActivity extends GlobalInformationActivity {

    /**
     * Kept so that anonymous listeners can pass the activity itself as the Context for dialog
     * builders and intents, where a bare this would refer to the listener.
     */
    private FinishTripActivity activity;
    /**
     * Public and static, so it is shared beyond this instance; onCreate reassigns it on every
     * launch, and every handler below reads and mutates this same object.
     */
    public static Trip trip;
    /**
     * Index 0 holds "yes" and index 1 holds "no"; the trip's viewableBy value is used directly as
     * the index, so it must stay 0 or 1.
     */
    private String[] yesNoArray;

    private User user;

    private FirebaseAnalytics mFirebaseAnalytics;

    private TextView tripTypeInformation;
    private TextView tripVehicleInformation;
    private TextView tripStartInformation;
    private TextView tripFinishInformation;
    private TextView tripVisibleByInformation;
    private TextView tripNotesInformation;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which
     * sub-activity is answering.
     */
    private final int SET_START_LOCATION = 0;
    private final int SET_FINISH_LOCATION = 1;
    private final int SET_NOTES = 2;
    private final int SET_VEHICLE = 3;

    /**
     * The value is compared with the current time minus a stored timestamp: a timestamp stored 10
     * minutes ago gives 600000, which is below 1200000, so no ad is shown.
     */
    private final long INTERSTITIAL_FREQ = 1200000;//20 min frequency

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.activity_finish_trip);


        // An ad is considered on opening only when all three checks fail: it is not the first
        // session, nothing was purchased, and the user is not a tester.
        if ((!InterstitialHelper.isFirstSession(this)
                && !RemoveAdsHelper.isPurchaseItemSharedPreferences(this)
                && !UserHelper.isTester(this))) {

            getStopInterstitial();

        }


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.finish_trip_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Built from string resources so the visibility dialog and its label show the same
        // localised words.
        yesNoArray = new String[2];

        yesNoArray[0] = getResources().getString(R.string.yes);
        yesNoArray[1] = getResources().getString(R.string.no);

        // Read before the null check below, which relies on it.
        trip = TripsHelper.getCurrentTrip();

        // With no current trip, return to MainActivity and close this screen before any code below
        // runs, because fillInformation, the listeners and the menu all dereference trip.
        if (trip == null) {
            Intent intent = new Intent(getApplicationContext(),MainActivity.class);
            intent.putExtra("afterFinish", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        user = UserHelper.getUser(this);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Location lookup runs off the main thread. onPostExecute runs on the main thread and
        // rewrites only the start and finish labels once the trip holds the resolved values.
        new AsyncTask<Void,Void,Void>(){

            @Override
            protected Void doInBackground(Void... params) {

                if (trip != null) {
                    trip.setStartAndEndLocation(FinishTripActivity.this);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                setStartAndEndInfo();
            }

        }.execute();

        // Does not wait for the background task, so the start and finish labels may first show the
        // unresolved values and then be replaced by setStartAndEndInfo.
        fillInformation();

    }



    /**
     * Returns true for every item; only the toolbar's up arrow is handled, and it behaves like the
     * back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    /**
     * Wrapping the base context with Calligraphy lets its custom fonts apply to this screen's
     * views.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate a menu to be displayed in the toolbar
        getMenuInflater().inflate(R.menu.delete_menu, menu);

        // Delete needs confirmation. A yes logs an analytics event, removes the trip, broadcasts
        // DELETE_TRIP for any receivers, and opens MainActivity with CLEAR_TOP. When MainActivity
        // is already below this screen in the task, CLEAR_TOP removes this screen from the stack.
        MenuItem item = menu.findItem(R.id.menu_delete);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    case R.id.menu_delete:

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                        builder.setTitle(getResources().getString(R.string.delete_trip_title));
                        builder.setMessage(getResources().getString(R.string.delete_trip_subtitle));

                        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                mFirebaseAnalytics.logEvent("delete_trip", null);
                                trip.delete();

                                Intent intent = new Intent("com.sentilant.autobud.DELETE_TRIP");
                                sendBroadcast(intent);

                                Intent intentToMainActivity = new Intent(getApplicationContext(),MainActivity.class);
                                intentToMainActivity.putExtra("afterFinish", true);
                                intentToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intentToMainActivity);
                            }
                        });

                        // A null listener means "no" just dismisses the dialog and leaves the trip
                        // untouched.
                        builder.setNegativeButton(getResources().getString(R.string.no), null);

                        builder.create();
                        builder.show();
                }
                return true;
            }
        });

        return true;
    }

    /**
     * The type label indexes the trip's type array with getTripType(), and the vehicle label comes
     * from a database lookup by the trip's vehicle id. Notes show "-" when the description is
     * empty. The click handlers are attached only after the labels are filled, because the dialog
     * callbacks write into these label fields.
     */
    private void fillInformation() {

        tripTypeInformation= (TextView) findViewById(R.id.tripTypeInformation);
        tripTypeInformation.setText(trip.getTripTypeArray(this)[trip.getTripType()]);

        tripVehicleInformation = (TextView) findViewById(R.id.tripVehicleInformation);
        Vehicle vehicle = SugarRecord.findById(Vehicle.class, Long.valueOf(trip.getVehiculumId()));
        tripVehicleInformation.setText(vehicle.getMakeModel(this));

        setStartAndEndInfo();

        tripVisibleByInformation= (TextView) findViewById(R.id.tripVisibleByInformation);
        tripVisibleByInformation.setText(yesNoArray[trip.getViewableBy()]);

        tripNotesInformation= (TextView) findViewById(R.id.tripNotesInformation);
        if(trip.getDescription().length()==0)
            tripNotesInformation.setText("-");
        else
            tripNotesInformation.setText(trip.getDescription());

        setOnClickTripType();
        setOnClickStart();
        setOnClickFinish();
        setOnClickNotes();
        setOnClickVisibleBy();
        setOnClickVehicle();
        setOnClickSaveTrip();

    }

    /**
     * Called twice, once from fillInformation and again from onPostExecute. It looks up both views
     * again each time and skips any view missing from the layout.
     */
    private void setStartAndEndInfo() {

        tripStartInformation= (TextView) findViewById(R.id.tripStartInformation);
        if (tripStartInformation != null) {
            tripStartInformation.setText(trip.getStartLocation());
        }

        tripFinishInformation= (TextView) findViewById(R.id.tripFinishInformation);
        if (tripFinishInformation != null) {
            tripFinishInformation.setText(trip.getEndLocation());
        }
    }

    /**
     * The trip is sent as JSON built with the API's Gson builder, so the sub-activity gets a copy.
     * Its result comes back as separate country, region and road extras that onActivityResult
     * applies to this trip.
     */
    private void setOnClickStart() {
        LinearLayout tripStart= (LinearLayout) findViewById(R.id.tripStart);
        if (tripStart != null) {
            tripStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,SetStartOrFinishLocationActivity.class);
                    intent.putExtra("activityType", SetStartOrFinishLocationActivity.START);
                    intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                    startActivityForResult(intent, SET_START_LOCATION);

                }
            });
        }
    }

    /**
     * Mirrors the start row, differing only in the FINISH mode and the request code.
     */
    private void setOnClickFinish() {
        LinearLayout tripFinish= (LinearLayout) findViewById(R.id.tripFinish);
        if (tripFinish != null) {
            tripFinish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity,SetStartOrFinishLocationActivity.class);
                    intent.putExtra("activityType", SetStartOrFinishLocationActivity.FINISH);
                    intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                    startActivityForResult(intent, SET_FINISH_LOCATION);
                }
            });
        }
    }

    /**
     * Unlike the start and finish rows, this row is not null-checked, so the layout must contain
     * tripNotes.
     */
    private void setOnClickNotes() {
        LinearLayout tripNotes= (LinearLayout) findViewById(R.id.tripNotes);
        tripNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity,SetNotesActivity.class);
                intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
                startActivityForResult(intent, SET_NOTES);
            }
        });
    }

    /**
     * The chosen list position becomes the trip type and also indexes the same array for the
     * label. For example, picking the second entry stores 1 and shows getTripTypeArray(...)[1]. No
     * sub-activity is involved.
     */
    private void setOnClickTripType() {
        LinearLayout tripType = (LinearLayout) findViewById(R.id.tripType);
        tripType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.type);
                builder.setItems(trip.getTripTypeArray(FinishTripActivity.this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trip.setTripType(which);
                        tripTypeInformation.setText(trip.getTripTypeArray(FinishTripActivity.this)[which]);
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * The editor is opened in "edit" mode with the trip's vehicle id and the resource URI of the
     * user's default vehicle. The result arrives as SET_VEHICLE in onActivityResult.
     */
    private void setOnClickVehicle() {
        LinearLayout tripVehicle = (LinearLayout) findViewById(R.id.tripVehicle);

        tripVehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(FinishTripActivity.this, EditVehicleActivity.class);
                intent.putExtra("activity", "edit");
                intent.putExtra("vehicleId", trip.getVehiculumId());
                intent.putExtra("vehicleResourceUri", user.getDefaultVehicle().getVehicle().getResourceUri());
                startActivityForResult(intent, SET_VEHICLE);
            }
        });
    }

    /**
     * The tapped position (0 for yes, 1 for no) is stored as the trip's viewableBy and reused to
     * pick the label from yesNoArray.
     */
    private void setOnClickVisibleBy() {
        LinearLayout tripVisibleBy = (LinearLayout) findViewById(R.id.tripVisibleBy);
        tripVisibleBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.share_trip);
                builder.setItems(yesNoArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trip.setViewableBy(which);
                        tripVisibleByInformation.setText(yesNoArray[which]);
                    }
                });

                builder.create().show();
            }
        });
    }

    /**
     * The ad checks mirror those in onCreate. When an ad may be due, getSaveInterstitial decides
     * whether to show it or save immediately. Otherwise the save is logged and the trip is
     * finished at once.
     */
    private void setOnClickSaveTrip() {
        RelativeLayout saveButton = (RelativeLayout) findViewById(R.id.saveButton);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if ((!InterstitialHelper.isFirstSession(FinishTripActivity.this)
                        && !RemoveAdsHelper.isPurchaseItemSharedPreferences(FinishTripActivity.this)
                        && !UserHelper.isTester(FinishTripActivity.this))) {

                    getSaveInterstitial();
                }
                else {
                    mFirebaseAnalytics.logEvent("save_trip", null);
                    finishTrip();
                }

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other result code, such as the user backing out, leaves the trip and its labels
        // unchanged.
        if(resultCode == RESULT_OK){
            if (requestCode == SET_START_LOCATION) {
                trip.setStartLocationCountry(data.getStringExtra("country"));
                trip.setStartLocationRegion(data.getStringExtra("region"));
                trip.setStartLocationRoad(data.getStringExtra("road"));
                // The label is rebuilt from the trip's combined getter, so it reflects all three
                // fields just set.
                tripStartInformation.setText(trip.getStartLocation());
            }
            else if (requestCode == SET_FINISH_LOCATION) {
                trip.setEndLocationCountry(data.getStringExtra("country"));
                trip.setEndLocationRegion(data.getStringExtra("region"));
                trip.setEndLocationRoad(data.getStringExtra("road"));
                tripFinishInformation.setText(trip.getEndLocation());
            }
            else if (requestCode == SET_NOTES) {
                trip.setDescription(data.getStringExtra("notes"));
                // Same empty-to-"-" rule as in fillInformation, so a cleared note shows a dash
                // instead of a blank.
                if(trip.getDescription().length()==0)
                    tripNotesInformation.setText("-");
                else
                    tripNotesInformation.setText(trip.getDescription());
            }
            else if (requestCode == SET_VEHICLE) {

                // A default of -1 means the result carried no vehicle id, and the method returns
                // without touching the trip.
                Long vehicleId = data.getExtras().getLong("vehicleId", -1);
                if(vehicleId == -1)
                    return;
                String makeModel = data.getExtras().getString("vehicleMakeModel");
                // The id and label change only when a different vehicle came back. Choosing the
                // current vehicle again leaves both as they were.
                if (vehicleId != trip.getVehiculumId()) {
                    trip.setVehiculumId(vehicleId);
                    tripVehicleInformation.setText(makeModel);
                }

            }
        }
    }

    /**
     * The trip is saved before is_finished is set to "1" through update, so the finished flag is
     * written after the edited fields are stored. The STOP_TRIP broadcast then notifies any
     * receivers, and MainActivity is opened with CLEAR_TOP and the afterFinish extra.
     */
    private void finishTrip()
    {
        trip.save();
        trip.update("is_finished","1");

        Intent intent = new Intent("com.sentilant.autobud.STOP_TRIP");
        sendBroadcast(intent);


        Intent intentToMainActivity = new Intent(getApplicationContext(),MainActivity.class);
        intentToMainActivity.putExtra("afterFinish", true);
        intentToMainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentToMainActivity);
    }

    /**
     * Reads stopTimestamp from its own "interstitialStop" preferences file, where 0 means no
     * timestamp is stored. With no timestamp the ad is shown if it is loaded. Otherwise it is
     * shown only after more than 20 minutes: a stored 1000000 and a current 2300000 differ by
     * 1300000, which exceeds 1200000. This method never writes the timestamp.
     */
    private void getStopInterstitial() {


        SharedPreferences sharedPreferences = getSharedPreferences("interstitialStop",Context.MODE_PRIVATE);
            Long stopTimestamp = sharedPreferences.getLong("stopTimestamp", 0);

            if(stopTimestamp==0){//the first time
                if (MainActivity.stopInterstitialAd != null && MainActivity.stopInterstitialAd.isLoaded()) {
                    MainActivity.stopInterstitialAd.show();
                }
            }
            else {

                Calendar calendar = Calendar.getInstance();
                Long currentTimestamp = calendar.getTime().getTime();

                Long difference = currentTimestamp - stopTimestamp;

                if (difference > INTERSTITIAL_FREQ) {

                    if (MainActivity.stopInterstitialAd != null && MainActivity.stopInterstitialAd.isLoaded()) {
                        MainActivity.stopInterstitialAd.show();
                    }
                }
            }

    }

    /**
     * Same timing rule as getStopInterstitial, but it uses the "interstitialSave" file and
     * saveTimestamp. When no ad is shown, because none is loaded or one was shown too recently,
     * finishTrip is called directly, so saving does not wait on an ad. When an ad is shown, this
     * method does not call finishTrip.
     */
    private void getSaveInterstitial() {


        SharedPreferences sharedPreferences = getSharedPreferences("interstitialSave",Context.MODE_PRIVATE);
        Long saveTimestamp = sharedPreferences.getLong("saveTimestamp", 0);

        if(saveTimestamp==0){//the first time
            if (MainActivity.saveInterstitialAd != null && MainActivity.saveInterstitialAd.isLoaded()) {
                MainActivity.saveInterstitialAd.show();
            }
            else
                finishTrip();
        }
        else {

            Calendar calendar= Calendar.getInstance();
            Long currentTimestamp = calendar.getTime().getTime();

            Long difference = currentTimestamp - saveTimestamp;

            // For example, a timestamp stored 5 minutes ago gives 300000, which is not above
            // 1200000, so the trip is finished with no ad.
            if (difference > INTERSTITIAL_FREQ) {

                if (MainActivity.saveInterstitialAd != null && MainActivity.saveInterstitialAd.isLoaded()) {
                    MainActivity.saveInterstitialAd.show();
                }
                else
                    finishTrip();
            }
            else
                finishTrip();
        }

    }

}
