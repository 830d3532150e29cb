/*
 * Callback pair for work that succeeds with any values or fails.
 */
package com.solvelia.helper;

public class Listeners {

    public interface SuccessListener {
        void onSuccess(Object... objects);
        void onFailure(Exception e);
    }
}
