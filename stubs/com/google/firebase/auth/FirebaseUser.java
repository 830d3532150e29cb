// Stand-in for com.google.firebase.auth.FirebaseUser: an account of the in-process FirebaseAuth.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseUser {
    private final String mUid;
    private String mEmail;
    String mPassword;

    FirebaseUser(String uid, String email, String password) {
        mUid = uid;
        mEmail = email;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * Unlike Firebase, neither a malformed address nor a stale sign-in fails this; only an address
     * held by another account does.
     */
    public Task<Void> updateEmail(String email) {
        if (!email.equals(mEmail) && FirebaseAuth.ACCOUNTS.containsKey(email)) {
            return FirebaseAuth.failure(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        FirebaseAuth.ACCOUNTS.remove(mEmail);
        mEmail = email;
        FirebaseAuth.ACCOUNTS.put(email, this);
        return done();
    }

    public Task<Void> updatePassword(String password) {
        if (password == null || password.length() < 6) {
            return FirebaseAuth.failure(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid."));
        }
        mPassword = password;
        return done();
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
