/*
 * Sets up process-wide state once in onCreate, then counts started activities to detect leaving
 * the app and coming back. The counter and the inBackground flag work together: the background
 * notice fires when the count drops to zero outside a configuration change, and the foreground
 * notice fires only when the count later rises from zero. Cookies pass from the platform's
 * CookieManager through SavedCookieStore, which mirrors every change into shared preferences and
 * rebuilds the store on the next launch. quickResume is read and cleared on the next return to the
 * foreground.
 */
package com.evletia.mobius.tankList;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.BluetoothService;
import com.c2.comm.http.Http;
import com.c2.comm.utilities.Timepiece;
import com.evletia.mobius.BuildConfig;
import com.evletia.mobius.cloud.CloudActivity;
import com.evletia.mobius.cloud.DeviceNotifications;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Joins the app to its device library: the library's context, Bluetooth, the user agent and a
 * cookie store kept across launches (the cloud login). Tells the library when the app goes to
 * the background and comes back, and then signs in and syncs again unless quickResume was set
 * (the app only stepped out, e.g. to a file chooser or during an update).
 */
public class MobiusApplication extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Covers one return only: it suppresses the cloud screen on the next foreground return and is
     * reset on that return either way.
     */
    public static boolean quickResume = false;

    private Timepiece timepiece;
    /**
     * Counts activities between onStart and onStop; zero means none is visible.
     */
    private int startedActivities = 0;
    /**
     * Starts false, so the first activity at launch is not taken as a return from the background
     * and does not open the cloud screen.
     */
    private boolean inBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Comm.application = this;
        BluetoothCentral.initialize(this);
        // Set before the cookie store is installed, because SavedCookieStore.add stamps each new
        // cookie with this value.
        Http.USER_AGENT = "Mobius/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
        // Installed as the process-wide default handler with a policy that accepts cookies from
        // any host, so connections that consult CookieHandler read and write through
        // SavedCookieStore.
        CookieHandler.setDefault(new CookieManager(new SavedCookieStore(this), CookiePolicy.ACCEPT_ALL));
        timepiece = new Timepiece(this);

        registerActivityLifecycleCallbacks(this);

        IntentFilter scanUpdated = new IntentFilter(BluetoothService.ACTION_BLE_SCAN_UPDATED);
        // Android 13 added the export flag; marking the receiver not exported keeps broadcasts
        // from other apps from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(DeviceNotifications.devicesFound, scanUpdated, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(DeviceNotifications.devicesFound, scanUpdated);
        }
    }

    private void broadcast(String action) {
        // Restricting the broadcast to this package means only the app's own receivers get the
        // foreground and background notices.
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Post-increment compares the old count, so this runs only for the first activity to start
        // after the count reached zero while in the background, e.g. 0 becoming 1 with
        // inBackground true.
        if (startedActivities++ == 0 && inBackground) {
            inBackground = false;
            timepiece.applicationWillEnterForeground(this);
            broadcast(M.DID_BECOME_ACTIVE_NOTIFICATION);

            // Skipped when the returning activity is itself CloudActivity, so the cloud screen
            // does not open on top of itself.
            if (!quickResume && !(activity instanceof CloudActivity)) {
                Intent intent = new Intent(activity, CloudActivity.class);
                intent.putExtra(CloudActivity.KEY_CAN_DISMISS, true);
                activity.startActivity(intent);
            }
            // Cleared even when the cloud screen was shown, so a stale flag never carries over to
            // a later return.
            quickResume = false;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // A rotation stops and restarts its activity; that is no trip to the background.
        if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
            inBackground = true;
            // Background and foreground calls to the timepiece always alternate, because
            // inBackground gates both of them.
            timepiece.applicationDidEnterBackground(this);
            broadcast(M.WILL_RESIGN_ACTIVE_NOTIFICATION);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityResumed(@NonNull Activity activity) { }

    @Override
    public void onActivityPaused(@NonNull Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) { }

    /**
     * The platform's cookie store, saved to preferences on every change. Each cookie is marked
     * with the user agent (as its comment), which the cloud websocket checks before sending it.
     */
    private static class SavedCookieStore implements CookieStore {
        private static final String PREFS_COOKIES = "PREFS_COOKIES";
        private static final String KEY_COOKIES = "COOKIES";

        /**
         * A plain in-memory store holds the cookies; this class only adds saving and loading
         * around it.
         */
        private final CookieStore store = new CookieManager().getCookieStore();
        /**
         * Holds each cookie's absolute expiry in epoch milliseconds, or -1 for a session cookie.
         * HttpCookie keeps only a relative max age, which would be wrong if saved and restored as
         * it is.
         */
        private final Map<HttpCookie, Long> expiries = new HashMap<>();
        private final SharedPreferences prefs;

        SavedCookieStore(Context context) {
            prefs = context.getSharedPreferences(PREFS_COOKIES, Context.MODE_PRIVATE);
            try {
                // Missing preferences parse as an empty array, so a first launch loads nothing.
                for (JsonElement element : JsonParser.parseString(prefs.getString(KEY_COOKIES, "[]")).getAsJsonArray()) {
                    JsonObject json = element.getAsJsonObject();
                    HttpCookie cookie = new HttpCookie(json.get("name").getAsString(), json.get("value").getAsString());
                    cookie.setDomain(json.get("domain").getAsString());
                    cookie.setPath(json.get("path").getAsString());
                    cookie.setComment(json.get("comment").getAsString());
                    cookie.setSecure(json.get("secure").getAsBoolean());
                    long expiry = json.get("expiry").getAsLong();
                    // Converts the saved absolute time back to seconds left. An expiry 90,000 ms
                    // ahead becomes max age 90, one already past becomes 0, and -1 stays a session
                    // cookie.
                    cookie.setMaxAge(expiry < 0 ? -1 : Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
                    // Keeps the original absolute time, so saving again does not shift the expiry
                    // on every launch.
                    expiries.put(cookie, expiry);
                    // Stored under an https URI built from the domain, since the URI the cookie
                    // first arrived with is not saved.
                    store.add(URI.create("https://" + cookie.getDomain()), cookie);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

        /**
         * Rewrites the whole list from the store's current cookies each time; there is no partial
         * update.
         */
        private void save() {
            JsonArray array = new JsonArray();
            for (HttpCookie cookie : store.getCookies()) {
                JsonObject json = new JsonObject();
                json.addProperty("name", cookie.getName());
                json.addProperty("value", cookie.getValue());
                json.addProperty("domain", cookie.getDomain());
                // A null path is written as root so that the loader's getAsString on path finds a
                // string.
                json.addProperty("path", cookie.getPath() == null ? "/" : cookie.getPath());
                json.addProperty("comment", cookie.getComment());
                json.addProperty("secure", cookie.getSecure());
                Long expiry = expiries.get(cookie);
                // Cookies with no recorded expiry are saved as session cookies.
                json.addProperty("expiry", expiry == null ? -1 : expiry);
                array.add(json);
            }
            prefs.edit().putString(KEY_COOKIES, array.toString()).apply();
        }

        @Override
        public synchronized void add(URI uri, HttpCookie cookie) {
            // Replaces any comment the server sent with the user agent.
            cookie.setComment(Http.USER_AGENT);
            // Turns max age in seconds into an absolute time: max age 3600 at time T is recorded
            // as T + 3,600,000 ms, and a negative max age stays -1.
            expiries.put(cookie, cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            store.add(uri, cookie);
            // Saves while still holding the lock, so two changes cannot interleave their writes.
            save();
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            return store.get(uri);
        }

        @Override
        public List<HttpCookie> getCookies() {
            return store.getCookies();
        }

        @Override
        public List<URI> getURIs() {
            return store.getURIs();
        }

        @Override
        public synchronized boolean remove(URI uri, HttpCookie cookie) {
            // Saves even when nothing was removed.
            boolean removed = store.remove(uri, cookie);
            save();
            return removed;
        }

        @Override
        public synchronized boolean removeAll() {
            boolean removed = store.removeAll();
            save();
            return removed;
        }
    }
}
