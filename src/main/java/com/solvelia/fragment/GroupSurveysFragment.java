/*
 * Shows the surveys of a single group, archived or not, as a list that swaps to a message when
 * empty or when loading fails. The factory stores the group id and archived flag in the arguments,
 * and onCreate reads them back. setupWidgets attaches a value listener to the inherited query. On
 * each update, that listener writes the current item count to the group's record, toggles the list
 * against the message, and reports to an optional GroupSurveysListener; onDestroyView detaches it.
 * When hosted by GroupPreviewActivity, survey, share and user clicks first check the current
 * user's link to the group and, if there is none, run the base action only after a successful
 * join.
 */
package com.solvelia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class GroupSurveysFragment extends SurveysFragment {

    /**
     * The type id, the group id under "group_id" and the archived flag go into the arguments;
     * onCreate reads the last two back with the same keys, so both places must change together.
     */
    public static GroupSurveysFragment newInstance(String groupId, boolean isArchived) {
        GroupSurveysFragment fragment = new GroupSurveysFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TYPE_ID, Type.GROUP.getId());
        args.putString("group_id", groupId);
        args.putBoolean(KEY_GROUP_IS_ARCHIVED, isArchived);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mGroupId and mGroupIsArchived keep whatever values the base class
        // gives them.
        if (getArguments() != null) {
            mGroupId = getArguments().getString("group_id");
            mGroupIsArchived = getArguments().getBoolean(KEY_GROUP_IS_ARCHIVED, false);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_surveys, container, false);
        setupWidgets(view);
        return view;
    }

    /**
     * The query and the listener returned by addValueEventListener are kept so that onDestroyView
     * removes exactly the listener registered here.
     */
    private Query surveysQuery;
    private ValueEventListener surveysListener;

    @Override
    protected void setupWidgets(View view) {
        super.setupWidgets(view);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        final TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        // getQuery is inherited; when it returns null no listener is attached, surveysQuery stays
        // null and neither view's visibility is changed here.
        Query query = getQuery();

        if (query != null) {
            surveysQuery = query;
            surveysListener = query.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Callbacks can arrive after the fragment is detached, when getString and view
                    // updates would fail, so they return early.
                    if (!isAdded()) {
                        return;
                    }
                    // The count is the base class's item count, not a count of the snapshot's
                    // children; the archived flag selects which node receives the total, which is
                    // why setGroupArchived must keep it current.
                    FirebaseHelper.updateGroupTotalSurveys(mGroupId, mGroupIsArchived, getItemCount());
                    if (getItemCount() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        messageTextView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        messageTextView.setVisibility(View.VISIBLE);
                        messageTextView.setText(getString(R.string.group_no_surveys));
                    }

                    if (listener != null) {
                        listener.onDoneLoadingGroupSurveys(mGroupId,getItemCount());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (!isAdded()) {
                        return;
                    }
                    // On cancel, items already loaded stay visible; only an empty list gets the
                    // error text instead of the "no surveys" text.
                    if (getItemCount() > 0) {
                        recyclerView.setVisibility(View.VISIBLE);
                        messageTextView.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.GONE);
                        messageTextView.setVisibility(View.VISIBLE);
                        messageTextView.setText(getString(R.string.error_loading_data));
                    }

                    if (listener != null) {
                        listener.onFailedLoadingGroupSurveys(mGroupId);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        // surveysQuery is null when getQuery returned null, so there is nothing to remove.
        if (surveysQuery != null) {
            surveysQuery.removeEventListener(surveysListener);
        }
        super.onDestroyView();
    }

    /**
     * Holds at most one listener: registering replaces the previous one, unregistering clears it,
     * and each callback site checks for null first.
     */
    private GroupSurveysListener listener;

    /**
     * The group page moved the group to or from the archive, so the survey count is written to the
     * node the group now lives in.
     */
    public void setGroupArchived(boolean archived) {
        mGroupIsArchived = archived;
        // Writing the flag into the arguments as well lets a recreated fragment read the new state
        // in onCreate.
        getArguments().putBoolean(KEY_GROUP_IS_ARCHIVED, archived);
    }

    public void registerGroupSurveysListener(GroupSurveysListener listener) {
        this.listener = listener;
    }

    public void unregisterGroupSurveysListener() {
        this.listener = null;
    }


    /**
     * Returns true when no group is known, when the activity's group has a different id from this
     * fragment's, when the user owns it, or when either the group's member ids or the user's group
     * ids link the two. Example: uid "u1", owner "u2", memberIds ["u3"], user groupIds null gives
     * false, which sends the click through the join dialog.
     */
    private boolean canInteractWithSurvey(UserModel user, GroupModel group) {
        if (group == null || !TextUtils.equals(group.getId(),mGroupId)) {
            Timber.d("canInteractWithSurvey - group == null || !TextUtils.equals(group.getId(), mGroupId)");
            return true;
        } else if (TextUtils.equals(user.getUid(), group.getOwnerId())) {
            Timber.d("canInteractWithSurvey - TextUtils.equals(user.getUid(), group.getOwnerId())");
            return true;
        } else if ((group.getMemberIds() != null && group.getMemberIds().contains(user.getUid()))
                || (user.getGroupIds() != null && user.getGroupIds().contains(group.getId()))) {
            Timber.d("canInteractWithSurvey - group.getMemberIds().contains(user.getUid()) || user.getGroupIds().contains(group.getId())");
            return true;
        }
        return false;
    }

    /**
     * The dialog is always shown; callers decide whether it is needed. Confirming joins the
     * current user, while declining or a failed join runs failureRunnable when one is given.
     */
    private void showMustJoinDialogIfNeeded(final @NonNull GroupPreviewActivity activity, final @NonNull GroupModel group
            , final @NonNull Runnable successRunnable, final @Nullable Runnable failureRunnable) {
        DialogUtils.requestJoinGroupDialog(activity, R.string.group_join_blocker_dialog_message, false, new Runnable() {
            @Override
            public void run() {
                Utils.currentUserJoinGroup(activity, group, new Listeners.SuccessListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        // On success, the toast, the activity's join action and successRunnable
                        // are all skipped once the fragment is no longer added.
                        if (isAdded()) {
                            Toast.makeText(activity, getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT).show();
                            activity.joinGroupSuccessAction();
                            successRunnable.run();
                        }
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Timber.e(e, "Failed Join Group");
                        // The failure toast takes its text from the activity, so it still works
                        // after the fragment is detached.
                        Toast.makeText(activity, activity.getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT).show();
                        if (failureRunnable != null) {
                            failureRunnable.run();
                        }
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (failureRunnable != null) {
                    failureRunnable.run();
                }
            }
        });
    }

    @Override
    public void onSurveyClicked(final @NonNull SurveyModel survey) {
        if (!isAdded()) {
            return;
        }
        // Outside GroupPreviewActivity there is no group to check against, so the base behaviour
        // runs directly.
        if (getActivity() instanceof GroupPreviewActivity) {
            GroupPreviewActivity activity = (GroupPreviewActivity)getActivity();
            UserModel user = EveyApp.getInstance().getCurrentUser();
            GroupModel group = activity.getGroup();
            if (canInteractWithSurvey(user,group)) {
                super.onSurveyClicked(survey);
            } else {
                showMustJoinDialogIfNeeded(activity,group,new Runnable() {
                    @Override
                    public void run() {
                        // The qualified super call runs the base handler from inside the Runnable;
                        // calling onSurveyClicked plainly would re-enter this override and check
                        // membership again.
                        GroupSurveysFragment.super.onSurveyClicked(survey);
                    }
                }, null);
            }
        } else {
            super.onSurveyClicked(survey);
        }
    }

    @Override
    public void onShareClicked(final @NonNull SurveyModel survey) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() instanceof GroupPreviewActivity) {
            GroupPreviewActivity activity = (GroupPreviewActivity)getActivity();
            UserModel user = EveyApp.getInstance().getCurrentUser();
            GroupModel group = activity.getGroup();
            if (canInteractWithSurvey(user,group)) {
                super.onShareClicked(survey);
            } else {
                // Sharing follows the same gate as opening a survey: the base share action runs
                // only after a successful join.
                showMustJoinDialogIfNeeded(activity,group,new Runnable() {
                    @Override
                    public void run() {
                        GroupSurveysFragment.super.onShareClicked(survey);
                    }
                }, null);
            }
        } else {
            super.onShareClicked(survey);
        }

    }

    @Override
    public void onUserClicked(final @NonNull UserModel user) {
        if (!isAdded()) {
            return;
        }
        if (getActivity() instanceof GroupPreviewActivity) {
            GroupPreviewActivity activity = (GroupPreviewActivity)getActivity();
            UserModel currentUser = EveyApp.getInstance().getCurrentUser();
            GroupModel group = activity.getGroup();
            // The check uses the signed-in user, not the clicked user, so viewing any profile in a
            // group's list requires membership.
            if (canInteractWithSurvey(currentUser,group)) {
                super.onUserClicked(user);
            } else {
                showMustJoinDialogIfNeeded(activity,group,new Runnable() {
                    @Override
                    public void run() {
                        GroupSurveysFragment.super.onUserClicked(user);
                    }
                }, null);
            }
        } else {
            super.onUserClicked(user);
        }
    }

    /**
     * Group clicks are ignored in this list.
     */
    @Override
    public void onGroupClicked(@NonNull GroupModel group) {
        //not implemented
    }

    /**
     * done reports the group id and item count after every data change; failed reports the group
     * id when the survey query is cancelled.
     */
    public interface GroupSurveysListener {
        void onDoneLoadingGroupSurveys(String groupID, int itemCount);
        void onFailedLoadingGroupSurveys(String groupID);
    }

}
