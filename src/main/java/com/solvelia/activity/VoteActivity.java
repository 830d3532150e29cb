/*
 * Shows one survey for voting and lets authorised users manage it from the toolbar menu. onCreate
 * loads the survey in one of two ways: by id from the group-surveys node in Firebase, or from a
 * serialized intent extra. It then calls setupMenuOptions, setupWidgets and LoadVoteData to render
 * it. Every later handler reads or mutates the shared mSurvey field. Which menu items appear
 * depends on kiosk, admin and super-admin flags, on ownership and on the survey state. Menu
 * actions write state changes, deletions, duplicates, CSV exports and push broadcasts back through
 * Firebase. A live listener on the owner's user record feeds VoteFragment until onDestroy removes
 * it, and handleUpButton handles every exit from the screen.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.fragment.VoteFragment;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.solvelia.task.GenerateCSVFileListener;
import com.solvelia.task.GenerateSurveyCSVFile;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Handles clicks for its own buttons. It also receives the EasyPermissions callbacks, so that a
 * storage grant can resume the CSV export.
 */
public class VoteActivity extends BaseActivity
        implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    static final private int RC_STORAGE_PERMS = 100;
    /**
     * Request code for the edit screen. onActivityResult only replaces the survey when a result
     * arrives with this code.
     */
    private static final int REQUEST_CODE_EDIT = 0;

    private VoteFragment voteFragment;
    private Button resultsButton;
    private TextView textView;
    private ImageView avatarImageView;

    /**
     * The survey being displayed. It stays null until onCreate loads it and is replaced after an
     * edit. The close, hide and show actions change its state in place before their writes
     * complete.
     */
    private SurveyModel mSurvey;
    private UserModel mCurrentUser;
    /**
     * The owner's user record, filled in by the live listener that setupWidgets attaches. It stays
     * null until the first snapshot arrives. sendNotificationCloseSurvey compares each group
     * member against it.
     */
    private UserModel mSurveyOwnerUser;
    /**
     * Group used by sendVoteSurveyNotification. It comes from the group_id extra, and is
     * overwritten with the survey's own group when the survey arrives as a serialized extra.
     */
    private String groupId;
    /**
     * Kept so that setupMenuOptions can run again after the survey loads or its state changes. It
     * is null until onCreateOptionsMenu has run.
     */
    private Menu mMenu;
    /**
     * When true, leaving the screen rebuilds the parent task stack instead of simply finishing.
     */
    private boolean isComingFromDeepLink = false;
    /**
     * The reference and its listener are stored as a pair, so the listener can be detached from
     * the same node it was added to.
     */
    private DatabaseReference mSurveyOwnerReference;
    private ValueEventListener mSurveyOwnerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_vote);

        initActionBar();
        initViews();

        // The extras bundle is read without a null check, so every launching intent must carry
        // extras. The deep-link flag can come from this extra or from the intent action checked
        // just below.
        isComingFromDeepLink = getIntent().getExtras().getBoolean("key_deeplink", false);
        String surveyId = getIntent().getExtras().getString("survey_id");
        groupId = getIntent().getExtras().getString("group_id");
        // An intent with this action counts as a deep link, whatever the key_deeplink extra says.
        if(getIntent().getAction() != null && getIntent().getAction().equals("firebase.DEEPLINK_SURVEY")){
            isComingFromDeepLink = true;
        }
        // The fragment is declared in the layout, so it can be found as soon as setContentView has
        // run.
        voteFragment = (VoteFragment) getSupportFragmentManager().findFragmentById(R.id.voteFragment);
        voteFragment.registerVoteFragmentListener(new VoteFragment.VoteFragmentListener() {
            @Override
            public void handleUpButton() {
                // When the fragment asks to go up, the screen is first finished or the parent
                // stack is rebuilt. If the results button is showing at that moment, the results
                // screen is also opened with the key_new_vote flag.
                VoteActivity.this.handleUpButton();
                if (resultsButton.getVisibility() == View.VISIBLE) {
                    startActivity(new Intent(VoteActivity.this, SurveyActivity.class).putExtra("key_survey", mSurvey).putExtra("key_new_vote", true));
                }
            }
        });

        // This must be set before the loaders below, because setupWidgets and LoadVoteData both
        // read the current user's id and vote id.
        mCurrentUser = EveyApp.getInstance().getCurrentUser();

        // With a survey id, the survey is read once from the group-surveys node under groupId, so
        // such an intent must also carry group_id. Without a survey id, the serialized key_survey
        // extra is used instead.
        if(surveyId != null) {
           FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.API_GROUP_SURVEYS))
                    .child(groupId).child(surveyId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing node deserializes to null. In that case the screen backs
                            // out instead of rendering without a survey.
                            mSurvey = dataSnapshot.getValue(SurveyModel.class);
                            if (mSurvey == null) {
                                handleUpButton();
                            } else {
                                // If the menu is not inflated yet, this call returns early;
                                // onCreateOptionsMenu repeats it later. Whichever of the two runs
                                // last sets the visible items.
                                setupMenuOptions();
                                setupWidgets();
                                LoadVoteData();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.e("onCancelled: %s", databaseError.getMessage());
                            handleUpButton();
                        }
                    });
        }else{

            mSurvey = (SurveyModel) getIntent().getExtras().getSerializable("key_survey");
            if (mSurvey == null) {
                handleUpButton();
            } else {
                // The survey's own group replaces the group_id extra, so later broadcasts target
                // the group the survey belongs to.
                groupId = mSurvey.getGroupId();
                setupMenuOptions();
                setupWidgets();
                LoadVoteData();
            }
        }
    }


    /**
     * Reads, once, the vote stored under the survey id and the vote id generated for the current
     * user. If that vote exists and belongs to the current user's uid, the results-button rule is
     * applied again. The rule itself does not depend on having voted, so the read only re-runs the
     * same check.
     */
    public void LoadVoteData(){
        FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_VOTES))
                .child(mSurvey.getId())
                .child(mCurrentUser.generateUserVoteId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        VoteModel voteModel = dataSnapshot.getValue(VoteModel.class);

                        // The vote must both sit under the user's generated vote id and carry the
                        // user's uid. A vote record that lacks the uid changes nothing.
                        if(voteModel!=null && TextUtils.equals(voteModel.getUserId(), mCurrentUser.getUid())){
                            showResultsButtonIfAllowed();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e("onCancelled: %s",databaseError.getMessage());
                    }
                });

        // This runs right after the read is started, not when it returns. The button state is
        // therefore set before any vote data arrives.
        showResultsButtonIfAllowed();
    }


    /**
     * Results are hidden in kiosk mode. Outside kiosk mode they are hidden only while the results
     * are private and the survey is not closed. Example: private results on an OPEN survey hide
     * the button; the same survey once CLOSED shows it; public results show it in every state.
     */
    private void showResultsButtonIfAllowed() {

        boolean shouldHideResultsButton = EveyApp.getInstance().isKioskModeEnabled() ||
                (!mSurvey.isResultPublic() && mSurvey.getStateValue() != BaseSurveyModel.SurveyState.CLOSED);

        resultsButton.setVisibility(shouldHideResultsButton ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful return from the edit screen that carries a survey extra replaces
        // mSurvey. A cancelled edit, or one that returns nothing, keeps the current survey.
        if(requestCode == REQUEST_CODE_EDIT &&
                resultCode == Activity.RESULT_OK &&
                data != null &&
                data.getExtras().get("key_survey") != null) {

            mSurvey = (SurveyModel)data.getExtras().getSerializable("key_survey");

            if(mSurvey == null) {
                handleUpButton();
            } else {
                // setupWidgets also re-points the owner listener and re-applies the results-button
                // rule for the edited survey. LoadVoteData is not run again.
                setupMenuOptions();
                setupWidgets();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Every item is inflated first. setupMenuOptions then hides the items the current role and
        // survey state do not allow; it returns early if the survey has not loaded yet.
        getMenuInflater().inflate(R.menu.survey_menu, menu);
        mMenu = menu;
        setupMenuOptions();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding the result lets EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied and re-run methods annotated with the matching request code.
        EasyPermissions.onRequestPermissionsResult(
                requestCode, permissions, grantResults, this);
    }

    /**
     * Hook that initActionBar reads to enable the up arrow. Overriding it changes only that flag.
     */
    protected boolean shouldShowUpButton() {
        return true;
    }

    private void initActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        if (toolbar != null) {
            this.setSupportActionBar(toolbar);
            ActionBar actionBar = this.getSupportActionBar();
            if (actionBar != null) {
                // The title is blanked, so the toolbar shows no text while the survey loads; the
                // survey title goes into textView instead.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(shouldShowUpButton());
                actionBar.setDisplayShowTitleEnabled(true);
            }
            // From Lollipop on, the toolbar is made taller by the status bar height and padded at
            // the top by the same amount. Its content therefore starts below the status bar area.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.getLayoutParams().height += Utils.getStatusBarHeight(this);
                toolbar.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
            }
        }
    }

    /**
     * Nullable because it is only assigned in initViews.
     */
    @Nullable
    protected ImageView getAvatarImageView() {
        return avatarImageView;
    }

    private void initViews() {

        // In kiosk mode the share, comment and results buttons start hidden.
        // showResultsButtonIfAllowed keeps the results button hidden in that mode as well.
        boolean isKioskMode = EveyApp.getInstance().isKioskModeEnabled();

        View surveyInfosLayout = findViewById(R.id.surveyInfosLayout);
        resultsButton = findViewById(R.id.resultsButton);
        Button shareButton = findViewById(R.id.shareButton);
        Button commentButton = findViewById(R.id.commentButton);
        textView = (TextView) findViewById(R.id.textView);
        avatarImageView = findViewById(R.id.avatarImageView);



        ImageView imageView = findViewById(R.id.photoImageView);


        shareButton.setVisibility(isKioskMode ? View.GONE : View.VISIBLE);
        commentButton.setVisibility(isKioskMode ? View.GONE : View.VISIBLE);
        resultsButton.setVisibility(isKioskMode ? View.GONE : View.VISIBLE);

        // All four views share the activity's onClick, which dispatches on the view id.
        resultsButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        commentButton.setOnClickListener(this);
        surveyInfosLayout.setOnClickListener(this);


    }

    /**
     * Needs both the inflated menu and a loaded survey that has an owner id. That is why it is
     * called from onCreateOptionsMenu, after loading, after an edit and after state writes.
     */
    private void setupMenuOptions() {

        if(mMenu == null || mSurvey == null || mSurvey.getUserId() == null) { return; }

        boolean isKioskMode = EveyApp.getInstance().isKioskModeEnabled();
        // Menu rights use the super-admin flag, while the disabled-survey check in setupWidgets
        // uses the admin flag.
        boolean adminMode = EveyApp.getInstance().isSuperAdminMode();
        boolean isCurrentUserOwnerOfSurvey = TextUtils.equals(EveyApp.getInstance().getCurrentUser().getUid(), mSurvey.getUserId());

        // Show and hide exclude each other: show appears only for a PENDING survey, hide for any
        // other state. Both require a super admin or the owner, outside kiosk mode.
        mMenu.findItem(R.id.menu_action_show).setVisible(
                !isKioskMode &&
                        (adminMode || isCurrentUserOwnerOfSurvey) &&
                        mSurvey.getStateValue() == BaseSurveyModel.SurveyState.PENDING);

        mMenu.findItem(R.id.menu_action_hide).setVisible(
                !isKioskMode &&
                        (adminMode || isCurrentUserOwnerOfSurvey) &&
                        mSurvey.getStateValue() != BaseSurveyModel.SurveyState.PENDING);

        // Close is offered in every state except CLOSED, so both OPEN and PENDING surveys can be
        // closed.
        mMenu.findItem(R.id.menu_action_close).setVisible(
                !isKioskMode &&
                        (adminMode || isCurrentUserOwnerOfSurvey) &&
                        mSurvey.getStateValue() !=  BaseSurveyModel.SurveyState.CLOSED);

        // Export is for super admins only and needs visible results, meaning a closed survey or
        // public results. This matches the rule that reveals the results button.
        mMenu.findItem(R.id.menu_export_csv).setVisible(
                !isKioskMode &&
                        adminMode &&
                        (mSurvey.getStateValue() ==  BaseSurveyModel.SurveyState.CLOSED || mSurvey.isResultPublic()));

        // Editing is limited to PENDING surveys and is allowed for the owner or a super admin.
        mMenu.findItem(R.id.menu_action_edit).setVisible(
                !isKioskMode &&
                        mSurvey.getStateValue()	== BaseSurveyModel.SurveyState.PENDING &&
                        (adminMode || isCurrentUserOwnerOfSurvey));

        // Broadcast and duplicate depend only on super-admin mode outside kiosk mode, not on the
        // survey state or its owner.
        mMenu.findItem(R.id.menu_action_broadcast).setVisible(
                !isKioskMode &&
                        adminMode
        );

        // Deleting requires a super admin and a PENDING survey; ownership alone is not enough.
        mMenu.findItem(R.id.menu_action_delete).setVisible(
                !isKioskMode &&
                        adminMode &&
                        mSurvey.getStateValue() == BaseSurveyModel.SurveyState.PENDING);

        mMenu.findItem(R.id.menu_action_duplicate).setVisible(
                !isKioskMode &&
                        adminMode);

    }

    /**
     * Renders the survey and applies access rules in order. Without an owner id the screen closes.
     * A PENDING survey seen by someone who is neither the owner nor an admin gets a blocking
     * dialog, and nothing further is set up. A non-member of the survey's group is asked to join.
     * Only after these checks are the title, avatar and owner listener set.
     */
    private void setupWidgets() {

        if(mSurvey == null || TextUtils.isEmpty(mSurvey.getUserId())) {
            Timber.w("mSurvey == null || TextUtils.isEmpty(mSurvey.getOwnerId())");
            handleUpButton();
            return;
        }

        TextView surveyVotesTextView = (TextView) findViewById(R.id.votesCountTextView);
        // The total vote count from the survey model is formatted into the voted_x_times string.
        surveyVotesTextView.setText(getString(R.string.voted_x_times, mSurvey.getTotalVotes()));

        TextView surveyTitleTextView = (TextView) findViewById(R.id.surveyTitleTextView);
        surveyTitleTextView.setText(mSurvey.getTitle());

        boolean isCurrentUserOwner = TextUtils.equals(mCurrentUser.getUid(), mSurvey.getUserId());
        boolean isAdminMode = EveyApp.getInstance().isAdminMode();
        // The early return means a disabled survey never gets an owner listener or a
        // results-button update. The dialog's only button leaves the screen.
        if(mSurvey.getStateValue() == BaseSurveyModel.SurveyState.PENDING && !isCurrentUserOwner && !isAdminMode) {
            Timber.w("Disabled Survey");
            DialogUtils.showAlertDialog(this, R.string.survey_disabled_msg, R.string.ok, false, new Runnable() {
                @Override
                public void run() {
                    handleUpButton();
                }
            });
            return;
        } else {
            String surveyGroupId = mSurvey.getGroupId();
            // Membership here is read only from the current user's own group list. A null list
            // counts as not being a member.
            boolean isCurrentUserMemberOfSurveyGroup = mCurrentUser.getGroupIds() != null &&
                    mCurrentUser.getGroupIds().contains(surveyGroupId);
            // Surveys with no group, and super admins, skip the join prompt. A successful join
            // does nothing further; a refusal or failed join leaves the screen. Rendering
            // continues below while the dialog is open.
            if(!TextUtils.isEmpty(surveyGroupId) && !EveyApp.getInstance().isSuperAdminMode() && !isCurrentUserMemberOfSurveyGroup) {
                showMustJoinDialogIfNeeded(surveyGroupId, new Runnable() {
                    @Override
                    public void run() {
                        // Do nothing
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        handleUpButton();
                    }
                });
            } else {
                Timber.d("Go to group preview");
            }
        }


        textView.setText(mSurvey.getTitle());

        // The avatar always shows the app's square logo drawable, whoever the owner is. The source
        // image is disk-cached.
        Glide.with(getBaseContext())
                .load(R.drawable.ic_logo_square)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .centerCrop()
                .into(avatarImageView);


        // The owner listener of an earlier call is replaced, so one stays registered until
        // onDestroy.
        if (mSurveyOwnerListener != null) {
            mSurveyOwnerReference.removeEventListener(mSurveyOwnerListener);
        }
        // The reference is rebuilt from the survey's current owner id on each call, so after an
        // edit the listener follows that owner.
        mSurveyOwnerReference = FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.API_USERS))
                .child(mSurvey.getUserId());
        // addValueEventListener fires on every change to the owner's record, not just once.
        // VoteFragment is refreshed with the latest owner data each time.
        mSurveyOwnerListener = mSurveyOwnerReference
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Get User value
                        mSurveyOwnerUser = dataSnapshot.getValue(UserModel.class);
                        // A missing owner record leaves the fragment as it was, with no owner data
                        // passed in.
                        if (mSurveyOwnerUser == null) {
                            return;
                        }
                        voteFragment.setupWidgets(mSurvey, mSurveyOwnerUser);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e(String.format("onCancelled - databaseError: %s",databaseError.getMessage()));
                    }
                });



        // Re-applied here so that a survey replaced by an edit gets the results-button state for
        // its own visibility and state.
        showResultsButtonIfAllowed();

    }

    @Override
    protected void onDestroy() {
        // Both fields are assigned together in setupWidgets, so the reference is set whenever the
        // listener is. Removing the listener stops owner updates from reaching a destroyed screen.
        if (mSurveyOwnerListener != null) {
            mSurveyOwnerReference.removeEventListener(mSurveyOwnerListener);
        }
        super.onDestroy();
    }

    /**
     * A deep-link entry has no back stack of its own. The declared parent activity is therefore
     * started together with its parents. Otherwise finishing returns to the caller.
     */
    protected void handleUpButton() {
        if(isComingFromDeepLink) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(NavUtils.getParentActivityIntent(this))
                    .startActivities();
        } else {
            finish();
        }
    }

    /**
     * Shows either the Join Group dialog or the Group Password dialog, depending on whether the group needs a password
     * to join, unless the current user already owns or belongs to the group.
     *
     * @param groupId           The id of the group to join
     * @param onJoin            The Runnable called when the user successfully joined the group
     * @param onFailureOrCancel The Runnable called when joining failed or the user cancelled the dialog
     */
    private void showMustJoinDialogIfNeeded(@NonNull String groupId, @NonNull final Runnable onJoin, @Nullable final Runnable onFailureOrCancel) {

        // Super admins are never prompted. Otherwise the group is read once. No dialog appears if
        // the activity is already destroyed, the group is missing, or the current user owns it.
        if (EveyApp.getInstance().isSuperAdminMode()) {
            Timber.d("showMustJoinDialogIfNeeded - TextUtils.isEmpty(groupId) || EveyApp.getInstance().isSuperAdminMode()");
            return;
        }
        // Get Group value
        FirebaseDatabase.getInstance()
                .getReference(getString(R.string.API_GROUPS))
                .child(groupId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final GroupModel group = dataSnapshot.getValue(GroupModel.class);
                        final UserModel currentUser = EveyApp.getInstance().getCurrentUser();
                        if (isDestroyed() || group == null || (TextUtils.equals(group.getOwnerId(), currentUser.getUid()))) {
                            Timber.d("showMustJoinDialogIfNeeded - isDestroyed() || currentGroup == null || TextUtils.equals(currentGroup.getOwnerId(), currentUser.getUid())");
                            return;
                        }
                        // Membership counts from either side: the group appears in the user's
                        // list, or the user appears in the group's member list. A null list on
                        // either side counts as absent.
                        boolean containsGroupInUserModelGroupIds = currentUser.getGroupIds() != null && currentUser.getGroupIds().contains(group.getId());
                        boolean containsUserInGroupModelMemberIds = group.getMemberIds() != null && group.getMemberIds().contains(currentUser.getUid());
                        boolean userAlreadyMemberOfGroup = containsGroupInUserModelGroupIds || containsUserInGroupModelMemberIds;
                        if (!userAlreadyMemberOfGroup) {
                            // A non-empty password selects the password dialog; otherwise a plain
                            // join confirmation is shown. Both paths call the same join helper and
                            // share the success and failure handlers below.
                            if (!TextUtils.isEmpty(group.getPassword())) {
                                DialogUtils.requestGroupPasswordDialog(VoteActivity.this, group, new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.currentUserJoinGroup(VoteActivity.this, group, new Listeners.SuccessListener() {
                                            @Override
                                            public void onSuccess(Object... params) {
                                                successJoinGroup();
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                Timber.e(e, "Failed Join Group");
                                                failureJoinGroup();
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        failureJoinGroup();
                                    }
                                });
                            } else {
                                // The false argument is passed through to the join dialog along
                                // with the blocker message.
                                DialogUtils.requestJoinGroupDialog(VoteActivity.this, R.string.group_join_blocker_dialog_message, false, new Runnable() {
                                    @Override
                                    public void run() {
                                        Utils.currentUserJoinGroup(VoteActivity.this, group, new Listeners.SuccessListener() {
                                            @Override
                                            public void onSuccess(Object... params) {
                                                successJoinGroup();
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                Timber.e(e, "Failed Join Group");
                                                failureJoinGroup();
                                            }
                                        });
                                    }
                                }, new Runnable() {
                                    @Override
                                    public void run() {
                                        failureJoinGroup();
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // A cancelled read runs neither callback, so the caller's onJoin and
                        // onFailureOrCancel are not run in that case.
                        Timber.w(databaseError.toException(), "showMustJoinDialogIfNeeded - onCancelled");
                    }

                    // Helpers on the anonymous listener so both dialog paths report the same way:
                    // a toast, then the caller's Runnable.
                    private void successJoinGroup() {
                        Toast.makeText(VoteActivity.this, getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT).show();
                        onJoin.run();
                    }

                    private void failureJoinGroup() {
                        Toast.makeText(VoteActivity.this, getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT).show();
                        // onFailureOrCancel may be null, and then only the failure toast appears.
                        if (onFailureOrCancel != null) {
                            onFailureOrCancel.run();
                        }
                    }
                });
    }

    /**
     * Exports the survey to CSV. Below Android M, or once write-storage permission is held,
     * GenerateSurveyCSVFile starts immediately. Otherwise the permission is requested and the
     * method returns, and the annotation makes EasyPermissions call it again after the grant.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void generateCSVFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.permission_write_external_storage),
                    RC_STORAGE_PERMS,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // Have permission, do the thing!
            showProgressDialog(getString(R.string.loading));
            try {
                GenerateSurveyCSVFile asyncTask = new GenerateSurveyCSVFile(this, mSurvey, new GenerateCSVFileListener() {
                    @Override
                    public void onSuccessGeneratingCSVFile(final File csvFile) {
                        Timber.d("onSuccessGeneratingCSVFile");

                        dismissProgressDialog();

                        Toast.makeText(VoteActivity.this.getApplicationContext(), getString(R.string.success_generate_csvfile), Toast.LENGTH_SHORT).show();

                        // The order of this array fixes the click positions: 0 opens the file and
                        // 1 shares it.
                        DialogUtils.DialogMenuItem[] menuItems = {
                                new DialogUtils.DialogMenuItem(null, getString(R.string.csv_generated_action_open)),
                                new DialogUtils.DialogMenuItem(null, getString(R.string.csv_generated_action_share))
                        };
                        DialogUtils.showMenuDialog(VoteActivity.this, getString(R.string.csv_generated_action_title), menuItems, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Position 1 shares the file; any other position opens it.
                                if (position == 1) {
                                    try {
                                        // FileProvider turns the file into a content URI under the
                                        // app's provider authority. The read-grant flag lets the
                                        // receiving app read that URI.
                                        Uri csvUri = FileProvider.getUriForFile(
                                                VoteActivity.this,
                                                "com.solvelia.provider",
                                                csvFile);
                                        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        shareIntent.setType("text/csv");
                                        // The text names the app and the survey title. The subject
                                        // adds today's date, converted from the current timestamp.
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name) + "\n\n" + mSurvey.getTitle());
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.csv_generated_share_subject,
                                                Utils.convertDate(Utils.getCurrentTimeStamp()), mSurvey.getTitle()));
                                        shareIntent.putExtra(Intent.EXTRA_STREAM, csvUri);
                                        // A chooser is shown, so the user picks which app receives
                                        // the CSV attachment.
                                        startActivity(Intent.createChooser(shareIntent, getString(R.string.csv_generated_share_title)));
                                    } catch (Exception e) {
                                        Timber.e(e);
                                        Toast.makeText(VoteActivity.this.getApplicationContext(), "Problème Génération du CSV, veuillez communiquer avec notre Support Technique.", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    // Opening views the same content URI as text/plain. If no app
                                    // can handle it, the ActivityNotFoundException is caught and a
                                    // toast explains it.
                                    final Uri csvUri = FileProvider.getUriForFile(
                                            VoteActivity.this,
                                            "com.solvelia.provider",
                                            csvFile);

                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);
                                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    intent.setDataAndType(csvUri, "text/plain");
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        Timber.e(e, getString(R.string.no_open_csv_app));
                                        Toast.makeText(VoteActivity.this.getApplicationContext(), getString(R.string.no_open_csv_app), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailureGeneratingCSVFile() {
                        Timber.d("onFailureGeneratingCSVFile");

                        dismissProgressDialog();

                        Toast.makeText(VoteActivity.this.getApplicationContext(), "Failed generating CSV file for current survey", Toast.LENGTH_SHORT).show();
                    }
                });
                // The task runs in the background and reports back through the listener above. An
                // IOException from its constructor is only logged.
                asyncTask.start();
            } catch (IOException e) {
                Timber.e(e);
            }
        }
    }

    /**
     * Adds valueToAdd to the survey count stored on the survey's group. It reads the group once
     * and writes the new total through FirebaseHelper. Surveys without a group change nothing. The
     * update only runs when the stored total is above zero, for additions as well as removals.
     * Example: 5 with -1 becomes 4; 0 stays 0.
     */
    private void synchronizeSurveyGroupCount(final int valueToAdd) {
        if (TextUtils.isEmpty(mSurvey.getGroupId())) {
            return;
        }
        // Get Group value
        FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.API_GROUPS))
                .child(mSurvey.getGroupId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Fetch the Group model associated to this DataSnapshot
                        GroupModel group = dataSnapshot.getValue(GroupModel.class);
                        if (group != null && group.getTotalSurveys() > 0) {
                            group.setTotalSurveys(group.getTotalSurveys() + valueToAdd);
                            // Update the total number of survey for group
                            FirebaseHelper.updateGroupTotalSurveys(group, group.getTotalSurveys());
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, handleUpButton runs as well, so a deep-link entry still
        // rebuilds the parent stack.
        super.onBackPressed();
        handleUpButton();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow takes the same path as the back button and the fragment's up
            // request.
            case android.R.id.home:
                handleUpButton();
                return true;
            case R.id.menu_action_broadcast:
                sendVoteSurveyNotification();
                return true;
            case R.id.menu_action_close:
                // Closing sets the local state before the write. On success it refreshes the menu
                // and the results button and notifies members; on failure the local copy is set
                // back to OPEN.
                DialogUtils.showAlertDialog(this, R.string.survey_close_dialog_title, R.string.survey_close_dialog_message, R.string.proceed_action, R.string.cancel, true, new Runnable() {
                    @Override
                    public void run() {
                        mSurvey.setState(BaseSurveyModel.SurveyState.CLOSED.toString());
                        FirebaseHelper
                                .setSurveyState(mSurvey, BaseSurveyModel.SurveyState.CLOSED.toString())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        setupMenuOptions();
                                        showResultsButtonIfAllowed();
                                        sendNotificationCloseSurvey();
                                    }
                                }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                mSurvey.setState(BaseSurveyModel.SurveyState.OPEN.toString());
                            }
                        });
                    }
                }, null);
                return true;
            case R.id.menu_action_delete:
                DialogUtils.showAlertDialog(this, R.string.survey_delete_dialog_title, R.string.survey_delete_dialog_message, R.string.proceed_action, R.string.cancel, true, new Runnable() {
                    @Override
                    public void run() {
                        // Deleting removes the group-surveys entry first. Only if that succeeds
                        // are the survey's votes and comments removed (without completion
                        // listeners), the group count decremented and the screen finished. An
                        // error stops after logging.
                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child(getString(R.string.API_GROUP_SURVEYS))
                                .child(mSurvey.getGroupId())
                                .child(mSurvey.getId())
                                .removeValue(new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError != null) {
                                            Timber.e(databaseError.toException(), "menu_action_delete");
                                            return;
                                        }
                                        FirebaseDatabase.getInstance()
                                                .getReference()
                                                .child(getString(R.string.API_VOTES))
                                                .child(mSurvey.getId())
                                                .removeValue(null);

                                        FirebaseDatabase.getInstance()
                                                .getReference()
                                                .child(getString(R.string.API_COMMENTS))
                                                .child(mSurvey.getId())
                                                .removeValue(null);

                                        // synchronizeSurveyGroupCount leaves a group total of zero
                                        // or less unchanged, so this decrement never goes below
                                        // zero.
                                        synchronizeSurveyGroupCount(-1);

                                        finish();
                                    }
                                });

                    }
                }, null);
                return true;
            case R.id.menu_action_edit:
                // The edit screen receives the survey under KEY_SURVEY. onActivityResult reads the
                // returned survey under key_survey.
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_SURVEY", mSurvey);
                Intent intent = new Intent(this, SurveyEditActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_EDIT);
                // This case uses break instead of return, so the item also reaches the superclass
                // handler.
                break;
            case R.id.menu_action_hide:
                DialogUtils.showAlertDialog(this, R.string.survey_hide_dialog_title, R.string.survey_hide_dialog_message, R.string.proceed_action, R.string.cancel, true, new Runnable() {
                    @Override
                    public void run() {
                        // Hiding sets PENDING locally before the write. A failed write sets the
                        // local copy to OPEN.
                        mSurvey.setState(BaseSurveyModel.SurveyState.PENDING.toString());
                        FirebaseHelper
                                .setSurveyState(mSurvey, BaseSurveyModel.SurveyState.PENDING.toString())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        setupMenuOptions();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        mSurvey.setState(BaseSurveyModel.SurveyState.OPEN.toString());
                                    }
                                });
                    }
                }, null);
                return true;
            case R.id.menu_action_show:
                DialogUtils.showAlertDialog(this, R.string.survey_show_dialog_title, R.string.survey_show_dialog_message, R.string.proceed_action, R.string.cancel, true, new Runnable() {
                    @Override
                    public void run() {

                        // Showing sets OPEN locally before the write. A failed write restores
                        // PENDING on the local copy.
                        mSurvey.setState(BaseSurveyModel.SurveyState.OPEN.toString());
                        FirebaseHelper
                                .setSurveyState(mSurvey, BaseSurveyModel.SurveyState.OPEN.toString())
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        setupMenuOptions();
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        mSurvey.setState(BaseSurveyModel.SurveyState.PENDING.toString());
                                    }
                                });
                    }
                }, null);
                return true;
            case R.id.menu_export_csv:
                generateCSVFile();
                return true;

            case R.id.menu_action_duplicate:

                 // Duplicating reads all groups once, lists their names newest first, and copies
                 // the survey into the group the user picks.
                 FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS)).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // The name array is sized from the snapshot's child count before any child
                        // is skipped.
                        String[] groupNames = new String[(int) dataSnapshot.getChildrenCount()];

                        final List<GroupModel> groups = new ArrayList<>();
                        for (DataSnapshot childSnapshot : dataSnapshot.getChildren()) {
                            // Children that do not exist, deserialize to null or throw
                            // DatabaseException are logged and left out of the list.
                            if (childSnapshot.exists()) {
                                try{
                                    GroupModel group = childSnapshot.getValue(GroupModel.class);
                                    if (group == null) {
                                        Timber.e("Corrupted data while loading group %s is null", childSnapshot.getKey());
                                        continue;
                                    }
                                    Timber.d("group.toString(): %s", group.toString());
                                    groups.add(group);
                                } catch(DatabaseException e) {
                                    Timber.e("Corrupted data while loading group: %s", e.getMessage());
                                }
                             } else {
                                Timber.e("Corrupted data while loading group %s doesnt exist", childSnapshot.getKey());
                            }
                        }
                        Collections.sort(groups, new Comparator<GroupModel>() {
                            @Override
                            public int compare(GroupModel g1, GroupModel g2) {
                                // Sorts by timestamp, newest first. Example: 200 sorts before 100.
                                // The comparator never returns 0; equal timestamps give -1.
                                return (g1.getTimeStamp() < g2.getTimeStamp()) ? 1 : -1;
                            }
                        });

                        int i=0;
                        for(GroupModel group: groups) {
                            // Names are filled in the same sorted order as groups, so a dialog
                            // index maps directly to a group.
                            groupNames[i] = group.getName();
                            i++;
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder( VoteActivity.this);
                        builder.setTitle("Choisir Groupe de destination:");
                        builder.setItems(groupNames, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A copy, so the duplicate's new id, group and counts stay off this screen's survey.
                                SurveyModel cSurvey = new Gson().fromJson(new Gson().toJson(mSurvey), SurveyModel.class);
                                // which indexes groups directly, relying on the matching order of
                                // groupNames.
                                GroupModel cGroup  = groups.get(which);
                                showDuplicateSurveyDialog(cSurvey, cGroup);
                            }
                        });
                        builder.create().show();
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e("onCancelled: %s",databaseError.getMessage());
                    }
                });




                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Broadcasts to group members who have not voted yet. The group is read from groupId. For each
     * member id, the vote node under the survey id and that member id is read. When no vote
     * exists, the member's user record is loaded and a survey broadcast is sent to that member.
     */
    public void sendVoteSurveyNotification() {
        FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.API_GROUPS))
                .child(groupId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        final GroupModel group = dataSnapshot.getValue(GroupModel.class);
                        // A missing group, or one with no members, sends nothing.
                        if(group == null || group.getMemberIds() == null || group.getMemberIds().size() == 0){
                            return;
                        }

                        for (final String memberId : group.getMemberIds()) {
                            FirebaseDatabase.getInstance()
                                    .getReference()
                                    .child(getString(R.string.API_VOTES))
                                    .child(mSurvey.getId())
                                    .child(memberId)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            // Only a missing vote triggers a broadcast; a member
                                            // with any vote stored is skipped.
                                            VoteModel voteModel = dataSnapshot.getValue(VoteModel.class);
                                            if(voteModel==null){
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(getString(R.string.API_USERS))
                                                        .child(memberId)
                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                UserModel member = dataSnapshot.getValue(UserModel.class);
                                                                NotificationHelper.sendSurveyBroadcast(member, mSurvey, group);
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {

                                                            }
                                                        });
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Timber.e("onCancelled: %s",databaseError.getMessage());
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }



    @Override
    public void onClick(View v) {
        // Dispatches on the id of each view registered in initViews. Each navigation passes the
        // current survey as key_survey.
        switch (v.getId()) {
            case R.id.commentButton:
                Bundle bundleComment = new Bundle();
                bundleComment.putSerializable("key_survey", mSurvey);
                Intent commentIntent = new Intent(this, CommentSurveyActivity.class);
                commentIntent.putExtras(bundleComment);
                startActivity(commentIntent);
                break;
            case R.id.surveyInfosLayout:
                // The preview opens only when the survey has a non-empty image; otherwise the tap
                // does nothing.
                if(mSurvey.getImage() != null && !mSurvey.getImage().isEmpty()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_survey", mSurvey);
                    Intent intentPreview = new Intent(this, SurveyPreviewActivity.class);
                    intentPreview.putExtras(bundle);
                    startActivity(intentPreview);
                }
                break;
            case R.id.shareButton:
                Utils.shareSurvey(this, mSurvey);
                break;
            case R.id.resultsButton:
                // The results screen gets the survey without the key_new_vote flag that the
                // fragment's up request adds.
                Bundle bundleResults = new Bundle();
                bundleResults.putSerializable("key_survey", mSurvey);
                Intent resultsIntent = new Intent(this, SurveyActivity.class);
                resultsIntent.putExtras(bundleResults);
                startActivity(resultsIntent);
                break;
        }
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        Timber.i("onPermissionsGranted");
        // Runs the export again once storage permission is granted.
        generateCSVFile();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial is only logged, so the export does not start.
        Timber.i("onPermissionsDenied");
    }

    /**
     * Asks for confirmation, then turns the copied survey into a new PENDING survey in the chosen
     * group. The id is the current timestamp, an underscore, and the current user's display name
     * with every character outside letters, digits and underscore removed. Example: timestamp 1000
     * and display name "Team X-1" give "1000_TeamX1".
     */
    private void showDuplicateSurveyDialog(SurveyModel survey, GroupModel group) {

        DialogUtils.showAlertDialog(VoteActivity.this, R.string.confirm_duplicate_survey_title, R.string.confirm_duplicate_survey_content, R.string.action_confirm, R.string.action_cancel, true, new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.duplicating_survey));

                long currentTimestamp = Utils.getCurrentTimeStamp();
                survey.setTimeStamp(currentTimestamp);
                survey.setId(currentTimestamp + "_" + mCurrentUser.getDisplayName().replaceAll("[^a-zA-Z_0-9]", ""));

                // The copy moves to the chosen group, and its views, votes and comments are reset
                // to zero so it starts empty.
                survey.setGroupId(group.getId());

                survey.setTotalViews(0);
                survey.setTotalVotes(0);
                survey.setTotalComments(0);
                survey.setState(BaseSurveyModel.SurveyState.PENDING.toString());

                // Listeners are registered with the activity, so the Tasks API drops them when the
                // activity stops.
                FirebaseHelper.setSurvey(survey)
                        .addOnSuccessListener(VoteActivity.this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("Duplicate Survey - onSuccess");
                                // Only after the survey is written is the destination group's
                                // count incremented, from the group object already loaded, and the
                                // screen left.
                                group.setTotalSurveys(group.getTotalSurveys() + 1);
                                FirebaseHelper.updateGroupTotalSurveys(group, group.getTotalSurveys());
                                dismissProgressDialog();
                                handleUpButton();
                            }
                        })
                        .addOnFailureListener(VoteActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.e(e, "Duplicate Survey - onFailure");
                                dismissProgressDialog();
                                Toast.makeText(VoteActivity.this, getString(R.string.failed_duplicating_survey), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        }, null);
    }

    /**
     * Tells the members of the survey's group that it closed. The group is read once, then each
     * member's user record. A push is sent to each member's token, with the current user as
     * sender, unless that member equals the loaded owner record.
     */
    public void sendNotificationCloseSurvey() {
        FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.API_GROUPS))
                .child(mSurvey.getGroupId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A missing group sends nothing.
                        GroupModel group= dataSnapshot.getValue(GroupModel.class);
                        if (group == null) {
                            return;
                        }

                        for (final String memberId : group.getMemberIds()) {
                            FirebaseDatabase.getInstance()
                                    .getReference()
                                    .child(getString(R.string.API_USERS))
                                    .child(memberId)
                                    .addListenerForSingleValueEvent(new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            UserModel user = dataSnapshot.getValue(UserModel.class);
                                            // Members equal to mSurveyOwnerUser receive no push;
                                            // every other loaded member is sent the close notice.
                                            if(!user.equals(mSurveyOwnerUser)) {
                                                NotificationHelper.sendCloseSurveyPush(mCurrentUser, mSurvey, user.getPushToken());
                                            }
                                        }
                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            Timber.e("onCancelled: %s",databaseError.getMessage());
                                        }
                                    });
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Timber.e("onCancelled: %s",databaseError.getMessage());
                    }
                });
    }

}
