// Stand-in for the Firebase Realtime Database client (in-process data tree), written from the app's calls and the public documentation of behaviour.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
