/*
 * Account and profile requests: reading the current user, password login, sign-up, Facebook login,
 * settings, push token, badges, metrics, photo, purchase flag, deletion and password recovery. A
 * static singleton holds two Retrofit UsersApiInterface instances. The one from DrivianRestApi
 * serves most calls, and the one from DrivianLoginApi serves only postLogin. Each public method
 * fills a request body, either an inner body class or a HashMap, enqueues the call with
 * CustomCallback and returns at once. Results then reach the caller's ResponseHandler. The inner
 * classes are the JSON bodies serialized for these requests.
 */
package com.melvolor.autobud.api;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.melvolor.autobud.models.LoginResponse;
import com.melvolor.autobud.models.PostEditUserResponse;
import com.melvolor.autobud.models.PostFacebookUserResponse;
import com.melvolor.autobud.models.User;
import com.melvolor.autobud.models.UserMetricsResponse;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.RequestBody;
import retrofit2.Call;

/**
 * Interface for online info user API
 */
public class UsersApi {

    /**
     * Created lazily by getInstance and shared by every caller afterwards.
     */
    private static UsersApi api;
    private final UsersApiInterface usersApiInterface;
    /**
     * Built from DrivianLoginApi, which takes no context; postLogin is the only method that uses
     * it.
     */
    private final UsersApiInterface usersLoginApiInterface;

    /**
     * Both constants are sent with the password login and copied into each PostFacebookUserBody by
     * its field initializers.
     */
    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private UsersApi(Context context) {
        usersApiInterface = DrivianRestApi.getInstance(context).getGenerator().create(UsersApiInterface.class);
        usersLoginApiInterface = DrivianLoginApi.getInstance().getGenerator().create(UsersApiInterface.class);
    }

    /**
     * Only the context passed on the first call is used to build the interfaces.
     */
    public static UsersApi getInstance(Context context) {
        if (api == null) {
            api = new UsersApi(context);
        }
        return api;
    }

    public void getUser(Context context, ResponseHandler<User> responseHandler) {
        // The device's ANDROID_ID is sent as device_id, together with the ID of the default time
        // zone.
        String device_id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

        Call<User> userCall = usersApiInterface.getUser(device_id, TimeZone.getDefault().getID());
        userCall.enqueue(new CustomCallback<User>(context, responseHandler));
    }

    public void postLogin(Context context, String username, String passwd, ResponseHandler<LoginResponse> responseHandler) {
        try {
            // Password grant: the username and password are form-encoded along with the client
            // constants and grant_type "password". If building or enqueueing throws, the exception
            // is printed and the handler is never called.
            Call<LoginResponse> loginResponseCall = usersLoginApiInterface.postLogin(username, passwd, CLIENT_ID, CLIENT_SECRET, "password");
            loginResponseCall.enqueue(new CustomCallback<LoginResponse>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postUser(Context context, String username, String email, String passwd, ResponseHandler<String> responseHandler) {
        try {
            // The email goes into the login field and the username into name.
            PostUserBody body = new PostUserBody();
            body.setName(username);
            body.setLogin(email);
            body.setPassword(passwd);
            Call<String> userCall = usersApiInterface.postUser(body);
            userCall.enqueue(new CustomCallback<String>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void postFacebook(Context context, String accessToken, String uid, ResponseHandler<PostFacebookUserResponse> responseHandler) {
        try {
            PostFacebookUserBody fbUserBody = new PostFacebookUserBody();
            fbUserBody.setAccessToken(accessToken);
            fbUserBody.setUid(uid);

            // The body carries the access token and uid, plus the client id and secret set by its
            // field initializers.
            Call<PostFacebookUserResponse> facebookCall = usersApiInterface.postFacebook(fbUserBody);
            facebookCall.enqueue(new CustomCallback<PostFacebookUserResponse>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void editUserSettings(Context context, User user, ResponseHandler<PostEditUserResponse> responseHandler) {

        // Needs settings and a default vehicle on the user: both are dereferenced without checks.
        com.melvolor.autobud.models.Settings settings = user.getSettings();

        PostEditUserBody editUserBody = new PostEditUserBody();
        editUserBody.setHasDrivingAlerts(settings.getHasDrivingAlerts());
        editUserBody.setDistance(settings.getDistance());
        editUserBody.setDefaultVisibleFields(settings.getDefaultVisibleFields());
        editUserBody.setHasSoundNotifications(settings.getHasSoundNotifications());
        editUserBody.setDefaultViewableBy(settings.getDefaultViewableBy());
        editUserBody.setHasAutostart(settings.getHasAutostart());
        editUserBody.setGetHasAutostartNotifications(settings.getGetHasAutostartNotifications());
        editUserBody.setHasVisualNotifications(settings.getHasVisualNotifications());
        // Only the default vehicle's id is sent, taken through getDefaultVehicle().getVehicle().
        editUserBody.setDefaultVehicle(user.getDefaultVehicle().getVehicle().getId());
        editUserBody.setDrivingWidgetPosition(settings.getDrivingWidgetPosition());
        // The time zone comes from the device at call time, not from the stored settings.
        editUserBody.setTimezone(TimeZone.getDefault().getID());

        Call<PostEditUserResponse> editUserCall = usersApiInterface.editUserSettings(editUserBody);
        editUserCall.enqueue(new CustomCallback<PostEditUserResponse>(context, responseHandler));
    }

    public void editUserToken(Context context, String token, ResponseHandler<String> responseHandler) {
        try {
            // The package lookup supplies versionName and versionCode; if it throws, the catch
            // prints the error and nothing is sent.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            HashMap<String, String> body = new HashMap<>();
            body.put("gcm_token", token);
            body.put("last_app_version", pInfo.versionName);
            // The int versionCode becomes a string by concatenation, e.g. 42 becomes "42".
            body.put("last_app_build", "" + pInfo.versionCode);
            body.put("last_app_os", "Android " + Build.VERSION.RELEASE);
            body.put("last_app_device", getDeviceName());
            body.put("last_app_api_number", "2");
            Call<String> editUserCall = usersApiInterface.editUserToken(body);
            editUserCall.enqueue(new CustomCallback<String>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a display name without repeating the maker. Manufacturer "abc" with model "X1" gives
     * "Abc X1", and manufacturer "Abc" with model "Abc X1" gives "Abc X1" from the model alone.
     * startsWith is case-sensitive, so "abc" with "Abc X1" gives "Abc Abc X1".
     */
    private String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Null or empty input gives "". Otherwise only the first character is upper-cased, e.g. "abc
     * def" becomes "Abc def". A first character with no upper-case form, such as a digit, leaves
     * the string as it was.
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public void editUserSocialBadge(Context context, int value, ResponseHandler<String> responseHandler) {
        try {
            // Both badge methods PATCH users/me/ with a one-entry map: this one sets
            // social_n_notif, and the one below sets mess_n_notif.
            HashMap<String, Integer> body = new HashMap<>();
            body.put("social_n_notif", value);

            Call<String> editUserCall = usersApiInterface.editUserBadges(body);
            editUserCall.enqueue(new CustomCallback<String>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void editUserMessagesBadge(Context context, int value, ResponseHandler<String> responseHandler) {
        try {
            HashMap<String, Integer> body = new HashMap<>();
            body.put("mess_n_notif", value);

            Call<String> editUserCall = usersApiInterface.editUserBadges(body);
            editUserCall.enqueue(new CustomCallback<String>(context, responseHandler));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * GET Week user metrics
     * GET /:id
     * @param id The user's id.
     */
    public void getWeekData(Context context, long id, Date date, ResponseHandler<UserMetricsResponse> responseHandler) {
        // Locale.US keeps the digits ASCII whatever the device language. The pattern gives a
        // four-digit year, month and day joined by hyphens, computed in the default time zone, so
        // the day is the device's local day.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String lastSevenDaysFrom = df.format(date);

        Call<UserMetricsResponse> weekDataCall = usersApiInterface.getWeekData(id, lastSevenDaysFrom);
        weekDataCall.enqueue(new CustomCallback<UserMetricsResponse>(context, responseHandler));
    }

    /*
     * GET Month user metrics
     * GET /:id
     * @param id The user's id.
     */
    public void getMonthData(Context context, long id, String monthmin, String monthmax, ResponseHandler<String> responseHandler) {
        // Both month bounds are passed through exactly as given, and the response is read as a raw
        // String.
        Call<String> monthDataCall = usersApiInterface.getMonthData(id, monthmin, monthmax);
        monthDataCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }


    public void patchBadge(Context context, String url, ResponseHandler<String> responseHandler) {
        PatchBadge badge = new PatchBadge();
        // The only field set is wasSeen, always true; the caller supplies the badge's full URL.
        badge.setWasSeen(true);
        Call<String> patchBadgeCall = usersApiInterface.patchBadge(url, badge);
        patchBadgeCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void deletePhoto(Context context, ResponseHandler<User> responseHandler) {
        Call<User> editUserCall = usersApiInterface.deletePhoto();
        editUserCall.enqueue(new CustomCallback<User>(context, responseHandler));
    }

    public void updateUser(Context context, User user, ResponseHandler<String> responseHandler) {
        // Copies just five profile fields from the user; settings and other user data are not part
        // of this body.
        EditUserBody editUserBody = new EditUserBody();
        editUserBody.setName(user.getName());
        editUserBody.setCountry(user.getCountry());
        editUserBody.setGender(user.getGender());
        editUserBody.setFacebookPhoto(user.getFacebookPhoto());
        editUserBody.setFacebookUser(user.getFacebookUser());

        Call<String> editUserCall = usersApiInterface.updateUser(editUserBody);
        editUserCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void updateUserPurchase(Context context, User user, ResponseHandler<String> responseHandler) {
        EditUserPurchaseBody editUserPurchaseBody = new EditUserPurchaseBody();
        // Only the purchase flag is sent to users/me/.
        editUserPurchaseBody.setPurchasedAndroidApp(user.isPurchasedAndroidApp());

        Call<String> editUserPurchaseCall = usersApiInterface.updateUserPurchase(editUserPurchaseBody);
        editUserPurchaseCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void updatePhoto(Context context, RequestBody file, ResponseHandler<User> responseHandler) {
        // The body is sent as one multipart part whose header names the file pp.png, as declared
        // in the interface.
        Call<User> editUserCall = usersApiInterface.uploadPhoto(file);
        editUserCall.enqueue(new CustomCallback<User>(context, responseHandler));
    }

    public void deleteUser(Context context, ResponseHandler<String> responseHandler) {
        Call<String> userCall = usersApiInterface.deleteUser();
        userCall.enqueue(new CustomCallback<String>(context, responseHandler));
    }

    public void recoveryPasswordLogin(Context context, String login, ResponseHandler<User> responseHandler) {
        // The country comes from the default locale, e.g. "US" for Locale.US, and is sent with the
        // login.
        String country_code = Locale.getDefault().getCountry();
        Call<User> userCall = usersApiInterface.recoveryPassword(login, country_code);
        userCall.enqueue(new CustomCallback<User>(context, responseHandler));
    }

    /**
     * Sign-up body; Gson turns the private fields name, login and password into the JSON keys.
     */
    public class PostUserBody {
        private String name;
        private String login;
        private String password;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }

    /**
     * There are no getters: Gson reads the private fields by reflection, so the field names
     * access_token, uid, client_id and client_secret are the JSON keys.
     */
    public class PostFacebookUserBody {

        private String access_token;
        private String uid;

        private String client_id = UsersApi.CLIENT_ID;
        private String client_secret = UsersApi.CLIENT_SECRET;

        public PostFacebookUserBody() {
        }

        public void setAccessToken(String accessToken) {
            this.access_token = accessToken;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }
    }

    /**
     * Settings body filled field by field in editUserSettings. All fields are boxed except
     * defaultVehicle and timezone.
     */
    public class PostEditUserBody {
        public Boolean hasDrivingAlerts;
        public Integer distance;
        public Integer defaultVisibleFields;
        public Boolean hasSoundNotifications;
        public Integer defaultViewableBy;
        public Boolean hasAutostart;
        public Boolean hasVisualNotifications;
        public Boolean getHasAutostartNotifications;
        public Integer drivingWidgetPosition;
        /**
         * A primitive long, so it holds 0 until setDefaultVehicle is called.
         */
        public long defaultVehicle;
        public String timezone;

        public PostEditUserBody() {
        }

        public String getTimezone() {
            return timezone;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setDefaultVehicle(long defaultVehicle) {
            this.defaultVehicle = defaultVehicle;
        }

        public Boolean getHasDrivingAlerts() {
            return hasDrivingAlerts;
        }

        public void setHasDrivingAlerts(Boolean hasDrivingAlerts) {
            this.hasDrivingAlerts = hasDrivingAlerts;
        }

        public Integer getDistance() {
            return distance;
        }

        public void setDistance(Integer distance) {
            this.distance = distance;
        }

        public Integer getDefaultVisibleFields() {
            return defaultVisibleFields;
        }

        public void setDefaultVisibleFields(Integer defaultVisibleFields) {
            this.defaultVisibleFields = defaultVisibleFields;
        }

        public Boolean getHasSoundNotifications() {
            return hasSoundNotifications;
        }

        public void setHasSoundNotifications(Boolean hasSoundNotifications) {
            this.hasSoundNotifications = hasSoundNotifications;
        }

        public Integer getDefaultViewableBy() {
            return defaultViewableBy;
        }

        public void setDefaultViewableBy(Integer defaultViewableBy) {
            this.defaultViewableBy = defaultViewableBy;
        }

        public Boolean getHasAutostart() {
            return hasAutostart;
        }

        public void setHasAutostart(Boolean hasAutostart) {
            this.hasAutostart = hasAutostart;
        }

        public Boolean getHasVisualNotifications() {
            return hasVisualNotifications;
        }

        public void setHasVisualNotifications(Boolean hasVisualNotifications) {
            this.hasVisualNotifications = hasVisualNotifications;
        }

        public Boolean getGetHasAutostartNotifications() {
            return getHasAutostartNotifications;
        }

        public void setGetHasAutostartNotifications(Boolean getHasAutostartNotifications) {
            this.getHasAutostartNotifications = getHasAutostartNotifications;
        }

        public Integer getDrivingWidgetPosition() {
            return drivingWidgetPosition;
        }

        public void setDrivingWidgetPosition(Integer drivingWidgetPosition) {
            this.drivingWidgetPosition = drivingWidgetPosition;
        }
    }

    /**
     * Profile body for updateUser. facebookPhoto is a primitive boolean and so is false unless
     * set.
     */
    public class EditUserBody {
        public String name;

        public String country;

        public String gender;

        public boolean facebookPhoto;

        public User.FacebookUser facebookUser;

        public EditUserBody() {

        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }

        public String getGender() {
            return gender;
        }

        public void setGender(String gender) {
            this.gender = gender;
        }

        public boolean isFacebookPhoto() {
            return facebookPhoto;
        }

        public void setFacebookPhoto(boolean facebookPhoto) {
            this.facebookPhoto = facebookPhoto;
        }

        public User.FacebookUser getFacebookUser() {
            return facebookUser;
        }

        public void setFacebookUser(User.FacebookUser facebookUser) {
            this.facebookUser = facebookUser;
        }
    }



    /**
     * Badge patch body; wasSeen stays null until set, and patchBadge always sets it to true.
     */
    public class PatchBadge {
        private Boolean wasSeen;

        public void setWasSeen(Boolean wasSeen) {
            this.wasSeen = wasSeen;
        }
    }

    /**
     * Purchase body; the package-private field is still serialized by Gson under the name
     * purchasedAndroidApp.
     */
    public class EditUserPurchaseBody {
        boolean purchasedAndroidApp;

        public boolean isPurchasedAndroidApp() {
            return purchasedAndroidApp;
        }

        public void setPurchasedAndroidApp(boolean purchasedI) {
            this.purchasedAndroidApp = purchasedI;
        }
    }
}
