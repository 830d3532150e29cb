// Stand-in for com.google.firebase.FirebaseApp: one default app that keeps the application context.
package com.google.firebase;

import android.content.Context;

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
