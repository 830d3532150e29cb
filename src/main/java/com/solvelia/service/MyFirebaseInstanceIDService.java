/*
 * Keeps the device's current Firebase instance ID token stored both in the app's preferences and
 * on the signed-in user's record. onTokenRefresh fetches the new token and hands it to
 * sendRegistrationToServer. That method saves it under "currentToken" and, if a user is signed in,
 * merges it into the user's push token list. It then saves the user locally and writes the same
 * JSON string to the user's "pushToken" node in the Firebase database.
 */
package com.solvelia.service;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.UserModel;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Timber.d("Refreshed token: %s", refreshedToken);

        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
        // Save token to SharePreference
        EveyApp.getInstance().getPreferences().edit().putString("currentToken", token).apply();

        // Save token to Firebase database
        UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        if (currentUser != null) {
            Gson gson = new Gson();
            List<String> tokens = new ArrayList<>();
            // A stored value wrapped in brackets is parsed as a JSON list; any other non-empty
            // value counts as one token. For example, a stored "abc" plus refreshed "xyz" becomes
            // ["abc","xyz"].
            if (currentUser.getPushToken() != null && !currentUser.getPushToken().isEmpty()) {
                if (currentUser.getPushToken().startsWith("[") && currentUser.getPushToken().endsWith("]")) {
                    tokens = gson.fromJson(currentUser.getPushToken(), new TypeToken<List<String>>(){}.getType());
                } else {
                    tokens.add(currentUser.getPushToken());
                }
            }

            // Adding only unseen tokens keeps repeated refreshes of the same token from growing
            // the list.
            if (!tokens.contains(token)) {
                tokens.add(token);
            }

            currentUser.setPushToken(gson.toJson(tokens));
            // The local save and the database write use the same JSON string set just above, so
            // both copies match.
            EveyApp.getInstance().saveUser(currentUser);
            FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.API_USERS))
                    .child(currentUser.getUid())
                    .child("pushToken")
                    .setValue(currentUser.getPushToken());
        }
    }
}
