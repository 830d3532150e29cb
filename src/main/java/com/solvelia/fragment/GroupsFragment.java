/*
 * Shows the groups stored under the groups node of Firebase Realtime Database in a staggered grid,
 * and lets the user open, join or edit a group. The fragment is itself the child listener. Each
 * added, changed, moved or removed event decodes a GroupModel, filters it by visibility and by the
 * user's area (unless super admin mode is on), edits the adapter's list in place, re-sorts it and
 * notifies the adapter. loadItems runs on view creation and on every resume, and onDestroy
 * detaches the listener. Row clicks go through a check on password, ownership, membership, kiosk
 * mode and admin mode that leads to a preview screen, a password dialog or a join.
 */
package com.solvelia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.BaseActivity;
import com.solvelia.activity.EditGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.adapter.GroupsAdapter;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.GroupListViewHolder;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * The fragment is the ChildEventListener, so loadItems and onDestroy register and remove it by
 * this same instance.
 */
public class GroupsFragment extends Fragment implements GroupListViewHolder.GroupViewClickListener, ChildEventListener {

    /**
     * Holds the app's super admin mode as read in onCreateView; the event callbacks ask the app
     * directly instead.
     */
    private boolean isSuperAdminMode;

    // UI references.
    private GroupsAdapter groupsAdapter;

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Made once per fragment instance, before any view exists, so a recreated view reuses the
        // same adapter and list that the callbacks edit.
        groupsAdapter = new GroupsAdapter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        // The column count comes from a resource integer, so it can differ by device
        // configuration.
        int spanCount = getResources().getInteger(R.integer.grid_span_count);
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL));
        recyclerView.setAdapter(groupsAdapter);

        this.isSuperAdminMode = EveyApp.getInstance().isSuperAdminMode();
        // onResume calls loadItems again right after this, so on first display it runs twice in a
        // row.
        loadItems();
        return view;
    }

    /**
     * Calls the adapter's cleanup, then attaches this fragment to the groups query ordered by
     * name. Each attach makes Firebase replay onChildAdded for every existing child, which fills
     * the list again.
     */
    private void loadItems() {
        // Cleanup old listeners
        if (groupsAdapter != null) {
            groupsAdapter.cleanup();
        }

        // Start listening
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
        DatabaseReference groupsRef = reference.child(getString(R.string.API_GROUPS));
        Query keyedGroups = groupsRef.orderByChild("name");
        keyedGroups.keepSynced(true);
        // Removing before adding leaves one registration after repeated calls such as onCreateView
        // followed by onResume, so events are not delivered twice.
        keyedGroups.removeEventListener(this);
        keyedGroups.addChildEventListener(this);
    }

    @Override
    public void onDestroy() {
        // Builds the same path and ordering as loadItems, so the removal targets the query the
        // listener was added to.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS)).orderByChild("name").removeEventListener(this);
        if (groupsAdapter != null) groupsAdapter.cleanup();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    /**
     * Sorts the adapter's backing list in place with the arguments swapped, giving the reverse of
     * GroupModel's compareTo order. Callers must notify the adapter afterwards.
     */
    private void sortGroups() {
        if (groupsAdapter == null) return;
        Collections.sort(groupsAdapter.getItems(), new Comparator<GroupModel>() {
            @Override
            public int compare(GroupModel g1, GroupModel g2) {
                return g2.compareTo(g1);
            }
        });
    }

    /**
     * Joins through Utils and shows a toast for either outcome using the activity captured at call
     * time. On success it also posts a refresh event on RxBus and reads the owner's user record
     * once to send a join push.
     */
    private void joinGroup(final GroupModel group, final Listeners.SuccessListener successListener) {
        final BaseActivity activity = (BaseActivity) getActivity();
        Utils.currentUserJoinGroup(activity, group, new Listeners.SuccessListener() {
            @Override
            public void onSuccess(Object... params) {
                Toast.makeText(activity, activity.getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT).show();
                // The caller's listener runs only while the fragment is still attached, because
                // callers use it to start a preview activity.
                if (GroupsFragment.this.isAdded() && successListener != null) {
                    successListener.onSuccess();
                }

                // Refresh groups
                RxBus.getInstance().send("KEY_REFRESH_LIST");

                // Send push notification to group creator
                FirebaseDatabase.getInstance()
                        .getReference(activity.getString(R.string.API_USERS))
                        .child(group.getOwnerId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                try {
                                    // getValue throws DatabaseException when the record doesn't
                                    // map to UserModel, so a bad owner record is only logged.
                                    UserModel user = dataSnapshot.getValue(UserModel.class);
                                    if (user != null && !TextUtils.isEmpty(user.getUid())) {
                                        NotificationHelper.sendGroupJoinPush(group, user);
                                    }
                                } catch (DatabaseException ex) {
                                    Timber.e(ex);
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Timber.w(databaseError.toException());
                            }
                        });
            }

            @Override
            public void onFailure(Exception ex) {
                Timber.e(ex, "Failed Join Group");
                Toast.makeText(activity, activity.getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT).show();
                if (GroupsFragment.this.isAdded() && successListener != null) {
                    successListener.onFailure(ex);
                }
            }
        });
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
        // Callbacks can arrive after the fragment has detached. Events are dropped then, because
        // getString in checkCommunityGroup needs an attached fragment.
        if (!isAdded()) return;
        try {
            GroupModel newGroup = dataSnapshot.getValue(GroupModel.class);
            // Records without an id are skipped, so every listed group has an id for the id match
            // in onChildChanged.
            if (newGroup == null || TextUtils.isEmpty(newGroup.getId())) {
                return;
            }

            // Hidden groups are listed only in super admin mode.
            if (!newGroup.isVisible() && !EveyApp.getInstance().isSuperAdminMode())
                return;

            // Example: group municipality M with the district set to the all text, user home
            // municipality M. checkCommunityGroup returns true and the group is added.
            if (groupsAdapter != null &&
                (EveyApp.getInstance().isSuperAdminMode() ||
                 checkCommunityGroup(newGroup))) {
                // All or match any party
                groupsAdapter.addItem(newGroup);
                // Every add re-sorts the whole list and refreshes all rows, so order holds after
                // each event.
                sortGroups();
                groupsAdapter.notifyDataSetChanged();
            }
        } catch (DatabaseException ex) {
            Timber.e(ex.getMessage());
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
        if (!isAdded()) return;
        try {
            GroupModel newGroup = dataSnapshot.getValue(GroupModel.class);
            if (newGroup == null || TextUtils.isEmpty(newGroup.getId())) {
                return;
            }

            if (groupsAdapter != null) {
                List<GroupModel> groups = groupsAdapter.getItems();
                // This branch runs when the group is already listed (by GroupModel.equals) or is
                // now hidden. A hidden group that isn't listed finds no id match in the loop, so
                // nothing changes.
                if (groups.contains(newGroup) || !newGroup.isVisible()) {
                    // group already added, replace old values
                    GroupModel group;
                    for (int i = 0; i < groups.size(); i++) {
                        group = groups.get(i);
                        final String groupId = newGroup.getId();
                        // Rows are matched by id, so an entry is replaced even if other fields
                        // changed.
                        if (groupId.equals(group.getId())) {
                            if (!newGroup.isVisible()) {
                                // Removes by equals on the new value rather than by index i.
                                groups.remove(newGroup);
                            } else {
                                groups.set(i, newGroup);
                            }

                            sortGroups();
                            groupsAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else if (EveyApp.getInstance().isSuperAdminMode() || checkCommunityGroup(newGroup)) {
                    // groups doesn't contain this group and it is in the user's area... add it
                    groups.add(newGroup);
                    sortGroups();
                    groupsAdapter.notifyDataSetChanged();
                }
            }
        } catch (DatabaseException ex) {
            Timber.e(ex.getMessage());
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        if (!isAdded()) return;
        try {
            GroupModel newGroup = dataSnapshot.getValue(GroupModel.class);
            if (newGroup == null || TextUtils.isEmpty(newGroup.getId())) {
                return;
            }

            if (groupsAdapter != null) {
                List<GroupModel> groups = groupsAdapter.getItems();
                GroupModel group;
                for (int i = 0; i < groups.size(); i++) {
                    group = groups.get(i);
                    // Matches with GroupModel.equals and stops at the first hit. Removing one row
                    // keeps the rest sorted, so only that row is notified.
                    if (newGroup.equals(group)) {
                        groups.remove(i);
                        groupsAdapter.notifyItemRemoved(i);
                        break;
                    }
                }
            }
        } catch (DatabaseException ex) {
            Timber.e(ex.getMessage());
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
        // A move is handled as a change; the list is re-sorted locally, so the server-side
        // position is ignored.
        onChildChanged(dataSnapshot, previousChildKey);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Runs when Firebase cancels the listener; it only logs, and the list keeps its last
        // contents.
        Timber.e(databaseError.toException());
    }

    private void showGroupPreview(GroupModel group) {
        // Also reached from asynchronous join callbacks, so it checks that the fragment is
        // attached and has an activity before starting anything.
        if (!isAdded()) return;
        Activity activity = getActivity();
        if (activity == null) return;
        Intent i = new Intent();
        i.setClass(activity, GroupPreviewActivity.class);
        i.putExtra("group_id", group.getId());
        i.putExtra("group_name", group.getName());
        i.putExtra("owner_id", group.getOwnerId());
        i.putExtra("group_is_archived", group.isArchived());
        startActivity(i);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onGroupItemClicked(final GroupModel group) {
        UserModel currentUser = EveyApp.getInstance().getCurrentUser();

        // In kiosk mode a password group always asks for the password, even for its owner or a
        // member.
        boolean isKioskMode = EveyApp.getInstance().isKioskModeEnabled();

        // Public means visible and without password; a hidden group without password counts as
        // private here.
        boolean isPublicGroup = group.isVisible() && !group.hasPassword();
        boolean isAdminOrSAdminMode = EveyApp.getInstance().isAdminMode();
        boolean currentUserIsGroupOwner = TextUtils.equals(currentUser.getUid(), group.getOwnerId());
        boolean currentUserGroupMember = currentUser.getGroupIds() != null &&
                currentUser.getGroupIds().contains(group.getId());
        boolean currentUserJoined = (group.getMemberIds() != null &&
                group.getMemberIds().contains(currentUser.getUid()));
        // Either side of the link counts: the user's group id list or the group's member list.
        boolean isMember = currentUserJoined || currentUserGroupMember;

        // Example: password group, user is a member, kiosk off gives a preview; the same user in
        // kiosk mode gets the password dialog.
        if (group.hasPassword()) {
            // Password protected group: kiosk mode always asks for the password
            if (!isKioskMode && (isMember || isAdminOrSAdminMode || currentUserIsGroupOwner)) {
                showGroupPreview(group);
            } else {
                showGroupPasswordDialog(group);
            }
        } else if (currentUserIsGroupOwner || isPublicGroup || isMember) {
            showGroupPreview(group);
        } else {
            // Private group && not group owner and not a member
            if (isAdminOrSAdminMode) {
                joinGroup(group, new Listeners.SuccessListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        showGroupPreview(group);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        Timber.e(e);
                    }
                });
            }
        }
    }

    /**
     * When the dialog runs its runnable, the user joins the group and then sees its preview. The
     * empty failure branch relies on joinGroup's toast.
     */
    private void showGroupPasswordDialog(final GroupModel group) {
        Activity activity = getActivity();
        DialogUtils.requestGroupPasswordDialog(activity, group, new Runnable() {
            @Override
            public void run() {
                GroupsFragment.this.joinGroup(group, new Listeners.SuccessListener() {
                    @Override
                    public void onSuccess(Object... params) {
                        showGroupPreview(group);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // already show message to user
                    }
                });
            }
        }, null);
    }

    @Override
    public void onGroupJoinClicked(final GroupModel group) {
        if (!isAdded()) return;

        final BaseActivity activity = (BaseActivity) getActivity();

        // A null or empty password leads to a plain confirm dialog, otherwise to the password
        // dialog. Both join with a null listener, so the user gets the toast and the list refresh
        // but no preview.
        if (TextUtils.isEmpty(group.getPassword())) {
            DialogUtils.requestJoinGroupDialog(activity, R.string.group_join_dialog_message, true, new Runnable() {
                @Override
                public void run() {
                    GroupsFragment.this.joinGroup(group, null);
                }
            }, null);
        } else {
            DialogUtils.requestGroupPasswordDialog(getActivity(), group, new Runnable() {
                @Override
                public void run() {
                    GroupsFragment.this.joinGroup(group, null);
                }
            }, null);
        }
    }

    @Override
    public void onGroupEditClicked(GroupModel group) {
        if (!isAdded()) return;
        Activity activity = getActivity();
        if (activity == null) return;
        Bundle params = new Bundle();
        // The whole group goes to EditGroupActivity as a Serializable extra under the key
        // EXTRA_GROUP.
        params.putSerializable("EXTRA_GROUP", group);

        Intent intent = new Intent(activity, EditGroupActivity.class);
        intent.putExtras(params);
        startActivity(intent);
        activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void onGroupViewClicked(GroupModel group) {
        // Clicking the view opens the same path as clicking the row.
        onGroupItemClicked(group);
    }

    /**
     * Checks if the group's municipality is "All", or matches the current user's
     * home or office municipality with a district that is "All" or matches as well
     *
     * @param group new added group
     * @return true -- if groups is in area
     */
    public boolean checkCommunityGroup(GroupModel group) {
        UserModel currentUser = EveyApp.getInstance().getCurrentUser();

        // Groups data
        String groupMunic = group.getMunicipality();
        String groupDist = group.getDistrict();

        // Users data
        String hMunic = currentUser.getHomeMunicipality();
        String hDistrict = currentUser.getHomeDistrict();

        String oMunic = currentUser.getOfficeMunicipality();
        String oDistrict = currentUser.getOfficeDistrict();

        // The all text is a string resource, so comparisons use the value for the current locale,
        // and getString needs an attached fragment.
        String allText = getString(R.string.all_text);

        // TextUtils.equals treats two nulls as equal, so a group with null municipality and
        // district matches a user whose home values are also null. Example: group M/D, user home
        // M/X and office M/D; the home clause fails on district and the office clause passes.
        return TextUtils.equals(groupMunic, allText) ||    // == All (allText) OR
                (TextUtils.equals(groupMunic, hMunic) &&   // Municipality == group  AND
                        (TextUtils.equals(groupDist, allText) || TextUtils.equals(groupDist, hDistrict))) || // District == group or All (allText)
                (TextUtils.equals(groupMunic, oMunic) &&   // Municipality == group  AND
                        (TextUtils.equals(groupDist, allText) || TextUtils.equals(groupDist, oDistrict)));  // District == group or All (allText)
    }
}
