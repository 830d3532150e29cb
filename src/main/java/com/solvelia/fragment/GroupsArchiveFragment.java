/*
 * Lists every group under the archive node of the Realtime Database in a staggered grid, sorted
 * locally after each change. The fragment is itself the ChildEventListener. loadItems empties the
 * adapter and re-registers on the name-ordered query, both when the view is created and on each
 * resume, and onDestroy detaches. Child callbacks add, replace or remove GroupModel entries in the
 * adapter's backing list. Clicks either open the group preview, join directly in admin mode, or
 * ask for a password or confirmation. joinGroup performs the join, broadcasts a list refresh and
 * sends a push to the group owner.
 */
package com.solvelia.fragment;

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
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

public class GroupsArchiveFragment extends Fragment implements GroupListViewHolder.GroupViewClickListener, ChildEventListener {
    /**
     * Created in onCreate and shared by the grid, every child callback and sortGroups; the
     * callbacks still check it for null.
     */
    private GroupsAdapter mListAdapter;

    public static GroupsArchiveFragment newInstance() {
        return new GroupsArchiveFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListAdapter = new GroupsAdapter(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        //recyclerView
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.grid_span_count),
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mListAdapter);
        // onResume calls loadItems as well, so on first display it runs twice; because each call
        // empties the adapter first, the children Firebase replays on re-registration are not
        // duplicated.
        loadItems();
        return view;
    }

    private void loadItems() {
        if (mListAdapter != null) {
            mListAdapter.cleanup();
        }
        Query query = FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS_ARCHIVE)).orderByChild("name");
        // keepSynced keeps the local cache of this node updated even while no listener is
        // attached.
        query.keepSynced(true);
        // Removing before adding keeps this fragment registered once; re-adding makes Firebase
        // deliver every existing child again through onChildAdded.
        query.removeEventListener(this);
        query.addChildEventListener(this);
    }


    @Override
    public void onDestroy() {
        // No reference to the query is kept, so one with the same path and ordering as in
        // loadItems is rebuilt to remove the listener.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS_ARCHIVE)).orderByChild("name").removeEventListener(this);
        if (mListAdapter != null) {
            mListAdapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadItems();
    }

    /**
     * Sorts the adapter's backing list in place in the reverse of GroupModel's compareTo order;
     * callers must notify the adapter afterwards.
     */
    private void sortGroups() {
        if (mListAdapter == null) {
            return;
        }
        Collections.sort(mListAdapter.getItems(), new Comparator<GroupModel>() {
            @Override
            public int compare(GroupModel group1, GroupModel group2) {
                return group2.compareTo(group1);
            }
        });
    }

    private void joinGroup(final GroupModel group, final Listeners.SuccessListener successListener) {
        // The hosting activity must be a BaseActivity; the captured reference lets the toasts show
        // even after the fragment detaches.
        final BaseActivity activity = (BaseActivity)getActivity();
        Utils.currentUserJoinGroup(activity,group,new Listeners.SuccessListener() {
            @Override
            public void onSuccess(Object... params) {
                Toast.makeText(activity, activity.getString(R.string.group_join_msg_success), Toast.LENGTH_SHORT).show();
                if (!isAdded()) {
                    return;
                }
                // The caller's listener, the refresh broadcast and the owner lookup only happen
                // while the fragment is still added.
                if (successListener != null) {
                    successListener.onSuccess();
                }
                RxBus.getInstance().send("KEY_REFRESH_LIST");
                // A single read of the owner's user record feeds the join push; a missing record
                // or empty uid skips it, and a cancelled read is ignored.
                FirebaseDatabase.getInstance().getReference(getString(R.string.API_USERS)).child(group.getOwnerId()).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        UserModel ownerUser = dataSnapshot.getValue(UserModel.class);
                        if (ownerUser != null && !TextUtils.isEmpty(ownerUser.getUid())) {
                            NotificationHelper.sendGroupJoinPush(group,ownerUser);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        //do nothing
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                Timber.e(e, "Failed Join Group");
                Toast.makeText(activity, activity.getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT).show();
                if (!isAdded()) {
                    return;
                }
                if (successListener != null) {
                    successListener.onFailure(e);
                }
            }
        });
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            GroupModel groupModel = dataSnapshot.getValue(GroupModel.class);
            if (groupModel != null && !TextUtils.isEmpty(groupModel.getId())) {
                // Hidden groups are added only in super-admin mode.
                if (groupModel.isVisible() || EveyApp.getInstance().isSuperAdminMode()) {
                    if (mListAdapter != null) {
                        mListAdapter.addItem(groupModel);
                        // Every add re-sorts the whole list and redraws it, so order does not
                        // depend on previousChildName.
                        sortGroups();
                        mListAdapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (DatabaseException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            GroupModel groupModel = dataSnapshot.getValue(GroupModel.class);
            if (groupModel != null && !TextUtils.isEmpty(groupModel.getId())) {
                if (mListAdapter != null) {
                    List<GroupModel> groups = mListAdapter.getItems();
                    for (int i = 0; i < groups.size(); i++) {
                        // Matching uses GroupModel.equals and replaces only the first match, then
                        // re-sorts because the change may move it. A changed group that was never
                        // added, such as a hidden one, is ignored, and a replaced one is kept
                        // regardless of its visible flag.
                        if (groupModel.equals(groups.get(i))) {
                            groups.set(i, groupModel);
                            sortGroups();
                            mListAdapter.notifyDataSetChanged();
                            break; //break for loop
                        }
                    }
                }
            }
        } catch (DatabaseException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        try {
            GroupModel groupModel = dataSnapshot.getValue(GroupModel.class);
            if (groupModel != null && !TextUtils.isEmpty(groupModel.getId())) {
                if (mListAdapter != null) {
                    List<GroupModel> groups = mListAdapter.getItems();
                    for (int i = 0; i < groups.size(); i++) {
                        if (groupModel.equals(groups.get(i))) {
                            groups.remove(i);
                            // Removal leaves the remaining order intact, so no re-sort is needed
                            // and a single-item notification suffices.
                            mListAdapter.notifyItemRemoved(i);
                            break; //break for loop
                        }
                    }
                }
            }
        } catch (DatabaseException e) {
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // Position changes reported by the server are handled as changes, since display order
        // comes from the local sort.
        onChildChanged(dataSnapshot,previousChildName);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // A cancelled listener is only logged; the list keeps whatever it already holds.
        Timber.e(databaseError.toException());
    }


    ////////////////////////////////////////////// GroupViewClickListener //////////////////////////////////////////////////////
    private void showGroupPreview(GroupModel group) {
        if (isAdded()) {
            // Passes the group's id, name, owner id and archived flag as extras.
            Intent intent = new Intent();
            intent.setClass(getContext(), GroupPreviewActivity.class);
            intent.putExtra("group_id", group.getId());
            intent.putExtra("group_name", group.getName());
            intent.putExtra("owner_id", group.getOwnerId());
            intent.putExtra("group_is_archived", group.isArchived());
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onGroupItemClicked(final GroupModel group) {
        UserModel me = EveyApp.getInstance().getCurrentUser();
        // The preview opens for the owner, for a group with no password that is visible, or when
        // either membership list links user and group. Example: not owner, no password but hidden,
        // no membership falls through to the admin check or the password dialog.
        if (TextUtils.equals(me.getUid(),group.getOwnerId())
                || (!group.hasPassword() && group.isVisible())
                || (me.getGroupIds() != null && me.getGroupIds().contains(group.getId()))
                || (group.getMemberIds() != null && group.getMemberIds().contains(me.getUid()))) {
            Timber.d("onGroupItemClicked :showGroupPreview");
            showGroupPreview(group);
        } else if (EveyApp.getInstance().isAdminMode()) {
            Timber.d("onGroupItemClicked :joinGroup because user is admin");
            joinGroup(group, new Listeners.SuccessListener() {
                @Override
                public void onSuccess(Object... params) {
                    showGroupPreview(group);
                }

                @Override
                public void onFailure(Exception e) {
                    //do nothing
                }
            });
        } else {
            Timber.d("onGroupItemClicked :requestGroupPasswordDialog");
            // Otherwise the password dialog runs; a confirmed password leads to a join and then to
            // the preview.
            DialogUtils.requestGroupPasswordDialog(getActivity(), group, new Runnable() {
                @Override
                public void run() {
                    joinGroup(group, new Listeners.SuccessListener() {
                        @Override
                        public void onSuccess(Object... params) {
                            showGroupPreview(group);
                        }

                        @Override
                        public void onFailure(Exception e) {
                            //do nothing
                        }
                    });
                }
            }, null);
        }
    }

    @Override
    public void onGroupJoinClicked(final GroupModel group) {
        if (isAdded()) {
            final BaseActivity activity = (BaseActivity) getActivity();
            // A null or empty password gets a plain confirmation dialog, any other gets the
            // password dialog; both join with no follow-up listener, so the preview does not open
            // afterwards.
            if (TextUtils.isEmpty(group.getPassword())) {
                DialogUtils.requestJoinGroupDialog(activity, R.string.group_join_dialog_message, true, new Runnable() {
                    @Override
                    public void run() {
                        joinGroup(group,null);
                    }
                }, null);
            } else {
                DialogUtils.requestGroupPasswordDialog(getActivity(), group, new Runnable() {
                    @Override
                    public void run() {
                        joinGroup(group,null);
                    }
                }, null);
            }
        }
    }

    @Override
    public void onGroupEditClicked(GroupModel group) {
        if (isAdded()) {
            Bundle b = new Bundle();
            // The whole group is passed serialized under "EXTRA_GROUP".
            b.putSerializable("EXTRA_GROUP", group);
            Intent intent = new Intent(getContext(), EditGroupActivity.class);
            intent.putExtras(b);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
    }

    @Override
    public void onGroupViewClicked(GroupModel group) {
        // The view button is handled exactly like a tap on the item.
        onGroupItemClicked(group);
    }
}
