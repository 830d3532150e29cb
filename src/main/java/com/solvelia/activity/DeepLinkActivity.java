/*
 * Routes an incoming app link to a screen, checking two sources independently: the Google App
 * Invite result fetched in onCreate and the Branch session started in onStart. Each source reads
 * survey or group identifiers from its link and packs them into a Bundle with key_deeplink set. It
 * then starts VoteActivity, GroupPreviewActivity, MainActivity or AuthActivity, depending on the
 * link type and on whether the cached current user has a non-empty uid. Every launch clears the
 * task and finishes this activity. The user is read once in onCreate and shared by both callbacks.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.UserModel;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.appinvite.AppInviteReferral;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.Serializable;

import timber.log.Timber;

public class DeepLinkActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Snapshot of the signed-in user taken in onCreate; a null user or an empty uid counts as
     * signed out in every routing check below.
     */
    private UserModel currentUser;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Timber.e("onCreate");

        // Read before either callback is registered, so both see the same value; a sign-in that
        // happens later elsewhere is not seen here.
        currentUser = EveyApp.getInstance().getCurrentUser();

        // Fetch deep link from Invite SDK
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(AppInvite.API)
                .build();

        // The true flag asks the Invite API to launch the deep link itself, as well as returning
        // it to this callback.
        AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, true)
                .setResultCallback(
                        new ResultCallback<AppInviteInvitationResult>() {
                            @Override
                            public void onResult(@NonNull AppInviteInvitationResult result) {
                                // A signed-out user with an invitation goes to AuthActivity with
                                // no extras, so the invitation's survey is not passed on. Without
                                // an invitation, the link is left to Branch.
                                if (result.getStatus().isSuccess() && (currentUser == null || TextUtils.isEmpty(currentUser.getUid()))) {
                                    launchAuthActivity(null);
                                } else {
                                    if (result.getStatus().isSuccess()) {
                                        String deeplink = AppInviteReferral.getDeepLink(result.getInvitationIntent());
                                        Timber.d("Deeplink: %s", deeplink);

                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("key_deeplink", true);
                                        // The survey id is the last path segment and the group id
                                        // is a query parameter, so a link with path /survey/42 and
                                        // query group_id=7 yields survey_id "42" and group_id "7";
                                        // a link with no group_id parameter stores null.
                                        bundle.putSerializable("survey_id", Uri.parse(deeplink).getLastPathSegment());
                                        bundle.putString("group_id", Uri.parse(deeplink).getQueryParameter("group_id"));

                                        Intent intent = new Intent(DeepLinkActivity.this, VoteActivity.class);
                                        intent.putExtras(bundle);
                                        // NEW_TASK with CLEAR_TASK makes the target the root of a
                                        // fresh task, so Back does not return to this routing
                                        // screen.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        finish();
                                    } else {
                                        // With no invitation nothing is launched here, and the
                                        // Branch callback alone decides where to go.
                                        Timber.d("getInvitation: no deep link found.");
                                    }
                                }
                            }
                        });

    }

    @Override
    protected void onStart() {
        super.onStart();


        // Branch init
        Branch.getInstance().initSession(new Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(BranchUniversalObject branchUniversalObject, LinkProperties linkProperties, BranchError error) {
                // On an error or a null object the callback does nothing, and this activity stays
                // open.
                if (error == null && branchUniversalObject != null) {

                    Timber.i("title: %s", branchUniversalObject.getTitle());

                    Timber.i("metadata: %s ", branchUniversalObject.getMetadata());

                    // The metadata value is cast to String, so a link must store deeplink_type as
                    // text.
                    String deepLinkType = (String) branchUniversalObject.getMetadata().get("deeplink_type");

                    // A link without a type only chooses between sign-in and the main screen.
                    if (TextUtils.isEmpty(deepLinkType)) {
                        if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                            launchAuthActivity(null);
                        } else {
                            launchMainActivity();
                        }
                    } else {
                        switch (deepLinkType) {
                            case "survey":
                                // Both ids must be present; a survey link missing either one falls
                                // back to the main screen instead of VoteActivity.
                                if (branchUniversalObject.getMetadata().containsKey("survey_id")
                                        && branchUniversalObject.getMetadata().containsKey("group_id")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("key_deeplink", true);
                                    bundle.putSerializable("survey_id", (Serializable) branchUniversalObject.getMetadata().get("survey_id"));
                                    bundle.putSerializable("group_id", (Serializable) branchUniversalObject.getMetadata().get("group_id"));

                                    if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                                        // Signed-out users get AuthActivity with this same bundle,
                                        // unlike the invite path, which passes no extras.
                                        launchAuthActivity(bundle);
                                    } else {
                                        Intent intent = new Intent(DeepLinkActivity.this, VoteActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        finish();
                                    }
                                } else {
                                    launchMainActivity();
                                }
                                break;
                            case "group":
                                // A group link needs only group_id; without it the user lands on
                                // the main screen.
                                if (branchUniversalObject.getMetadata().containsKey("group_id")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("key_deeplink", true);
                                    bundle.putSerializable("group_id", (Serializable) branchUniversalObject.getMetadata().get("group_id"));

                                    if (currentUser == null || TextUtils.isEmpty(currentUser.getUid())) {
                                        launchAuthActivity(bundle);
                                    } else {
                                        Intent intent = new Intent(DeepLinkActivity.this, GroupPreviewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                        finish();
                                    }
                                } else {
                                    launchMainActivity();
                                }
                                break;
                            // Unknown types also go to the main screen, with no sign-in check, so
                            // even a signed-out user is sent there.
                            default:
                                launchMainActivity();
                                break;
                        }
                    }
                }
            }
        }, getIntent().getData(), this);
    }

    /**
     * Shared fallback that opens MainActivity in a cleared task with a fade and finishes this
     * activity.
     */
    private void launchMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        finish();
    }

    /**
     * Opens sign-in in a cleared task; extras are copied only when non-null, so the invite path
     * arrives with no extras at all.
     */
    private void launchAuthActivity(Bundle extras) {
        Intent intent = new Intent(this, AuthActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if (extras != null)
            intent.putExtras(extras);

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        finish();
    }

    /**
     * Receives connection failures for the auto-managed client built in onCreate; it takes no
     * action, so after a failure only the Branch callback can route the link.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }
}
