// Stand-in for com.google.firebase.iid.FirebaseInstanceId: a token made once per install (once per process without a context).
package com.google.firebase.iid;

import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    /** Where the install's token is kept. */
    public static final String PREFS = "com.google.firebase.iid", KEY_TOKEN = "token";
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private static String sToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This stub always returns a token at once, whereas Firebase's getToken can return null until
     * a token has been fetched.
     */
    public synchronized String getToken() {
        FirebaseApp app = FirebaseApp.getInstance();
        if (app == null) {
            if (sToken == null) {
                sToken = UUID.randomUUID().toString();
            }
            return sToken;
        }
        SharedPreferences prefs = app.getApplicationContext().getSharedPreferences(PREFS, 0);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
