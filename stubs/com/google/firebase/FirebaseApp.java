// Stand-in for com.google.firebase.FirebaseApp: one default app that keeps the application context,
// and makes the install's first token when the app initialises it.
package com.google.firebase;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static FirebaseApp sInstance;
    private final Context mContext;

    private FirebaseApp(Context context) {
        mContext = context;
    }

    public static List<FirebaseApp> getApps(Context context) {
        sInstance = new FirebaseApp(context.getApplicationContext());
        // As Firebase does, the install's first token is handed to the service that the app
        // declares for INSTANCE_ID_EVENT.
        if (!context.getSharedPreferences(FirebaseInstanceId.PREFS, 0).contains(FirebaseInstanceId.KEY_TOKEN)) {
            FirebaseInstanceId.getInstance().getToken();
            context.startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(context.getPackageName()));
        }
        return Collections.singletonList(sInstance);
    }

    /** The default app, or null before getApps(Context) has run. */
    public static FirebaseApp getInstance() {
        return sInstance;
    }

    public Context getApplicationContext() {
        return mContext;
    }
}
