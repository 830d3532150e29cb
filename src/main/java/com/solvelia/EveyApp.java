/*
 * Sets up the app once per process: it stores itself and its private preferences in static fields,
 * plants the crash-reporting log tree, and starts Fabric, Firebase, Branch and Smooch. Until
 * onCreate runs, getInstance and getPreferences return null. Other code then uses the singleton to
 * hold session and device settings. The current user is kept as JSON in the preferences, and the
 * admin checks are worked out from it on each call. The kiosk flag is also stored there, and
 * changing it turns the screen wake lock on or off.
 */
package com.solvelia;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.PowerManager;
import android.os.StrictMode;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.solvelia.helper.FakeCrashLibrary;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.model.UserModel;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;
import io.smooch.core.Settings;
import io.smooch.core.Smooch;
import io.smooch.core.SmoochCallback;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class EveyApp extends MultiDexApplication {
    /**
     * Passed to Firebase as its disk-persistence setting; false keeps database data in memory
     * only.
     */
    public static final boolean USE_FIREBASE_PERSISTENCE = false;
    public static final boolean USE_OLD_GROUPS = false;

    private static final String PREFS_NAME = "EVEY_PREFS";
    private static final String KEY_CURRENT_TOKEN = "currentToken";
    private static final String KEY_CURRENT_USER = "KEY_CURRENT_USER";

    private static final String PREF_KIOSK_MODE_ENABLED_KEY = "PREF_MODE_KIOSK_ENABLED_KEY";
    private static EveyApp instance;
    private static SharedPreferences prefs;
    private PowerManager pm;
    /**
     * Holds only the most recently created lock; each wakeLockScreen call replaces it, so
     * releaseWakeLockScreen can release only that one.
     */
    private PowerManager.WakeLock mWakeLock;

    public static EveyApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = this;
        Timber.plant(new CrashReportingTree());
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // The Crashlytics and Twitter kits are handed to Fabric together in a single with call.
        List<Kit> kits = new ArrayList<>();
        kits.add(new Crashlytics());
        TwitterAuthConfig authConfig = new TwitterAuthConfig(getString(R.string.TWITTER_CONSUMER_KEY), getString(R.string.TWITTER_SECRET_KEY));
        kits.add(new Twitter(authConfig));
        Fabric.with(this, kits.toArray(new Kit[kits.size()]));

        // FirebaseDatabase.getInstance needs an initialized default FirebaseApp, and the
        // persistence setting must be applied before any other use of the database, which is why
        // it is set here at startup.
        if (!FirebaseApp.getApps(this).isEmpty()) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(USE_FIREBASE_PERSISTENCE);
        }

        Branch.getAutoInstance(this);

        initSmooch();

        pm = (PowerManager) getSystemService(POWER_SERVICE);
    }

    public SharedPreferences getPreferences() {
        return prefs;
    }

    /**
     * Initializes Smooch library
     */
    private void initSmooch() {
        Settings settings = new Settings(getString(R.string.SMOOCH_APP_TOKEN));
        // This authority must match a FileProvider declared in the app manifest so Smooch can
        // share files through it.
        settings.setFileProviderAuthorities("com.solvelia.provider");
        Smooch.init(this, settings, new SmoochCallback() {
            @Override
            public void run(SmoochCallback.Response response) {
                Timber.d("Smooch initialized, response: %s", response.toString());
            }
        });
    }


    public boolean isAdminMode() {
        // SUPER_ADMIN also counts as admin. Each getCurrentUser call parses the stored JSON again,
        // so an ADMIN user is parsed four times here: twice inside isSuperAdminMode and twice more
        // below.
        return isSuperAdminMode() || (getCurrentUser() != null && getCurrentUser().getTypeValue() == UserModel.UserType.ADMIN);
    }

    public boolean isSuperAdminMode() {
        return getCurrentUser() != null && getCurrentUser().getTypeValue() == UserModel.UserType.SUPER_ADMIN;
    }

    public void wakeLockScreen() {
        // The 2000 ms timeout makes the lock release itself after two seconds, and
        // ON_AFTER_RELEASE keeps the screen lit for a short time after that.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "");
        if (mWakeLock != null) {
            mWakeLock.acquire(2000);
        }
    }

    public void releaseWakeLockScreen() {
        // The isHeld check matters because release throws on a lock that is not held, such as a
        // timed lock that has already expired.
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
        }
    }

    public void saveUser(UserModel user) {
        prefs.edit().putString(KEY_CURRENT_USER, new Gson().toJson(user, UserModel.class)).apply();
    }

    public UserModel getCurrentUser() {
        // Gson returns null for the empty-string default, so with no saved user this returns null,
        // and the admin checks rely on that.
        return new Gson().fromJson(prefs.getString(KEY_CURRENT_USER, ""), UserModel.class);
    }

    public void clearUser() {
        prefs.edit().remove(KEY_CURRENT_USER).apply();
    }

    public boolean isKioskModeEnabled() {
        return prefs.getBoolean(PREF_KIOSK_MODE_ENABLED_KEY, false);
    }

    public void setKioskModeEnabled(boolean value) {
        // The flag is saved first. Turning kiosk mode on wakes the screen briefly, and turning it
        // off releases any lock that is still held.
        prefs.edit().putBoolean(PREF_KIOSK_MODE_ENABLED_KEY, value).apply();
        if (value) {
            wakeLockScreen();
        } else {
            releaseWakeLockScreen();
        }
    }

    public void setCurrentToken(String token) {
        prefs.edit().putString(KEY_CURRENT_TOKEN, token).apply();
    }

    public boolean isGroupsEnabled() {
        return true;
    }

    public boolean isPushNotificationEnabled() {
        return SharedPreferencesUtil.isPushNotificationsEnabled();
    }

    /**
     * A tree which logs important information for crash reporting.
     */
    private static class CrashReportingTree extends Timber.Tree {
        @Override
        protected void log(int priority, String tag, String message, Throwable t) {
            // VERBOSE and DEBUG are dropped, while INFO, WARN, ERROR and ASSERT messages are
            // forwarded.
            if (priority == Log.VERBOSE || priority == Log.DEBUG) {
                return;
            }

            FakeCrashLibrary.log(priority, tag, message);

            // A throwable is forwarded only at ERROR or WARN priority; at INFO or ASSERT only the
            // message goes on.
            if (t != null) {
                if (priority == Log.ERROR) {
                    FakeCrashLibrary.logError(t);
                } else if (priority == Log.WARN) {
                    FakeCrashLibrary.logWarning(t);
                }
            }
        }
    }
}
