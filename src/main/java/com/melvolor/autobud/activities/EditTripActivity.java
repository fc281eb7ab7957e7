/*
 * Shows an existing trip's fields as tappable rows, lets the user change them through pick lists
 * or child screens, and sends the edited trip to the server as a patch. The trip arrives as JSON
 * in the launching intent or the saved state. initializeTripInitial then copies the editable
 * fields into a snapshot, and each edit is compared against that snapshot to set hasChanges. The
 * save flag is raised while the patch request is running, and it blocks both the Up button and
 * back presses. A successful save returns the trip JSON and its list position with RESULT_OK,
 * while the delete menu item removes the trip and restarts MainActivity in a new task.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.TripsApi;
import com.melvolor.autobud.helpers.InterstitialHelper;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.PatchTripBody;
import com.melvolor.autobud.models.Trip;
import com.melvolor.autobud.models.User;

import java.util.Calendar;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditTripActivity extends GlobalInformationActivity {

    /**
     * trip is the working copy that every edit writes to. tripInitial holds only the fields copied
     * in initializeTripInitial and serves purely as the comparison baseline.
     */
    private Trip trip, tripInitial;
    /**
     * hasChanges starts false in onCreate and is only ever set to true or ORed afterwards, so once
     * an edit differs from the snapshot it stays set. save is true from the save tap until the
     * request fails or returns handleInSuccess.
     */
    private boolean hasChanges, save;
    private User user;
    /**
     * Read from the intent extra with a default of -1 and never changed here, then handed back
     * with the result so the caller can find the edited row.
     */
    private int position;
    /**
     * Index 0 holds the yes text and index 1 the no text; viewableBy is used directly as the
     * index, so it must be 0 or 1.
     */
    private String [] yesNoArray;
    private EditTripActivity activity;
    private TextView tripTypeInformation, tripStartInformation, tripFinishInformation, tripVisibleByInformation, tripVehicleInformation, tripNotesInformation;
    private ProgressDialog progress;
    /**
     * Request codes for startActivityForResult; the two location codes are also sent as the
     * "activityType" extra so one child screen can serve both start and finish.
     */
    private final int SET_START_LOCATION = 0;
    private final int SET_FINISH_LOCATION = 1;
    private final int SET_NOTES = 2;
    private final int SET_VEHICLE = 3;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.activity_edit_trip);

        // The edit interstitial is considered only outside the first session, without the
        // remove-ads purchase, and for non-testers.
        if(!InterstitialHelper.isFirstSession(this) && !RemoveAdsHelper.isPurchaseItemSharedPreferences(this) && !UserHelper.isTester(this)) getEditInterstitial();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.edit_trip_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        yesNoArray = new String[2];
        yesNoArray[0] = getResources().getString(R.string.yes); yesNoArray[1] = getResources().getString(R.string.no);
        hasChanges = false;
        save = false;

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.logEvent("edit_trip", null);

        // On first creation the trip comes from the intent. After recreation it comes from the
        // bundle written by onSaveInstanceState, and getInt falls back to 0 if position is absent.
        if (savedInstanceState == null) {
            trip = SerializationHelper.getGsonBuilder().fromJson(getIntent().getStringExtra("trip"), Trip.class);
            position = getIntent().getIntExtra("position", -1);
        } else {
            String tripJson = savedInstanceState.getString("trip");
            // If the bundle has no trip JSON, trip stays null and the rows are neither filled nor
            // wired.
            if (tripJson != null) trip = SerializationHelper.getGsonBuilder().fromJson(tripJson, Trip.class);
            position = savedInstanceState.getInt("position");

        }

        user = UserHelper.getUser(this);

        // fillInformation must run before initializeTripInitial, because it may replace a zero
        // vehiculumId with the attached vehicle's id. The snapshot then holds the real id, and a
        // returned vehicle is compared against that id rather than 0.
        if (trip != null) {
            fillInformation();
            initializeTripInitial();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pushed on every start, so repeated starts push this class again.
        EditSettingsActivity.parents.push(getClass());
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the context so its custom fonts apply to views inflated by this
        // activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is ignored while a save is running. The item is disabled so repeated taps can't stack
        // dialogs or navigations.
        if (item.getItemId() == android.R.id.home && !save ) {
            item.setEnabled(false);
            // The ActionBar Home/Up button was pressed
            if (hasChanges) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.discard_changes_title);
                builder.setMessage(R.string.discard_changes_subtitle);

                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                builder.setNegativeButton(R.string.no, null);
                builder.create().show();

            } else {
                onBackPressed();
            }

        }
        // Every item is reported as handled, including ones that are not Up.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.delete_menu, menu);

        // The listener is attached directly to the delete item, so it runs instead of
        // onOptionsItemSelected for that item.
        menu.findItem(R.id.menu_delete).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId() == R.id.menu_delete){
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(getResources().getString(R.string.delete_trip_title));
                    builder.setMessage(getResources().getString(R.string.delete_trip_subtitle));
                    builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            mFirebaseAnalytics.logEvent("delete_trip", null);

                            // The trip is deleted by its resource URI. The failure and in-success
                            // callbacks are empty, so on those outcomes the user simply stays on
                            // this screen.
                            TripsApi.getInstance(EditTripActivity.this).deleteTrip(EditTripActivity.this, trip.getResourceUri(), new ResponseHandler() {
                                @Override
                                public void handleSuccess(Response response) {

                                    Intent intent = new Intent(EditTripActivity.this, MainActivity.class);
                                    // MainActivity receives GOTO with value 1 along with the
                                    // cleared task, so it opens fresh instead of returning to this
                                    // edit screen.
                                    intent.putExtra("GOTO", 1);

                                    // Start a fresh task so the back stack is cleared
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                }

                                @Override
                                public void handleFailure() {

                                }

                                @Override
                                public void handleInSuccess(Response response) {

                                }
                            });

                        }
                    });
                    builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                    builder.create();
                    builder.show();
                }

                return true;
            }
        });

        return true;
    }

    /**
     * Fills each row from trip and then attaches the row listeners. It needs a non-null
     * vehicleUser with a vehicle and a non-null description, or it throws.
     */
    private void fillInformation() {

        tripTypeInformation = (TextView) findViewById(R.id.tripTypeInformation);
        tripTypeInformation.setText(trip.getTripTypeAsString(this));

        tripStartInformation = (TextView) findViewById(R.id.tripStartInformation);
        tripStartInformation.setText(trip.getStartLocation());

        tripFinishInformation = (TextView) findViewById(R.id.tripFinishInformation);
        tripFinishInformation.setText(trip.getEndLocation());

        tripVehicleInformation = (TextView) findViewById(R.id.tripVehicleInformation);
        tripVehicleInformation.setText(trip.getVehicleUser().getVehicle().getMakeModel(this));

        // A vehiculumId of 0 is treated as unset and taken from the trip's attached vehicle, so
        // later comparisons and the patch carry a real id.
        if(trip.getVehiculumId() == 0L){
            trip.setVehiculumId(trip.getVehicleUser().getVehicle().getId());
        }

        tripVisibleByInformation = (TextView) findViewById(R.id.tripVisibleByInformation);
        tripVisibleByInformation.setText(yesNoArray[trip.getViewableBy()]);

        tripNotesInformation = (TextView) findViewById(R.id.tripNotesInformation);

        // An empty description is shown as "-" so the row never looks blank; onActivityResult
        // applies the same rule.
        if(trip.getDescription().length() == 0){
            tripNotesInformation.setText("-");
        }
        else {
            tripNotesInformation.setText(trip.getDescription());
        }

        setOnClickTripType();
        setOnClickStart();
        setOnClickFinish();
        setOnClickNotes();
        setOnClickVisibleBy();
        setOnClickVehicle();
        setOnClickSaveTrip();

    }

    /**
     * Copies only the fields this screen can edit. Locations are stored as their country, region
     * and road parts because onActivityResult compares those parts one by one.
     */
    private void initializeTripInitial() {
        tripInitial = new Trip();
        tripInitial.setTripType(trip.getTripType());

        tripInitial.setStartLocationCountry(trip.getStartLocationCountry());
        tripInitial.setStartLocationRegion(trip.getStartLocationRegion());
        tripInitial.setStartLocationRoad(trip.getStartLocationRoad());

        tripInitial.setEndLocationCountry(trip.getEndLocationCountry());
        tripInitial.setEndLocationRegion(trip.getEndLocationRegion());
        tripInitial.setEndLocationRoad(trip.getEndLocationRoad());

        tripInitial.setVehiculumId(trip.getVehiculumId());

        tripInitial.setViewableBy(trip.getViewableBy());

        tripInitial.setDescription(trip.getDescription());
    }

    private void setOnClickStart() {
        LinearLayout start = (LinearLayout) findViewById(R.id.tripStart);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SetStartOrFinishLocationActivity.class);
                intent.putExtra("activityType", SET_START_LOCATION);
                // The child receives the current trip including unsaved edits, not the snapshot.
                intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));

                startActivityForResult(intent, SET_START_LOCATION);
            }
        });
    }

    private void setOnClickFinish() {
        LinearLayout finish = (LinearLayout) findViewById(R.id.tripFinish);
        finish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SetStartOrFinishLocationActivity.class);

                intent.putExtra("activityType", SET_FINISH_LOCATION);
                intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));

                startActivityForResult(intent, SET_FINISH_LOCATION);
            }
        });
    }

    private void setOnClickNotes() {
        LinearLayout notes = (LinearLayout) findViewById(R.id.tripNotes);
        notes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SetNotesActivity.class);
                intent.putExtra("trip", DrivianRestApi.getGsonBuilder().toJson(trip));

                startActivityForResult(intent, SET_NOTES);
            }
        });
    }

    private void setOnClickTripType() {
        LinearLayout tripType = (LinearLayout) findViewById(R.id.tripType);
        tripType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.type);

                // Add a list
                builder.setItems(trip.getTripTypeArray(activity), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Compared with the snapshot; a change to any field keeps the flag set.
                        hasChanges |= tripInitial.getTripType() != which;
                        trip.setTripType(which);
                        tripTypeInformation.setText(trip.getTripTypeArray(activity)[which]);

                    }
                });

                // Create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setOnClickVehicle() {
        LinearLayout vehicle = (LinearLayout) findViewById(R.id.tripVehicle);
        vehicle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditTripActivity.this, EditVehicleActivity.class);

                intent.putExtra("activity", "edit");
                // The resource URI comes from the user's default vehicle, while the id sent
                // alongside it is the trip's own vehiculumId.
                intent.putExtra("vehicleResourceUri", user.getDefaultVehicle().getVehicle().getResourceUri());
                intent.putExtra("vehicleId", trip.getVehiculumId());

                startActivityForResult(intent, SET_VEHICLE);
            }
        });
    }

    private void setOnClickVisibleBy() {
        LinearLayout visibleBy = (LinearLayout) findViewById(R.id.tripVisibleBy);
        visibleBy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.share_trip);

                // Add a list
                builder.setItems(yesNoArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is 0 for yes and 1 for no, matching yesNoArray and the stored
                        // viewableBy value.
                        hasChanges |= tripInitial.getViewableBy() != which;
                        trip.setViewableBy(which);
                        tripVisibleByInformation.setText(yesNoArray[which]);

                    }
                });

                // Create and show the alert dialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    private void setOnClickSaveTrip() {
        RelativeLayout saveButton = (RelativeLayout) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request starts so that back and Up are blocked until one of the
                // callbacks runs.
                save = true;
                progress = ProgressDialog.show(EditTripActivity.this, getResources().getString(R.string.loading_title),
                        getResources().getString(R.string.loading_description_login));

                // The body is built from the whole working trip and sent to the trip's resource
                // URI.
                TripsApi.getInstance(EditTripActivity.this).patchTrip(activity, new PatchTripBody(trip), trip.getResourceUri(), new ResponseHandler<String>() {
                    @Override
                    public void handleSuccess(Response<String> response) {
                        Intent intent = new Intent();

                        // On success the full edited trip and the unchanged position go back to
                        // the caller, which can then replace its list entry.
                        intent.putExtra("trip", SerializationHelper.getGsonBuilder().toJson(trip));
                        intent.putExtra("position", position);

                        progress.dismiss();

                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void handleFailure() {
                        // Both failure paths dismiss the progress dialog and clear save. The trip
                        // keeps its edits, so the user can retry or leave.
                        progress.dismiss();
                        save = false;
                    }

                    @Override
                    public void handleInSuccess(Response response) {
                        progress.dismiss();
                        save = false;
                    }
                });

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or other results are ignored, leaving trip and hasChanges as they were.
        if (resultCode == RESULT_OK) {

            if(requestCode == SET_START_LOCATION) {
                // A change is flagged if any of the three parts differs from the snapshot. For
                // example, with the same country and region but road A1 in the snapshot and A2
                // returned, hasChanges becomes true. Choosing the original values again later does
                // not clear it, and the snapshot parts must be non-null for equals to be called.
                if(!tripInitial.getStartLocationCountry().equals(data.getStringExtra("country")) || !tripInitial.getStartLocationRegion().equals(data.getStringExtra("region")) ||
                        !tripInitial.getStartLocationRoad().equals(data.getStringExtra("road")) ) {
                    hasChanges = true;
                }
                trip.setStartLocationCountry(data.getStringExtra("country"));
                trip.setStartLocationRegion(data.getStringExtra("region"));
                trip.setStartLocationRoad(data.getStringExtra("road"));

                tripStartInformation.setText(trip.getStartLocation());
                return;
            }
            if(requestCode == SET_FINISH_LOCATION) {

                if(!tripInitial.getEndLocationCountry().equals(data.getStringExtra("country")) || !tripInitial.getEndLocationRegion().equals(data.getStringExtra("region")) ||
                        !tripInitial.getEndLocationRoad().equals(data.getStringExtra("road")) ) {
                    hasChanges = true;
                }
                trip.setEndLocationCountry(data.getStringExtra("country"));
                trip.setEndLocationRegion(data.getStringExtra("region"));
                trip.setEndLocationRoad(data.getStringExtra("road"));

                tripFinishInformation.setText(trip.getEndLocation());
                return;
            }
            else if(requestCode == SET_NOTES) {
                // The comparison needs a non-null snapshot description. The length check below
                // also requires the child to always return a "notes" extra.
                hasChanges |= !tripInitial.getDescription().equals(data.getStringExtra("notes"));
                trip.setDescription(data.getStringExtra("notes"));
                if(data.getStringExtra("notes").length() == 0){
                    tripNotesInformation.setText("-");
                }
                else {
                    tripNotesInformation.setText(trip.getDescription());
                }

                return;
            }
            else if (requestCode == SET_VEHICLE) {
                // -1 is the default when no id came back, and in that case nothing changes.
                Long vehicleId = data.getExtras().getLong("vehicleId", -1);

                if(vehicleId == -1) return;

                // Display and make/model change only when a different vehicle came back, but the
                // flag below is always compared against the snapshot.
                if(vehicleId != trip.getVehiculumId()) {

                    // The make and model are written into the trip's nested vehicle so it matches
                    // the new id, and the combined label is shown as-is.
                    String vehicleMake = data.getExtras().getString("vehicleMake");
                    String vehicleModel = data.getExtras().getString("vehicleModel");
                    String vehicleMakeModel = data.getExtras().getString("vehicleMakeModel");

                    tripVehicleInformation.setText(vehicleMakeModel);

                    trip.getVehicleUser().getVehicle().setMake(vehicleMake);
                    trip.getVehicleUser().getVehicle().setModel(vehicleModel);
                    trip.setVehiculumId(vehicleId);
                }

                // Compared with the snapshot rather than the previous value. For example, with
                // snapshot id 5, picking 7 sets the flag; picking 5 again afterwards leaves it set
                // because of the OR.
                hasChanges |= vehicleId != tripInitial.getVehiculumId();

            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Only position and the trip JSON survive recreation, which is what the restore branch
            // in onCreate reads. hasChanges and save restart as false.
            outState.putInt("position", position);
            if (trip != null) {
                outState.putString("trip", DrivianRestApi.getGsonBuilder().toJson(trip));
            }
        }
    }

    private void getEditInterstitial() {

        // This class only reads the stored timestamp and never writes it. A missing value reads as
        // 0.
        SharedPreferences prefs = getSharedPreferences("interstitialEdit", MODE_PRIVATE);
        Long editTimestamp = prefs.getLong("editTimestamp", 0);

        // With no recorded edit, the shared ad from MainActivity is shown only if it has finished
        // loading; otherwise nothing happens.
        if (editTimestamp == 0) {
            // No edit timestamp recorded yet
            if (MainActivity.editInterstitialAd.isLoaded()) {
                MainActivity.editInterstitialAd.show();
            }
        } else {
            Long timeNow = Calendar.getInstance().getTime().getTime();
            Long timeSinceLastEdit = timeNow - editTimestamp;
            // 1,200,000 ms is 20 minutes. A last edit 25 minutes ago gives 1,500,000, which
            // exceeds the limit, so the ad is shown if it has loaded.
            if (timeSinceLastEdit > 1200000) {  // More than 20 minutes
                if (MainActivity.editInterstitialAd.isLoaded()) {
                    MainActivity.editInterstitialAd.show();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back presses are swallowed while a save is running. The Up confirmation path also ends
        // here, so it cannot leave mid-request either.
        if(!save) {
            super.onBackPressed();
        }
    }
}
