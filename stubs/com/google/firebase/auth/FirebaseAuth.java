// Stand-in for com.google.firebase.auth.FirebaseAuth: email/password accounts kept in the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    static final Map<String, FirebaseUser> ACCOUNTS = new HashMap<>();
    private static FirebaseUser sCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Forgets every account and signs out. */
    public static void reset() {
        ACCOUNTS.clear();
        sCurrentUser = null;
    }

    public FirebaseUser getCurrentUser() {
        return sCurrentUser;
    }

    /**
     * Checks only for a taken address and a password under six characters, then signs the new
     * account in; Firebase also fails a malformed address with ERROR_INVALID_EMAIL, and its task
     * finishes later rather than being already complete.
     */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (ACCOUNTS.containsKey(email)) {
            return failure(new FirebaseAuthException("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account."));
        }
        if (password == null || password.length() < 6) {
            return failure(new FirebaseAuthException("ERROR_WEAK_PASSWORD", "The given password is invalid."));
        }
        FirebaseUser user = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), email, password);
        ACCOUNTS.put(email, user);
        return signedIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = ACCOUNTS.get(email);
        if (user == null) {
            return failure(new FirebaseAuthException("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier."));
        }
        if (!user.mPassword.equals(password)) {
            return failure(new FirebaseAuthException("ERROR_WRONG_PASSWORD", "The password is invalid."));
        }
        return signedIn(user);
    }

    public void signOut() {
        sCurrentUser = null;
    }

    private static Task<AuthResult> signedIn(final FirebaseUser user) {
        sCurrentUser = user;
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        source.setResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
        return source.getTask();
    }

    static <T> Task<T> failure(Exception e) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(e);
        return source.getTask();
    }
}
