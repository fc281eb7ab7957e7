/*
 * Shows the user's profile and lets them edit name, gender and country, change or remove the
 * profile photo, and delete the account. The user arrives as JSON in the "user" intent extra, or
 * in the saved instance state after recreation, and lives in the user field. A snapshot of name,
 * gender and country in userInitial lets each edit decide whether to turn on hasChanges, which the
 * Up button checks before leaving. Name and country edits go out to other activities through
 * startActivityForResult and come back in onActivityResult, while gender and photo actions are
 * picked from dialogs. Server calls go through UsersApi, and after a successful one refreshUser
 * fetches the user again and stores it in shared preferences.
 */
package com.melvolor.autobud.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melvolor.autobud.R;
import com.melvolor.autobud.api.DrivianRestApi;
import com.melvolor.autobud.api.ResponseHandler;
import com.melvolor.autobud.api.UsersApi;
import com.melvolor.autobud.helpers.BadgesHelper;
import com.melvolor.autobud.helpers.PermissionHelper;
import com.melvolor.autobud.helpers.PhotoResizer;
import com.melvolor.autobud.helpers.SerializationHelper;
import com.melvolor.autobud.helpers.UnitLocale;
import com.melvolor.autobud.helpers.UserHelper;
import com.melvolor.autobud.models.User;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Relies on the inherited showServerError and showNetworkError for Facebook login and Graph
 * failures; the activity keeps all of its own state in the fields below.
 */
public class AccountActivity extends GlobalInformationActivity {


    /**
     * NAME to SELECT_PICTURE are activity request codes that onActivityResult dispatches on. The
     * PERMISSION_* values are runtime permission request codes that onRequestPermissionsResult
     * dispatches on. Each group must stay distinct within itself.
     */
    private static final int NAME = 0;
    private static final int COUNTRY = 1;
    private static final int TAKE_PICTURE = 2;
    private static final int SELECT_PICTURE = 3;
    private static final int PERMISSION_CAMERA = 4;
    private static final int PERMISSION_STORAGE = 5;
    private static final int PERMISSION_WRITE_STORAGE = 6;

    /**
     * Working copy that every edit writes into and that the save item and the Facebook import send
     * to the server; refreshUser replaces it with the server's copy.
     */
    private User user;
    /**
     * Holds only name, gender and country as they stood when onCreate ran, as the baseline for
     * hasChanges; nothing after onCreate updates it, not even refreshUser.
     */
    private User userInitial;
    private TextView genderField;
    /**
     * Created in onCreate only when a user is present; onActivityResult hands every result to it
     * first so the Facebook login flow can consume its own result.
     */
    private CallbackManager callbackManager;
    private CircleImageView profilePhoto;
    /**
     * One shared dialog reference: each photo operation assigns a new dialog here, and its
     * callbacks dismiss whichever dialog the field points to when they run.
     */
    private ProgressDialog progress;
    private TextView nameField;
    private TextView countryField;
    private String[] genderArray;
    /**
     * Starts false and only ever turns on; it decides whether pressing Up asks before discarding
     * edits.
     */
    private boolean hasChanges;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_account);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.my_profile_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The order here defines the stored gender codes: index 0 is male and index 1 is female,
        // saved as "0" and "1". fillInformation and the gender dialog both index this array.
        genderArray = new String[]{getResources().getString(R.string.male), getResources().getString(R.string.female)};

        // Sets the default font for views that Calligraphy inflates; attachBaseContext wraps the
        // context so the layouts pick it up.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/AhmetAltun-HalisR-Regular.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        hasChanges = false;

        // A fresh launch parses the user from the intent extra; after recreation the copy saved by
        // onSaveInstanceState is used, so edits made so far come back. userInitial is then rebuilt
        // from that restored copy, and hasChanges starts false again.
        if (savedInstanceState == null) {
            user = SerializationHelper.getGsonBuilder().fromJson(getIntent().getStringExtra("user"), User.class);
        } else {
            String profileString = savedInstanceState.getString("user");
            if (profileString != null) {
                user = SerializationHelper.getGsonBuilder().fromJson(profileString, User.class);
            }
        }

        // Without a user, no fields are filled, no snapshot is taken, no callbackManager exists
        // and no click handlers are attached.
        if (user != null) {
            fillInformation();
            initializeUserInitial();
            callbackManager = CallbackManager.Factory.create();

            onClickNameField();
            onClickGenderField();
            onClickCountryField();
            onClickDeleteButton();
            onClickSelectPicture();
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null && user != null){
            // Writes the current working copy, edits included, under the same "user" key that
            // onCreate reads back.
            savedInstanceState.putString("user", DrivianRestApi.getGsonBuilder().toJson(user));
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Only the Up button is handled here. With pending edits, Yes on the prompt leaves through
        // onBackPressed and No only closes the dialog. The method returns true for every item.
        if (item.getItemId() == android.R.id.home) {
            if (hasChanges) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(R.string.discard_changes_title);
                alertDialogBuilder.setMessage(R.string.discard_changes_subtitle);
                alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onBackPressed();
                    }
                });
                alertDialogBuilder.setNegativeButton(R.string.no, null);

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            } else {
                onBackPressed();
            }
        }
        return true;
    }

    private void fillInformation() {
        profilePhoto = (CircleImageView) findViewById(R.id.profilePhoto);
        // The photo is loaded only for a non-null, non-empty value; otherwise the layout's default
        // image stays.
        if (user!=null && user.getPhotoToShow()!=null && !user.getPhotoToShow().equals("")) {
            Picasso.with(AccountActivity.this).load(user.getPhotoToShow()).into(profilePhoto);
        }

        TextView nameTextView = (TextView) findViewById(R.id.name);
        nameTextView.setText(user.getName());

        TextView userClassTextView = (TextView) findViewById(R.id.userClass);
        String[] ranksTitlesArray = BadgesHelper.getRanksTitlesArray(AccountActivity.this);
        // The rank is stored as a numeric string that indexes the rank titles. For example, a rank
        // of "2" shows ranksTitlesArray[2]. A non-numeric rank or one past the array's end throws
        // here.
        int rank = Integer.parseInt(user.getRank());
        userClassTextView.setText(ranksTitlesArray[rank]);

        nameField = (TextView)findViewById(R.id.nameInformation);
        nameField.setText(user.getName());

        TextView emailField = (TextView)findViewById(R.id.emailInformation);
        emailField.setText(user.getEmail());

        genderField = (TextView)findViewById(R.id.genderInformation);
        if (user.getGender()!=null) {
            // The stored gender string is parsed and used as an index into genderArray, so "1"
            // shows the female label. A null gender leaves the field's layout text.
            genderField.setText(genderArray[Integer.parseInt(user.getGender())]);
        }

        countryField = (TextView)findViewById(R.id.countryInformation);
        // The stored value is a country code and is turned into a display name for the field. A
        // null or empty code leaves the field blank.
        if (user.getCountry()!=null && user.getCountry().length()!=0) {
            countryField.setText(UnitLocale.getCountryFromCode(user.getCountry()));
        }
    }

    /**
     * Copies only the three fields that this screen edits locally. Photo changes are sent to the
     * server at once, so they are not tracked for the discard prompt.
     */
    private void initializeUserInitial() {
        userInitial = new User();
        userInitial.setName(user.getName());
        userInitial.setGender(user.getGender());
        userInitial.setCountry(user.getCountry());
    }

    /**
     * After confirmation the server deletes the account, and on success UserHelper logs the user
     * out. Both non-success outcomes leave the screen as it is with no message.
     */
    private void onClickDeleteButton() {
        RelativeLayout button = (RelativeLayout) findViewById(R.id.deleteButton);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.delete_account_title));
                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_account_description));
                alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        UsersApi.getInstance(AccountActivity.this).deleteUser(AccountActivity.this, new ResponseHandler<String>() {
                            @Override
                            public void handleSuccess(Response<String> response) {
                                UserHelper.logoutUser(AccountActivity.this);
                            }

                            @Override
                            public void handleInSuccess(Response<String> response) {

                            }

                            @Override
                            public void handleFailure() {

                            }

                        });
                    }

                });
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),null);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });

    }

    /**
     * Opens SetNameActivity with the current, possibly already edited, name; the result returns
     * under NAME in onActivityResult.
     */
    private void onClickNameField() {
        LinearLayout nameLayout = (LinearLayout) findViewById(R.id.nameLayout);
        nameLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, SetNameActivity.class);
                intent.putExtra("name", user.getName());
                startActivityForResult(intent, NAME);
            }

        });

    }

    /**
     * Picking an entry applies the gender at once to user and to the field; nothing is sent until
     * the save item is used.
     */
    private void onClickGenderField() {
        LinearLayout genderLayout = (LinearLayout) findViewById(R.id.genderLayout);
        genderLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
                alertDialogBuilder.setTitle(R.string.gender);
                alertDialogBuilder.setItems(genderArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each edit keeps an earlier change and adds its own, comparing the edited
                        // field with userInitial. Gender is stored as the chosen index in string
                        // form, "0" or "1", following the order of genderArray.
                        hasChanges = hasChanges || userInitial.getGender() == null || !userInitial.getGender().equals(Integer.toString(which));
                        user.setGender(Integer.toString(which));
                        genderField.setText(genderArray[which]);
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });

    }

    /**
     * CountryActivity is given the display name of the current code. It returns a display name,
     * which onActivityResult converts back to a code.
     */
    private void onClickCountryField() {
        LinearLayout countryLayout = (LinearLayout) findViewById(R.id.countryLayout);
        countryLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(AccountActivity.this, CountryActivity.class);
                intent.putExtra("country", UnitLocale.getCountryFromCode(user.getCountry()));
                startActivityForResult(intent, COUNTRY);
            }

        });

    }

    /**
     * Creates the package-named folder under external storage on first use, so the camera has a
     * location to write image.tmp into.
     */
    private File getTempFile(Context context) {
        // returns <external storage>/<package name>/image.tmp
        final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
        if(!path.exists())
        {
            path.mkdir();
        }
        return new File(path, "image.tmp");
    }
    /**
     * Builds the same location as getTempFile, as a string, for PhotoResizer to read after a
     * capture.
     */
    private String getTempPath(Context context) {
        // returns <external storage>/<package name>/image.tmp
        final File path = new File( Environment.getExternalStorageDirectory(), context.getPackageName() );
        if(!path.exists())
        {
            path.mkdir();
        }
        return path + "/image.tmp";
    }


    /**
     * Asks the Graph API only for the large picture field. With a current access token the request
     * goes out at once. Otherwise a login asking for public_profile and email starts, and the
     * request continues with the new token on success. Cancelling the login does nothing, and a
     * login error shows the server error.
     */
    private void getFacebookPhoto() {
        final Bundle params = new Bundle();
        params.putString("fields", "picture.type(large)");
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            getFacebookPhoto(params, accessToken);
        } else {
            // The login result returns through onActivityResult into callbackManager, which
            // delivers it to the callback registered on the next line.
            LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        getFacebookPhoto(params, loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException exception) {
                        showServerError();
                    }
                });
            }
    }

    /**
     * "me" is the Graph node for the token's own user. The request runs asynchronously and its
     * callback handles the JSON reply.
     */
    private void getFacebookPhoto(Bundle params, AccessToken accessToken) {
        new GraphRequest(accessToken, "me", params, HttpMethod.GET,
            new GraphRequest.Callback() {
                @Override
                public void onCompleted(GraphResponse response) {
                    // A null response does nothing. A response without a JSON body shows the
                    // network error. The progress dialog appears only once a JSON body exists.
                    if (response != null) {
                        JSONObject object = response.getJSONObject();
                        if (object != null) {
                            progress = ProgressDialog.show(AccountActivity.this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_photo));
                            if (object.has("picture")) {
                                String urlPhoto = null;
                                try {
                                    // The URL sits at picture.data.url. If parsing fails, the
                                    // stack trace is printed and urlPhoto stays null for the steps
                                    // below.
                                    urlPhoto = object.getJSONObject("picture").getJSONObject("data").getString("url");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Picasso.with(AccountActivity.this)
                                        .load(urlPhoto)
                                        .into(profilePhoto);

                                // getFacebookUser is non-null here, because the menu offers the
                                // import only to users with a linked Facebook account. The whole
                                // user, with the photo flagged as coming from Facebook, is then
                                // sent to the server.
                                user.getFacebookUser().setPhoto(urlPhoto);
                                user.setFacebookPhoto(true);
                                // Every outcome dismisses the dialog. Only success refetches the
                                // user, so the working copy picks up the server's photo state.
                                UsersApi.getInstance(AccountActivity.this).updateUser(AccountActivity.this, user, new ResponseHandler<String>() {
                                    @Override
                                    public void handleSuccess(Response<String> response) {
                                        refreshUser();
                                        progress.dismiss();
                                    }

                                    @Override
                                    public void handleInSuccess(Response<String> response) {
                                        progress.dismiss();
                                    }

                                    @Override
                                    public void handleFailure() {
                                        progress.dismiss();
                                    }
                                });
                            }
                        } else {
                            showNetworkError();
                        }
                    }
                }
            }
        ).executeAsync();
    }

    /**
     * Asks for confirmation first. On OK a progress dialog covers the server call, and on success
     * the default avatar drawable replaces the shown photo before the user is refetched.
     */
    private void deletePhoto() {

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
        alertDialogBuilder.setTitle(getResources().getString(R.string.delete_photo));
        alertDialogBuilder.setMessage(getResources().getString(R.string.delete_photo_description));
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                progress = ProgressDialog.show(AccountActivity.this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_photo));

                UsersApi.getInstance(AccountActivity.this).deletePhoto(AccountActivity.this, new ResponseHandler<User>() {
                    @Override
                    public void handleSuccess(Response<User> response) {
                        Picasso.with(AccountActivity.this)
                                .load(R.drawable.ic_avatar_account)
                                .into(profilePhoto);
                        refreshUser();
                        progress.dismiss();
                    }

                    @Override
                    public void handleInSuccess(Response<User> response) {
                        progress.dismiss();
                    }

                    @Override
                    public void handleFailure() {
                        progress.dismiss();
                    }
                });
            }

        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel),null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * The menu has two to four entries, depending on two facts. A photo exists when photoUri is
     * non-empty or a Facebook photo is flagged, and a Facebook account may or may not be linked.
     * Delete comes first only when a photo exists, and the Facebook import sits just before the
     * library entry only for linked accounts.
     */
    private void onClickSelectPicture() {
        RelativeLayout takePhotoLayout = (RelativeLayout) findViewById(R.id.takePhoto);
        takePhotoLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccountActivity.this);
                alertDialogBuilder.setTitle(R.string.photo_options_title);
                String[] optionsArray;
                if (user.getFacebookUser()==null) {
                    if ((user.getPhotoUri()!= null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto()) {
                        optionsArray = new String[] {getResources().getString(R.string.delete_photo),
                                getResources().getString(R.string.take_photo),
                                getResources().getString(R.string.get_photo_from_library) };
                    } else {
                        optionsArray = new String[] {
                                getResources().getString(R.string.take_photo),
                                getResources().getString(R.string.get_photo_from_library) };
                    }
                } else {
                    if ((user.getPhotoUri()!= null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto()) {
                        optionsArray = new String[] { getResources().getString(R.string.delete_photo),
                                getResources().getString(R.string.take_photo),
                                getResources().getString(R.string.import_facebook_photo),
                                getResources().getString(R.string.get_photo_from_library) };
                    } else {
                        optionsArray = new String[] {
                                getResources().getString(R.string.take_photo),
                                getResources().getString(R.string.import_facebook_photo),
                                getResources().getString(R.string.get_photo_from_library) };
                    }
                }
                // Tapped positions shift with the menu's layout, so the handler works out which
                // entry was tapped from the same two facts. For a linked account with no photo the
                // menu is [take, import, library], so 0 takes a photo, 1 imports from Facebook and
                // 2 opens the library. With a photo it is [delete, take, import, library], mapping
                // 0 to 3 in that order.
                alertDialogBuilder.setItems(optionsArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which==0) {
                            if ((user.getPhotoUri()!= null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto()) {
                                deletePhoto();
                            } else {
                                // When a permission helper returns false, the action does not run
                                // here. It continues in onRequestPermissionsResult only if the
                                // matching request code comes back granted.
                                if (PermissionHelper.getCameraPermission(AccountActivity.this, PERMISSION_CAMERA)) {
                                    takePhoto();
                                }
                            }
                        } else if (which==1) {
                            if (user.getFacebookUser()==null) {
                                if ((user.getPhotoUri()!= null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto()) {
                                    if (PermissionHelper.getCameraPermission(AccountActivity.this, PERMISSION_CAMERA)) {
                                        takePhoto();
                                    }
                                } else {
                                    if (PermissionHelper.getExternalDataPermission(AccountActivity.this, PERMISSION_STORAGE)) {
                                        getPhoto();
                                    }
                                }
                            } else {
                                if (!((user.getPhotoUri()!= null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto())) {
                                    getFacebookPhoto();
                                } else {
                                    if (PermissionHelper.getCameraPermission(AccountActivity.this, PERMISSION_CAMERA)) {
                                        takePhoto();
                                    }
                                }
                            }
                        } else if (which == 2) {
                            if (user.getFacebookUser()==null) {
                                // Position 2 exists for an unlinked account only when it has a
                                // photo, where it is the library entry.
                                if (((user.getPhotoUri() != null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto())) {
                                    if (PermissionHelper.getExternalDataPermission(AccountActivity.this, PERMISSION_STORAGE)) {
                                        getPhoto();
                                    }
                                }
                            } else {
                                if ((user.getPhotoUri() != null && user.getPhotoUri().length()!=0) || user.getFacebookPhoto()) {
                                    getFacebookPhoto();
                                } else {
                                    if (PermissionHelper.getExternalDataPermission(AccountActivity.this, PERMISSION_STORAGE)) {
                                        getPhoto();
                                    }
                                }
                            }
                        } else if (which==3) {
                            // Position 3 exists only in the four-entry menu, where it is always
                            // the library.
                            if (PermissionHelper.getExternalDataPermission(AccountActivity.this, PERMISSION_STORAGE)) {
                                getPhoto();
                            }
                        }

                    }

                });
                // Back, a tap outside or Cancel all close the menu without any action.
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_save);
        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Sends the whole working copy. On success it starts refreshUser and then finishes
                // at once, so the refetch and its save to shared preferences complete whenever the
                // response arrives. Non-success keeps the screen open with no message.
                UsersApi.getInstance(AccountActivity.this).updateUser(AccountActivity.this, user, new ResponseHandler<String>() {
                    @Override
                    public void handleSuccess(Response<String> response) {
                        refreshUser();
                        finish();
                    }

                    @Override
                    public void handleInSuccess(Response<String> response) {

                    }
                    @Override
                    public void handleFailure() {

                    }
                });
                return true;
            }
        });

        return true;
    }

    /**
     * Fetches the user from the server. On success the response body becomes the working copy and
     * is saved to shared preferences. userInitial and hasChanges are left as they are, and both
     * non-success outcomes change nothing.
     */
    private void refreshUser() {
        UsersApi.getInstance(this).getUser(this, new ResponseHandler<User>() {

            @Override
            public void handleSuccess(Response<User> response) {
                User userWS = response.body();
                user = userWS;
                user.setMessNNotif(userWS.getMessNNotif());
                user.setSocialNNotif(userWS.getSocialNNotif());
                user.setRequestsNNotif(userWS.getRequestsNNotif());

                UserHelper.saveUserOnSharedPreferences(AccountActivity.this, userWS);
            }

            @Override
            public void handleInSuccess(Response<User> response) {

            }

            @Override
            public void handleFailure() {

            }
        });
    }

    private void takePhoto() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes straight to image.tmp, through the app's FileProvider (Android 7 and
        // later refuse a file:// URI). The TAKE_PICTURE result reads the same file
        // through getTempPath, so both helpers must keep building the same path.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", getTempFile(AccountActivity.this)));
        startActivityForResult(intent, TAKE_PICTURE);
    }

    /**
     * Opens the picker over external images; the chosen item's content URI returns under
     * SELECT_PICTURE.
     */
    private void getPhoto() {
        startActivityForResult(new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
                SELECT_PICTURE);
    }

    /**
     * Chains the camera path: a camera grant asks next for write storage, and only that grant
     * opens the camera. A storage grant opens the picker.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only the first result is read. An empty array, which Android delivers when a request is
        // interrupted, or a denial ends the flow with no message.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == PERMISSION_CAMERA) {
                PermissionHelper.getWriteExternalDataPermission(AccountActivity.this, PERMISSION_WRITE_STORAGE);
            } else if (requestCode == PERMISSION_STORAGE) {
                getPhoto();
            } else if (requestCode == PERMISSION_WRITE_STORAGE) {
                takePhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login result is consumed here before this activity's own request codes are
        // checked.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        // A cancelled or failed result is ignored for every request code, so it leaves user and
        // hasChanges untouched.
        if (resultCode == RESULT_OK) {
            if (requestCode == NAME) {
                // Counts as a change whenever the returned name differs from the name the screen
                // opened with; an earlier change stays.
                hasChanges = hasChanges || !userInitial.getName().equals(data.getStringExtra("name"));
                user.setName(data.getStringExtra("name"));
                nameField.setText(user.getName());

                // The header name above the details is kept in step with the editable name field.
                TextView nameTextView = (TextView) findViewById(R.id.name);
                nameTextView.setText(user.getName());

            } else if (requestCode == COUNTRY) {
                // CountryActivity works with display names, while the user stores a country code.
                // The returned name is converted to a code before comparing and saving. A null
                // initial country always counts as a change; an earlier change stays.
                hasChanges = hasChanges || userInitial.getCountry() == null || !userInitial.getCountry().equals(UnitLocale.getCodeCountry(data.getStringExtra("country")));
                user.setCountry(UnitLocale.getCodeCountry(data.getStringExtra("country")));
                countryField.setText(data.getStringExtra("country"));
            }  else if (requestCode == TAKE_PICTURE) {
                // The dialog is shown before resizing, so it covers both the file work and the
                // upload.
                progress = ProgressDialog.show(this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_photo));
                final File selectedImageFile = PhotoResizer.resizeFile(getTempPath(AccountActivity.this));

                MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
                RequestBody filePart = RequestBody.create(MEDIA_TYPE_IMAGE, selectedImageFile);


                UsersApi.getInstance(this).updatePhoto(this, filePart, new ResponseHandler<User>() {
                    @Override
                    public void handleSuccess(Response<User> response) {
                        // Skips Picasso's memory cache. image.tmp is reused for every capture, so
                        // a cached entry for that path could hold an earlier photo.
                        Picasso.with(AccountActivity.this)
                                .load(selectedImageFile)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .into(profilePhoto);
                        refreshUser();
                        progress.dismiss();
                    }

                    @Override
                    public void handleInSuccess(Response<User> response) {
                        progress.dismiss();
                    }

                    @Override
                    public void handleFailure() {
                        progress.dismiss();
                    }
                });


            } else if (requestCode == SELECT_PICTURE) {
                // The picker returns a content URI, which getRealPathFromURI turns into a
                // filesystem path before resizing and upload.
                Uri selectedImageUri = data.getData();
                progress = ProgressDialog.show(this, getResources().getString(R.string.loading_title), getResources().getString(R.string.loading_description_photo));
                final File selectedImageFile = PhotoResizer.resizeFile(getRealPathFromURI(selectedImageUri));

                MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");
                RequestBody filePart = RequestBody.create(MEDIA_TYPE_IMAGE, selectedImageFile);


                UsersApi.getInstance(this).updatePhoto(this, filePart, new ResponseHandler<User>() {
                    @Override
                    public void handleSuccess(Response<User> response) {
                        Picasso.with(AccountActivity.this)
                                .load(selectedImageFile)
                                .into(profilePhoto);
                        refreshUser();
                        progress.dismiss();
                    }
                    @Override
                    public void handleInSuccess(Response<User> response) {
                        progress.dismiss();
                    }

                    @Override
                    public void handleFailure() {
                        progress.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Up, through onOptionsItemSelected, and the discard prompt's Yes both end here, so every way
     * back closes the screen without saving.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Reads the MediaStore DATA column of the URI's first row as a file path. A null cursor gives
     * an empty string.
     */
    private String getRealPathFromURI(Uri contentUri) {
        // Start the query
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // Get the Image path from the MediaStore
            final String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            // Close the cursor
            cursor.close();
            // return the path
            return imagePath;
        }
        return "";
    }

}
