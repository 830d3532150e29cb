/*
 * Signs users in or creates accounts with Firebase email/password, then loads or creates their
 * record under API_USERS and decides the next screen. When EveyApp already holds a user with a
 * uid, onCreate routes at once. Otherwise the form calls authenticate. On success that goes to
 * loadUser, then onUserReady (local save, topic subscription, optional push registration) and
 * finally route. An authentication failure puts a message on one field; a failure after
 * authentication also signs out of Firebase. nextScreen and launch are static, so the profile-step
 * screens reuse the same step order and task-clearing navigation.
 */
package com.solvelia.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.helper.Utils;
import com.solvelia.model.UserModel;

import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Email/password sign-in and account creation. A saved user is routed at once: a deep link first,
 * then the first missing profile step, else the home screen.
 */
public class AuthActivity extends BaseActivity implements View.OnClickListener {
    /** ProfileActivity reads createdDate with this pattern in GMT. */
    private static final String CREATED_DATE_FORMAT = "yyyy-MM-dd hh:mm";

    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a saved user, setContentView never runs and the view fields stay null; this is safe
        // only because launch finishes the activity straight away.
        UserModel user = EveyApp.getInstance().getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getUid())) {
            route(user);
            return;
        }

        setContentView(R.layout.activity_auth);
        emailInputLayout = (TextInputLayout) findViewById(R.id.emailInputLayout);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        findViewById(R.id.signInButton).setOnClickListener(this);
        findViewById(R.id.createAccountButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.signInButton:
                authenticate(false);
                break;
            case R.id.createAccountButton:
                authenticate(true);
                break;
        }
    }

    /**
     * create picks account creation or sign-in, and also picks which field shows the failure. Both
     * checks run before returning, so an email "bob@" with password "abc" marks both fields at
     * once.
     */
    private void authenticate(final boolean create) {
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        // Old errors are cleared first, so a field that has been corrected does not keep its
        // previous message.
        emailInputLayout.setError(null);
        passwordInputLayout.setError(null);
        boolean valid = true;
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailInputLayout.setError(getString(R.string.auth_invalid_email));
            valid = false;
        }
        // The password is not trimmed, so spaces count towards the six characters.
        if (password.length() < 6) {
            passwordInputLayout.setError(getString(R.string.password_length_failure));
            valid = false;
        }
        if (!valid) return;

        showProgressDialog();
        Task<AuthResult> task = create
                ? FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                : FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        task.addOnSuccessListener(new OnSuccessListener<AuthResult>() {
            @Override
            public void onSuccess(AuthResult authResult) {
                // The progress dialog stays up while loadUser runs; onUserReady or onUserFailure
                // dismisses it.
                loadUser(authResult.getUser());
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Timber.w(e, "authenticate");
                dismissProgressDialog();
                // The message depends only on the mode, not on the exception: creation failures go
                // to the email field, sign-in failures to the password field.
                if (create) {
                    emailInputLayout.setError(getString(R.string.auth_create_failure));
                } else {
                    passwordInputLayout.setError(getString(R.string.wrong_credentials));
                }
            }
        });
    }

    /**
     * An existing record is kept as it is (groups, topics, type); a new one is written.
     */
    private void loadUser(final FirebaseUser firebaseUser) {
        // The record lives at API_USERS/<uid>, so sign-in and account creation both reach the same
        // node for the same account.
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_USERS))
                .child(firebaseUser.getUid());
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // getValue gives null when nothing is stored at the path, and that is how a first
                // sign-in is detected.
                UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user != null) {
                    // The uid always comes from the authenticated user, whatever the stored record
                    // holds.
                    user.setUid(firebaseUser.getUid());
                    onUserReady(user);
                    return;
                }
                final UserModel newUser = new UserModel();
                newUser.setUid(firebaseUser.getUid());
                newUser.setEmail(firebaseUser.getEmail());
                // The display name is the part of the email before '@'; for example, a local part
                // "ana.b" gives "ana.b".
                newUser.setDisplayName(firebaseUser.getEmail().split("@")[0]);
                newUser.setProvider("password");
                newUser.setType(UserModel.UserType.USER.toString());
                // Locale.US keeps the digits ASCII whatever the device language, and GMT makes the
                // stored time independent of the device time zone.
                newUser.setCreatedDate(Utils.timestampToDate(Utils.getCurrentTimeStamp(), CREATED_DATE_FORMAT,
                        Locale.US, TimeZone.getTimeZone("GMT")));
                // onUserReady runs only after the write succeeds, so the user saved locally always
                // has a stored record behind it.
                ref.setValue(newUser).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        onUserReady(newUser);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        onUserFailure(e);
                    }
                });
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                onUserFailure(databaseError.toException());
            }
        });
    }

    /**
     * route re-reads the user from EveyApp rather than using the argument, so it sees whatever
     * saveUser kept.
     */
    private void onUserReady(UserModel user) {
        EveyApp.getInstance().saveUser(user);
        // The main topic subscription happens on every sign-in; push registration happens only
        // when the local setting is on.
        NotificationHelper.subscribeToMainTopic();
        if (SharedPreferencesUtil.isPushNotificationsEnabled()) {
            NotificationHelper.registerPushNotifications();
        }
        dismissProgressDialog();
        route(EveyApp.getInstance().getCurrentUser());
    }

    /**
     * Signing out here means a retry starts from a fresh authentication, while the form stays
     * open.
     */
    private void onUserFailure(Exception e) {
        Timber.e(e, "loadUser");
        FirebaseAuth.getInstance().signOut();
        dismissProgressDialog();
        emailInputLayout.setError(getString(R.string.error_loading_data));
    }

    /**
     * A deep link needs key_deeplink true and a non-empty group_id. A survey_id then chooses
     * VoteActivity, otherwise GroupPreviewActivity, and all extras are passed on. For example,
     * group_id "g1" without survey_id opens GroupPreviewActivity. Without such a link, nextScreen
     * decides.
     */
    private void route(UserModel user) {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("key_deeplink") && !TextUtils.isEmpty(extras.getString("group_id"))) {
            Intent intent = new Intent(this, TextUtils.isEmpty(extras.getString("survey_id"))
                    ? GroupPreviewActivity.class : VoteActivity.class);
            intent.putExtras(extras);
            launch(this, intent);
        } else {
            launch(this, new Intent(this, nextScreen(user)));
        }
    }

    /**
     * The first screen that completes the profile: address (GovernorateActivity, then
     * LocationsActivity), gender and birth date, interests, job; MainActivity once complete.
     */
    static Class<?> nextScreen(UserModel user) {
        // Checks follow the sign-up order, so a user missing both address and job goes to
        // GovernorateActivity first. The job is tested for null only, so an empty string counts as
        // done.
        if (TextUtils.isEmpty(user.getHomeMunicipality()) || TextUtils.isEmpty(user.getHomeDistrict())) {
            return GovernorateActivity.class;
        } else if (TextUtils.isEmpty(user.getGender()) || TextUtils.isEmpty(user.getDateOfBirth())) {
            return UserPersonalInfoStep1.class;
        } else if (user.getInterests() == null || user.getInterests().isEmpty()) {
            return UserPersonalInfoStep2.class;
        } else if (user.getJob() == null) {
            return UserPersonalInfoStep3.class;
        }
        return MainActivity.class;
    }

    /**
     * Starts the screen on a fresh task and closes the current one.
     */
    static void launch(Activity activity, Intent intent) {
        // Clearing the task means Back from the new screen leaves the app instead of returning to
        // sign-in or to a finished step.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        // The transition override must come right after startActivity to apply to this switch.
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        activity.finish();
    }
}
