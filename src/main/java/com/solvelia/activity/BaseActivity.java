/*
 * Base for the screens that extend it. It keeps one ProgressDialog per activity, created on first
 * use and reused afterwards. On every resume it compares the installed version code with the
 * stored minimum and shows the end-of-life dialog when below it. It also offers sign-out and a
 * task-clearing return to AuthActivity. Permission results reach EasyPermissions here only for
 * screens that do not forward them themselves.
 */
package com.solvelia.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.fragment.EndOfLifeDialogFragment;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.SharedPreferencesUtil;

import pub.devrel.easypermissions.EasyPermissions;
import timber.log.Timber;

/**
 * Base of every screen: one reusable progress dialog, sign-out, the forced-upgrade check and
 * permission results for screens that do not forward them to EasyPermissions themselves.
 */
public class BaseActivity extends AppCompatActivity {
    private static final String TAG_END_OF_LIFE = "end_of_life";

    private ProgressDialog progressDialog;

    @Override
    protected void onResume() {
        super.onResume();
        showEndOfLifeIfNeeded();
    }

    @Override
    protected void onDestroy() {
        // A showing dialog is dismissed before the activity is torn down, so it is not left
        // attached to a dead window.
        dismissProgressDialog();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Screens implementing PermissionCallbacks forward the result themselves.
        if (!(this instanceof EasyPermissions.PermissionCallbacks)) {
            try {
                // A RuntimeException from the library is logged instead of ending the app inside
                // the permission callback.
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
            } catch (RuntimeException e) {
                Timber.w(e, "onRequestPermissionsResult");
            }
        }
    }

    public void showProgressDialog() {
        showProgressDialog(getString(R.string.loading));
    }

    public void showProgressDialog(String message) {
        // Showing a dialog on a finishing or destroyed activity would fail to attach to its
        // window, so the call is ignored.
        if (isFinishing() || isDestroyed()) return;
        // The dialog is built once; later calls only change the message, and a call made while it
        // is showing just updates the text.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // dismiss throws IllegalArgumentException when the dialog's window is no longer
            // attached; this is logged and ignored.
            try {
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                Timber.w(e, "dismissProgressDialog");
            }
        }
    }

    /**
     * Signs out: this device's push token leaves the user record, then Firebase and the saved user
     * are cleared.
     */
    public void revokeAccess() {
        // Push unregistering runs before signOut and clearUser. A failure there is logged, and
        // sign-out still goes ahead.
        if (EveyApp.getInstance().getCurrentUser() != null) {
            try {
                NotificationHelper.unregisterPushNotifications();
            } catch (Exception e) {
                Timber.e(e, "unregisterPushNotifications");
            }
        }
        FirebaseAuth.getInstance().signOut();
        EveyApp.getInstance().clearUser();
    }

    public void backToAuthActivity() {
        Intent intent = new Intent(this, AuthActivity.class);
        // These are the same task-clearing flags as AuthActivity.launch, but without the fade
        // transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void showEndOfLifeIfNeeded() {
        try {
            int version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            FragmentManager fm = getSupportFragmentManager();
            // The tag lookup stops a second dialog being stacked on each resume. For example,
            // version code 41 with a stored minimum of 42 shows it once.
            if (version < SharedPreferencesUtil.getMinSupportedVersion() && fm.findFragmentByTag(TAG_END_OF_LIFE) == null) {
                EndOfLifeDialogFragment.newInstance().show(fm, TAG_END_OF_LIFE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Timber.e(e, "showEndOfLifeIfNeeded");
        }
    }
}
