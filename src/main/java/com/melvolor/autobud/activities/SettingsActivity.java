/*
 * Shows and edits the signed-in user's preferences and handles the remove-ads purchase through the
 * in-app billing service. onCreate wires the click handlers and binds the billing service. onStart
 * re-reads the user, fills the widgets from its settings and only then attaches the switch
 * listeners, so on the first start, filling the switches sends no edits. Each setting change is
 * applied to the shared user object, sent to the server with UsersApi.editUserSettings using empty
 * callbacks, and stored as JSON in the "userInformation" preferences. Purchase outcomes arrive
 * through onActivityResult and the InAppReceiver broadcasts.
 */
package com.melvolor.autobud.activities;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.fragments.RemoveAdsDialogFragment;
import com.melvolor.autobud.helpers.RemoveAdsHelper;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.TripsHelper;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.Settings;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.services.TripsService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class SettingsActivity extends GlobalInformationActivity {

    private TextView distanceUnitsInformation;
    /**
     * Labels for the distance setting, indexed by the stored value: 0 metric, 1 imperial, 2 auto.
     * The dialog's chosen index is saved directly as the setting, so the order here must match the
     * values the settings model uses.
     */
    private String[] distanceUnitsArray;

    /**
     * Alias of this, used as the context for dialogs built inside anonymous listeners.
     */
    private SettingsActivity activity;
    /**
     * One intent reused for every default-vehicle click; its extras are overwritten on each click
     * rather than rebuilt.
     */
    private Intent editSettings;
    private SwitchCompat audioAlertsSwitch;
    private SwitchCompat visualAlertsSwitch;
    private SwitchCompat autoRecordTripsSwitch;
    private SwitchCompat cellularDataSwitch;
    private SwitchCompat shareTripsSwitch;
    private LinearLayout removeAds;
    private LinearLayout restorePurchases;

    /**
     * Shared by every listener; they change its settings in place, so it is both the request body
     * and the copy saved locally.
     */
    private User user;

    private UsersApi usersApi;

    private Settings settings;

    /**
     * Static so getService can expose the bound billing interface to other code; it is non-null
     * only between onServiceConnected and onServiceDisconnected.
     */
    private static IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * A single fragment instance shared by the remove-ads and restore-purchases handlers; its
     * arguments are replaced before each show.
     */
    private DialogFragment dialog;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_settings);

        // Sets the app-wide default font for Calligraphy; it takes effect through the context
        // wrapper installed in attachBaseContext.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build());

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Built once here; the default-vehicle click adds its extras just before each launch.
        editSettings = new Intent(this, EditVehicleActivity.class);

        // These rows must be found before the click handlers and the billing connection below,
        // which reference them.
        removeAds = (LinearLayout) findViewById(R.id.removeAds);
        restorePurchases = (LinearLayout) findViewById(R.id.restorePurchases);

        // Filled here because setDistanceUnits, called from onStart, indexes into it, and onStart
        // runs after onCreate.
        distanceUnitsArray = new String[3];
        distanceUnitsArray[0] = getResources().getString(R.string.metric);
        distanceUnitsArray[1] = getResources().getString(R.string.imperial);
        distanceUnitsArray[2] = getResources().getString(R.string.auto);

        onClickRestorePurchases();
        onClickRemoveAds();
        initServiceConnection();

        onClickAccountButton();
        onClickMyGarageButton();
        onClickVersionButton();
        onClickDefaultVehicleButton();
        onClickDistanceUnitsButton();
        onClickSpreadTheWordButton();
        onClickTermsOfServiceButton();
        onClickPrivacyPolicyButton();

        // Created after the handlers are set, which is fine because it is only read when a row is
        // clicked.
        dialog = new RemoveAdsDialogFragment();

        onClickLogout();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("settings_section", null);

    }

    /**
     * Returns true for every item, so no item reaches the superclass; only Up sets RESULT_OK with
     * an empty intent and closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
        return true;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the configured font to views inflated
        // by this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onStart() {
        super.onStart();

        // The API client and user are re-read on each start, so the widgets reflect whatever user
        // UserHelper holds at that moment.
        usersApi = UsersApi.getInstance(this);
        user = UserHelper.getUser(this);
        fillInformation();

        // Pushes this class onto EditSettingsActivity's shared parents stack on every start, not
        // only the first.
        EditSettingsActivity.parents.push(getClass());
        // Listeners are attached after fillInformation so that the initial setChecked calls on the
        // first start do not fire uploads.
        setAudioAlertsSwitchListener();
        setVisualAlertsSwitchListener();
        setAutoRecordTripsSwitchListener();
        setUseCellularDataSwitchListener();
        setShareSwitchListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new InAppReceiver is registered on each resume for the three purchase-related actions
        // it handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sentilant.autobud.ALREADY_BOUGHT");
        filter.addAction("com.sentilant.autobud.FAILURE");
        filter.addAction("com.sentilant.autobud.PLAYSTORE");
        registerReceiver(new InAppReceiver(), filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Broadcasts the changed-settings action on every pause, whether or not a setting was
        // actually changed.
        Intent intent = new Intent();
        intent.setAction("com.sentilant.autobud.CHANGED_SETTINGS");
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while mService is set, that is, after a connection and before any
        // disconnect callback.
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    private void initServiceConnection() {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Once connected, the purchase flag saved in preferences decides whether the
                // remove-ads row is hidden; before connection the row stays visible.
                mService = IInAppBillingService.Stub.asInterface(service);

                if (RemoveAdsHelper.isPurchaseItemSharedPreferences(SettingsActivity.this)) {
                    removeAds.setVisibility(View.GONE);
                }
            }
        };
        Intent serviceIntent = new Intent(
                "com.android.vending.billing.InAppBillingService.BIND");
        // Binding needs an explicit package because Android 5 and later reject implicit service
        // intents.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Requires the user to have settings and a default vehicle; a null at any step of these chains
     * throws.
     */
    private void fillInformation() {
        ((TextView) findViewById(R.id.defaultVehicleInformation)).setText(user.getDefaultVehicle().getVehicle().getMakeModel(this));

        audioAlertsSwitch = (SwitchCompat) findViewById(R.id.audioAlertsSwitch);
        audioAlertsSwitch.setChecked(user.getSettings().getHasSoundNotifications());

        visualAlertsSwitch = (SwitchCompat) findViewById(R.id.visualAlertsSwitch);
        visualAlertsSwitch.setChecked(user.getSettings().getHasVisualNotifications());

        autoRecordTripsSwitch = (SwitchCompat) findViewById(R.id.autoRecordTripsSwitch);
        autoRecordTripsSwitch.setChecked(user.getSettings().getHasAutostart());

        distanceUnitsInformation = (TextView) findViewById(R.id.distance_units_information);
        // Depends on distanceUnitsInformation being found on the line above.
        setDistanceUnits();

        cellularDataSwitch = (SwitchCompat) findViewById(R.id.cellularDataSwitch);
        // The switch mirrors the device's mobile data state, not a stored user setting.
        cellularDataSwitch.setChecked(getMobileDataState());

        shareTripsSwitch = (SwitchCompat) findViewById(R.id.shareWithSwitch);
        shareTripsSwitch.setChecked(user.getSettings().getDefaultViewableByBoolean());

        TextView version = (TextView) findViewById(R.id.versionInformation);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            // Shows the version name followed by the code in parentheses, for example "2.1(34)".
            version.setText(versionName + "(" + versionCode + ")");
        } catch (PackageManager.NameNotFoundException nnf) {
            // On failure the error is only logged, and the version view keeps its layout text.
            nnf.printStackTrace();
        }
    }

    private void onClickAccountButton() {
        ((LinearLayout) findViewById(R.id.type)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent account = new Intent(SettingsActivity.this, AccountActivity.class);
                Gson gson = SerializationHelper.getGsonBuilder();
                // Serializes the current stored user with the helper's Gson builder and passes it
                // as the "user" extra.
                account.putExtra("user", gson.toJson(UserHelper.getUser(SettingsActivity.this)));
                startActivity(account);
            }
        });
    }

    private void onClickVersionButton() {
        ((LinearLayout) findViewById(R.id.version)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent version = new Intent(SettingsActivity.this, VersionActivity.class);
                startActivity(version);
            }
        });
    }

    private void onClickMyGarageButton() {
        ((LinearLayout) findViewById(R.id.garage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myGarage = new Intent(SettingsActivity.this, MyGarageActivity.class);
                // Passes the resource URI of the default vehicle from the user loaded in onStart.
                myGarage.putExtra("vehicleResourceUri", user.getDefaultVehicle().getVehicle().getResourceUri());
                startActivity(myGarage);
            }
        });
    }

    private void onClickDefaultVehicleButton() {
        ((LinearLayout) findViewById(R.id.defaultVehicle)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editSettings.putExtra("vehicleResourceUri",user.getDefaultVehicle().getVehicle().getResourceUri());
                // Tells the edit screen it was opened from settings.
                editSettings.putExtra("activity","settings");
                startActivity(editSettings);
            }
        });
    }

    private void setAudioAlertsSwitchListener() {
        audioAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // updateUser is the same object as user, so the setting changes locally before the
                // request is made.
                User updateUser = user;
                updateUser.getSettings().setHasSoundNotifications(audioAlertsSwitch.isChecked());
                // The request is fire-and-forget: success, unsuccessful response and failure are
                // all ignored, and nothing is rolled back.
                usersApi.editUserSettings(SettingsActivity.this, updateUser, new ResponseHandler<PostEditUserResponse>() {
                    @Override
                    public void handleSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleInSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }
                });
                // Repeats the change on the same object, then saves locally whatever the server
                // outcome.
                user.getSettings().setHasSoundNotifications(audioAlertsSwitch.isChecked());
                saveUserOnSharedPreferences();
            }
        });
    }

    private void setVisualAlertsSwitchListener() {
        visualAlertsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same object as user; the change is applied in place.
                User updateUser = user;
                updateUser.getSettings().setHasVisualNotifications(visualAlertsSwitch.isChecked());
                // No callback acts on the result, so the local copy and the server can diverge if
                // the request fails.
                usersApi.editUserSettings(SettingsActivity.this, updateUser, new ResponseHandler<PostEditUserResponse>() {
                    @Override
                    public void handleSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleInSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }
                });
                // Saves the changed user right away, without waiting for the server reply.
                user.getSettings().setHasVisualNotifications(visualAlertsSwitch.isChecked());
                saveUserOnSharedPreferences();
            }
        });
    }

    private void setAutoRecordTripsSwitchListener() {
        autoRecordTripsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same object as user; the flag is set before the request below reads it.
                User updateUser = user;
                updateUser.getSettings().setHasAutostart(autoRecordTripsSwitch.isChecked());

                // Logs a distinct analytics event for each direction of the toggle.
                if (isChecked) {
                    mFirebaseAnalytics.logEvent("auto_record_trips_yes", null);
                } else {
                    mFirebaseAnalytics.logEvent("auto_record_trips_no", null);
                }

                usersApi.editUserSettings(SettingsActivity.this, updateUser, new ResponseHandler<PostEditUserResponse>() {
                    @Override
                    public void handleSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleInSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }
                });
                // Turning auto-record on starts TripsService at once; turning it off asks for a
                // stop only when TripsHelper reports no trip running, so a trip in progress is not
                // cut short.
                if (autoRecordTripsSwitch.isChecked()) {
                    Intent intent = new Intent(SettingsActivity.this, TripsService.class);
                    startService(intent);
                } else {
                    if (!TripsHelper.isAnyTripRunning()) {
                        Intent stopIntent = new Intent("com.sentilant.autobud.STOP_TRIP");
                        sendBroadcast(stopIntent);
                    }
                }
                // Sets the same flag again on the shared object, then stores the user locally.
                user.getSettings().setHasAutostart(autoRecordTripsSwitch.isChecked());
                saveUserOnSharedPreferences();
            }
        });
    }

    private void onClickDistanceUnitsButton() {
        ((LinearLayout) findViewById(R.id.distanceUnits)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.distance_units);
                builder.setItems(distanceUnitsArray, new DialogInterface.OnClickListener() {
                    @Override
                    @SuppressLint("CommitPrefEdits")
                    public void onClick(DialogInterface dialog, final int which) {
                        // which is the tapped item's position (0, 1 or 2), shown at once and
                        // stored as the distance setting; picking "imperial" saves 1.
                        distanceUnitsInformation.setText(distanceUnitsArray[which]);
                        User updateUser = user;
                        updateUser.getSettings().setDistance(which);

                        usersApi.editUserSettings(SettingsActivity.this, updateUser, new ResponseHandler<PostEditUserResponse>() {
                            @Override
                            public void handleSuccess(Response<PostEditUserResponse> response) {

                            }

                            @Override
                            public void handleInSuccess(Response<PostEditUserResponse> response) {

                            }

                            @Override
                            public void handleFailure() {

                            }
                        });

                        // Clears every key in the "settingsDistance" preferences; commit writes
                        // synchronously before the user is saved.
                        SharedPreferences userSettings = getSharedPreferences("settingsDistance", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = userSettings.edit();
                        edit.clear();
                        edit.commit();

                        // Both sides are the same object, so the settings already hold the new
                        // distance here.
                        user.setSettings(updateUser.getSettings());
                        saveUserOnSharedPreferences();
                    }
                });
                builder.create().show();
            }
        });
    }

    private void setUseCellularDataSwitchListener() {
        // Uses a click listener rather than a checked-change listener, because the app cannot
        // switch mobile data itself; the dialog only points the user to the system data usage
        // screen.
        cellularDataSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.mobile_data_title));
                builder.setMessage(getResources().getString(R.string.mobile_data_description));
                builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Opens a specific settings activity by component name; this only works
                        // where that component exists on the device.
                        intent.setComponent(new ComponentName("com.android.settings",
                                "com.android.settings.Settings$DataUsageSummaryActivity"));
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                builder.create();
                builder.show();
                // Re-reads all widgets so the tap's visual toggle is replaced by the real mobile
                // data state; other switches fire their listeners only if their value differs.
                fillInformation();
                // Re-sets this click listener, replacing the current one.
                setUseCellularDataSwitchListener();
            }
        });
    }

    private void setShareSwitchListener() {
        shareTripsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Same object as user; the sharing default changes in place.
                User updateUser = user;
                updateUser.getSettings().setDefaultViewableByBoolean(shareTripsSwitch.isChecked());
                // Sent with empty callbacks, so a rejected or failed edit is not reported.
                usersApi.editUserSettings(SettingsActivity.this, updateUser, new ResponseHandler<PostEditUserResponse>() {
                    @Override
                    public void handleSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleInSuccess(Response<PostEditUserResponse> response) {

                    }

                    @Override
                    public void handleFailure() {

                    }
                });
                // Repeats the change and saves it locally, regardless of the request.
                user.getSettings().setDefaultViewableByBoolean(shareTripsSwitch.isChecked());
                saveUserOnSharedPreferences();
            }
        });
    }

    private void onClickSpreadTheWordButton() {
        LinearLayout spreadTheWordButton = (LinearLayout) findViewById(R.id.spreadTheWord);
        spreadTheWordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spreadTheWord();
            }
        });
    }

    private void onClickTermsOfServiceButton() {
        LinearLayout termsOfServiceButton = (LinearLayout) findViewById(R.id.termsOfService);
        termsOfServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent termsOfService = new Intent(SettingsActivity.this, TermsOfServiceActivity.class);
                startActivity(termsOfService);
            }
        });
    }

    private void onClickPrivacyPolicyButton() {
        LinearLayout privacyPolicyButton = (LinearLayout) findViewById(R.id.privacyPolicy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent privacyPolicy = new Intent(SettingsActivity.this, PrivacyPolicyActivity.class);
                startActivity(privacyPolicy);
            }
        });
    }

    private void onClickRemoveAds() {
        removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // Tells the dialog it was opened from settings; the same arguments are set before
                // each show.
                bundle.putString("activity", "settings");
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), "");
            }
        });
    }

    private void onClickRestorePurchases() {
        restorePurchases.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The helper's result picks the branch: 0 shows the purchase dialog, 3 shows a
                // purchase error, and any other value is treated as already bought. The second
                // call is made only when the first result is not 0.
                if (RemoveAdsHelper.isProductBought(SettingsActivity.this, mService) == 0) {
                    Bundle bundle = new Bundle();
                    bundle.putString("activity", "settings");
                    dialog.setArguments(bundle);
                    dialog.show(getFragmentManager(), "");
                } else if (RemoveAdsHelper.isProductBought(SettingsActivity.this, mService) == 3) {
                    showError(0, getResources().getString(R.string.purchase_error_title), getResources().getString(R.string.purchase_error_subtitle));
                } else {
                    alreadyBought();
                }
            }
        });
    }

    private void onClickLogout() {
        RelativeLayout logout = (RelativeLayout) findViewById(R.id.logoutButton);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(getResources().getString(R.string.logout_alert_title));
                builder.setMessage(getResources().getString(R.string.logout_alert_description));
                builder.setPositiveButton(getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logging out is left entirely to UserHelper.
                        UserHelper.logoutUser(SettingsActivity.this);
                    }
                });
                builder.setNegativeButton(getResources().getString(R.string.cancel), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Styled after show(), once the dialog's buttons exist.
                Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                negativeButton.setTextColor(Color.DKGRAY);
            }
        });
    }

    // Reads the hidden mobile data flag of ConnectivityManager via reflection
    private boolean getMobileDataState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Method method;
            // Reflection looks up the runtime class, and getDeclaredMethod finds only methods
            // declared on that exact class, not inherited ones.
            Class cmClass = Class.forName(cm.getClass().getName());
            method = cmClass.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (Boolean) method.invoke(cm);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Any lookup or invocation failure is logged and treated as mobile data being off.
        return false;
    }

    @SuppressLint("CommitPrefEdits")
    private void saveUserOnSharedPreferences() {
        // The store is cleared first, so afterwards it holds only the "user" key with the full
        // user as JSON.
        SharedPreferences userInfo = getSharedPreferences("userInformation", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = userInfo.edit();
        edit.clear();

        // Uses a plain Gson, unlike the account screen, which serializes with the helper's Gson
        // builder.
        Gson gson = new Gson();
        edit.putString("user", gson.toJson(user));

        // commit writes synchronously on the calling thread, so the data is stored when this
        // returns.
        edit.commit();
    }

    private void setDistanceUnits() {
        // The stored distance must be 0, 1 or 2; any other value throws
        // ArrayIndexOutOfBoundsException.
        distanceUnitsInformation.setText(distanceUnitsArray[user.getSettings().getDistance()]);
    }

    private void spreadTheWord() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.spread_the_word_subject));
        // The message text and the link are joined by a newline into one text extra.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.spread_the_word_text) + "\n" + "https://app.example");
        sharingIntent.setType("text/plain");
        // Wrapping in a chooser lets the user pick the sharing app each time.
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_title)));
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // The helper's result decides: -1 is a successful purchase (close the dialog, hide the
        // row, show success), another non-zero value is an error, and 0 shows nothing. The helper
        // is called a second time when the first result is not -1.
        if (RemoveAdsHelper.onResultBuy(this, requestCode, resultCode, data) == -1) {
            dialog.dismiss();
            removeAds.setVisibility(View.GONE);
            showError(2, getResources().getString(R.string.success_remove_ads_title), getResources().getString(R.string.success_remove_ads_subtitle));
        } else if (RemoveAdsHelper.onResultBuy(this, requestCode, resultCode, data) != 0) {
            showError(0, getResources().getString(R.string.remove_ads_error_title), getResources().getString(R.string.remove_ads_error_subtitle));
        }
    }

    public static IInAppBillingService getService() {
        // Returns null until the billing service has connected, and again after a disconnect.
        return mService;
    }

    private void alreadyBought() {
        removeAds.setVisibility(View.GONE);
        // Saving the flag makes the next billing connection hide the remove-ads row from
        // preferences alone.
        RemoveAdsHelper.setPurchaseItemSharedPreferences(this, true);
        showError(2, getResources().getString(R.string.success_remove_ads_title), getResources().getString(R.string.success_remove_ads_subtitle));
    }

    /**
     * Handles purchase outcomes that arrive as broadcasts rather than through onActivityResult;
     * actions it does not list are ignored.
     */
    private class InAppReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            switch (action) {
                case "com.sentilant.autobud.ALREADY_BOUGHT":
                    alreadyBought();
                    break;
                case "com.sentilant.autobud.FAILURE":
                    // Dismiss is wrapped because the dialog may not be showing; any exception is
                    // swallowed so the error can still be shown.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    showServerError();
                    break;
                case "com.sentilant.autobud.PLAYSTORE":
                    // Same guarded dismiss before showing the purchase error.
                    try {
                        dialog.dismiss();
                    } catch (Exception e) {
                    }
                    showError(0, getResources().getString(R.string.purchase_error_title), getResources().getString(R.string.purchase_error_subtitle));
                    break;
            }
        }
    }

}
