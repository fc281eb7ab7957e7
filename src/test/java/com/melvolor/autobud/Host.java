package com.melvolor.autobud;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;

import com.android.vending.billing.InAppBillingService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import server.BackendServer;

import static org.robolectric.Shadows.shadowOf;

/** The host's part in tests and in the start command: the server, launching activities, waiting. */
public final class Host {

    private static BackendServer server;

    /** One replacement server per JVM: the app reads its URL once per class loader. */
    public static synchronized BackendServer server() {
        if (server == null) {
            try {
                server = BackendServer.start(0);
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("autobud.api.url", server.baseUrl());
            System.setProperty("autobud.privacy.url", server.privacyUrl());
        }
        return server;
    }

    /**
     * Forgets the app's API singletons (UsersApi.api and the like). Each keeps the context it was first made with,
     * and reads the session from that context's preferences: in the next test, that is a finished test's application.
     */
    public static void resetApis() {
        for (String api : new String[] {"Users", "Trips", "Friends", "Comments", "Messages", "SocialFeed", "Vehicle"}) {
            try {
                java.lang.reflect.Field field = Class.forName("com.melvolor.autobud.api." + api + "Api").getDeclaredField("api");
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        try {   // FileProvider keeps the roots it resolved first, and each test has its own storage folders
            java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Seeds a trip of the user through the server's upload route, as SendTripService sends one: the fields as
     * multipart parts and the samples as gzipped JSON. Returns the stored trip as the server answers it.
     */
    public static JsonObject uploadTrip(String email, Map<String, Object> fields, JsonArray samples) {
        try {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(samples.toString().getBytes(StandardCharsets.UTF_8));
            }
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file",
                    "samples" + System.nanoTime() + "zip", RequestBody.create(MediaType.parse("application/zip"), zipped.toByteArray()));
            for (Map.Entry<String, Object> field : fields.entrySet()) body.addFormDataPart(field.getKey(), String.valueOf(field.getValue()));
            Request request = new Request.Builder().url(server().baseUrl() + "api/v1/trips/").post(body.build())
                    .header("Authorization", "OAuth " + server().issueToken(email)).build();
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                String answer = response.body().string();
                if (response.code() != 201) throw new IllegalStateException(response.code() + " " + answer);
                return JsonParser.parseString(answer).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Calls a route of the server as a user's own phone would: as the user of that e-mail, with that access token (one
     * without "@"), or signed out (null). Fails unless the answer is a success; returns its JSON, null when empty.
     * No proxy: a test may point the app's connections elsewhere through a ProxySelector.
     */
    public static JsonObject call(String user, String method, String path, String json) {
        RequestBody body = json != null ? RequestBody.create(MediaType.parse("application/json"), json)
                : method.equals("GET") ? null : RequestBody.create(null, new byte[0]);
        Request.Builder request = new Request.Builder().url(server().baseUrl() + path).method(method, body);
        if (user != null) request.header("Authorization", "OAuth " + (user.contains("@") ? server().issueToken(user) : user));
        try (Response response = new OkHttpClient.Builder().proxy(Proxy.NO_PROXY).build().newCall(request.build()).execute()) {
            String answer = response.body().string();
            if (!response.isSuccessful()) throw new AssertionError(method + " " + path + ": " + response.code() + " " + answer);
            return answer.isEmpty() ? null : JsonParser.parseString(answer).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches the manifest's launcher activity, as the home screen does. */
    public static Activity launch() {
        installStore();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        return start(intent.setClassName(info.activityInfo.packageName, info.activityInfo.name));
    }

    /**
     * The device's store app: binding its billing service (package com.android.vending) reaches the billing
     * stand-in, which answers unpaid. Robolectric forgets the binding after each test.
     */
    private static void installStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService().onBind(bind));
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(100);
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity the app asked for last, or returns null when it asked for none. */
    public static Activity next() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Lets the main looper run for the given time, so that callbacks and posted work are delivered. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(10);
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
        return true;
    }

    /** The texts that show on the view tree, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private Host() {
    }
}
