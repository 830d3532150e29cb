// Stand-in for com.google.firebase.auth.FirebaseAuthException: the failure of an auth task.
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {
    private final String mErrorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}
