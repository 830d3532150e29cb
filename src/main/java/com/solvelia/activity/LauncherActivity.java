/*
 * Entry screen that clears the first-run flag and caches the server's minimum supported version.
 * It then waits for the Branch deep link session to start before forwarding to the next screen.
 * The Branch callback calls launchNeededActivity on every outcome. It passes a bundle of deep link
 * extras only when the link's metadata names a known type together with its id, and null
 * otherwise. The next screen is the auth screen once onboarding has been seen, and the intro
 * screen before that.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.solvelia.R;
import com.solvelia.helper.SharedPreferencesUtil;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;

import java.io.Serializable;

import timber.log.Timber;

public class LauncherActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        init();
    }

    //
    // ====================== LOAD FUNCTIONS ======================
    //

    private void init() {
        // The flag is cleared on the first launch, so every later launch reads it as false.
        if (SharedPreferencesUtil.isFirstRun()) {
            SharedPreferencesUtil.setFirstRunValue(false);
        }

        // The minimum supported version is set in the database; each screen compares it on resume
        FirebaseDatabase.getInstance().getReference(getString(R.string.API_MIN_SUPPORTED_VERSION)).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A missing value yields null and leaves the previously stored version unchanged.
                Long version = dataSnapshot.getValue(Long.class);
                if (version != null) {
                    SharedPreferencesUtil.setMinSupportedVersion(version);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.w(databaseError.toException(), "minSupportedVersion - onCancelled");
            }
        });

        // Register deep link callback here
        Branch.getInstance().initSession(new Branch.BranchUniversalReferralInitListener() {
            @Override
            public void onInitFinished(BranchUniversalObject universalObject, LinkProperties linkProperties, BranchError error) {
                if (error == null && universalObject != null) {

                    Timber.i("title: %s", universalObject.getTitle());
                    Timber.i("metadata: %s ", universalObject.getMetadata());

                    boolean autoDeepLinked = Boolean.parseBoolean((String) universalObject.getMetadata().get("+is_first_session"));

                    Bundle bundle = null;

                    // deeplink_type decides which ids are copied. An unknown type, or a type
                    // without its id key, leaves bundle null, so the app starts as if no link was
                    // opened.
                    String deepLinkType = (String) universalObject.getMetadata().get("deeplink_type");
                    if(!TextUtils.isEmpty(deepLinkType)) {
                        switch (deepLinkType) {
                            case "group":
                                if(universalObject.getMetadata().containsKey("group_id")) {
                                    bundle = new Bundle();
                                    // key_deeplink marks the extras as coming from a link, and
                                    // each id keeps whatever Serializable type the metadata holds.
                                    bundle.putBoolean("key_deeplink", true);

                                    bundle.putSerializable("group_id", (Serializable) universalObject.getMetadata().get("group_id"));
                                }
                                break;
                            case "survey":
                                if(universalObject.getMetadata().containsKey("survey_id")) {
                                    bundle = new Bundle();
                                    bundle.putBoolean("key_deeplink", true);

                                    bundle.putSerializable("survey_id", (Serializable) universalObject.getMetadata().get("survey_id"));
                                    // A survey link also forwards group_id, which is put even when
                                    // that key is absent and then holds null.
                                    bundle.putSerializable("group_id", (Serializable) universalObject.getMetadata().get("group_id"));
                                }
                                break;
                        }
                    }

                    // start next activity
                    launchNeededActivity(bundle);

                } else {
                    // init error or no deep link - should be handled here
                    Bundle bundle = null;
                    // start next activity
                    launchNeededActivity(bundle);
                }
            }
        }, this.getIntent().getData(), this);
    }

    /**
     * Chooses the next screen from the onboarding flag and attaches deep link extras only when a
     * bundle was built.
     */
    private void launchNeededActivity(@Nullable Bundle bundle) {
        Intent intent = new Intent(getBaseContext(), SharedPreferencesUtil.isOnBoardingSeen() ? AuthActivity.class :
                AppIntroActivity.class);
        // CLEAR_TOP removes any copy of the target already in the task, and finish below drops
        // this launcher so back does not return to it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if(bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
        // The fade animation replaces the default transition between the launcher and the next
        // screen.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        finish();
    }

}
