/*
 * Lets the user browse and filter every group stored under the groups node of the Firebase
 * Realtime Database, then open or join one. onCreate starts two reads on the same name-ordered
 * query. A one-shot value read only moves the screen from the spinner to the list or an error
 * message. A child listener fills and updates allGroups and the adapter. allGroups stays the full,
 * unfiltered copy, and the search box rebuilds the adapter's items from it on every keystroke. A
 * row click either opens the preview screen at once or runs the password and join flow first,
 * which opens the preview on success.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.GroupsAdapter;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Enums;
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
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GroupSearchActivity extends BaseActivity implements GroupListViewHolder.GroupViewClickListener {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView messageTextView;

    private GroupsAdapter groupsAdapter;
    /**
     * Full list of groups received from the child listener, in arrival order. The adapter may hold
     * only a filtered subset, so each search filters from here, not from the adapter.
     */
    private List<GroupModel> allGroups = new ArrayList<>();
    /**
     * Kept so onDestroy can detach the live child listener.
     */
    private ChildEventListener groupsListener;

    private Enums.ListLoadState listLoadState = Enums.ListLoadState.IDLE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_search);

        setupActionBar();

        recyclerView = findViewById(R.id.recyclerView);
        messageTextView = findViewById(R.id.messageTextView);
        progressBar = findViewById(R.id.progressBar);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        groupsAdapter = new GroupsAdapter(this);
        recyclerView.setAdapter(groupsAdapter);

        DatabaseReference groupsReference = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_GROUPS));
        // keepSynced keeps a local copy of the groups node up to date, so later reads of it can be
        // served from the device cache.
        groupsReference.keepSynced(true);
        // Ordering by name makes the initial onChildAdded calls arrive in name order, and groups
        // are appended in that order to both lists.
        Query query = groupsReference.orderByChild("name");
        // The spinner stays until the one-shot read below finishes, whichever way it ends.
        showLoading();

        // This read carries no groups into the list, because the child listener below does that;
        // it only switches the view once the server answers.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                Timber.d("loading groups - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
                listLoadState = Enums.ListLoadState.IDLE;
                showDataList();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "loading groups - onCancelled");
                listLoadState = Enums.ListLoadState.IDLE;
                // After a failed read, a list that already received some groups is still shown
                // instead of the error message.
                if(allGroups.isEmpty()) {
                    showMessage(getString(R.string.error_loading_data));
                } else {
                    showDataList();
                }
            }
        });

        // The returned listener is stored for removal in onDestroy; until then it keeps firing for
        // adds, changes, moves and removals.
        groupsListener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                GroupModel group = dataSnapshot.getValue(GroupModel.class);
                // Each added child is appended to both the full list and the adapter, whatever the
                // current search text.
                allGroups.add(group);
                groupsAdapter.addItem(group);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                GroupModel group = dataSnapshot.getValue(GroupModel.class);

                if(group == null) {
                    return;
                }

                // Finds the first entry equal to the new value under GroupModel.equals and
                // replaces it in allGroups. It also replaces it in the adapter's current, possibly
                // filtered, items if present there. No match means no change and no redraw.
                for(int index = 0;index < allGroups.size();index++) {
                    GroupModel oldGroup = allGroups.get(index);
                    if(group.equals(oldGroup)) {
                        allGroups.set(index, group);
                        int position = groupsAdapter.getItems().indexOf(group);
                        if(position >= 0) groupsAdapter.getItems().set(position, group);
                        groupsAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

                GroupModel group = dataSnapshot.getValue(GroupModel.class);
                if(group == null) {
                    return;
                }

                // Removes only the first equal entry from both lists; the adapter is redrawn even
                // when nothing matched.
                for(int index = 0;index < allGroups.size();index++) {
                    GroupModel oldGroup = allGroups.get(index);
                    if(group.equals(oldGroup)) {
                        allGroups.remove(index);
                        groupsAdapter.getItems().remove(oldGroup);
                        break;
                    }
                }
                groupsAdapter.notifyDataSetChanged();
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, @Nullable String s) {
                // A move under the name ordering is treated as a change, so the entry keeps its
                // old position in both lists.
                onChildChanged(dataSnapshot, s);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                // Only logged; the list keeps whatever groups it already has.
                Timber.e(databaseError.toException(), "Error loading groups");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removed from the groups node, the listener also leaves the query ordered by name.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS)).removeEventListener(groupsListener);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_groups_search, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        if (searchView != null) {
            searchView.setSubmitButtonEnabled(false);
            searchView.setFocusable(true);
            searchView.requestFocusFromTouch();
            // Expanding the field and requesting focus while the menu is built lets the user type
            // straight away.
            searchView.setIconified(false);

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true consumes the submit, since filtering already happens as the
                    // text changes.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Every change rebuilds the adapter from allGroups after cleanup, so deleting
                    // characters widens the result again.
                    groupsAdapter.cleanup();

                    for (final GroupModel group : allGroups) {
                        if(group != null && !TextUtils.isEmpty(group.getName())) {
                            // Case-insensitive substring match on trimmed text. For example, " bo
                            // " becomes "BO" and matches "Book Club" ("BOOK CLUB"). Empty text
                            // matches every group with a non-empty name, while null or nameless
                            // groups are never shown while searching.
                            if(group.getName().toUpperCase().trim().contains(newText.toUpperCase().trim())) {
                                groupsAdapter.addItem(group);
                            }
                        }
                    }
                    return true;
                }
            });
        }

        return true;
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // An empty title leaves the toolbar to the search view, and the up arrow is shown
                // without the home icon.
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * showLoading, showDataList and showMessage each leave exactly one of spinner, list and
     * message visible, and the first two also clear the message text.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        messageTextView.setText("");
    }

    private void showDataList() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.GONE);
        messageTextView.setText("");
    }

    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
    }

    private void showGroupPreview(GroupModel group) {
        // Dialog and network callbacks can arrive after the activity is destroyed, and starting a
        // new screen is then skipped.
        if(isDestroyed()) return;

        Intent intent = new Intent(this, GroupPreviewActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("owner_id", group.getOwnerId());
        intent.putExtra("group_is_archived", group.isArchived());
        startActivity(intent);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // This screen is closed, so going back from the preview does not return to the search.
        finish();
    }

    /**
     * Joins the current user to the group, then notifies the optional caller listener with the
     * result. On success it also broadcasts a list refresh and pushes a notification to the
     * group's owner.
     */
    private void joinGroup(final GroupModel group, final Listeners.SuccessListener successListener) {
        Utils.currentUserJoinGroup(this, group, new Listeners.SuccessListener() {
            @Override
            public void onSuccess(Object... args) {

                // The toast comes before the destroyed check, so the user sees the outcome even if
                // the screen has gone.
                Toast.makeText(GroupSearchActivity.this,
                        getString(R.string.group_join_msg_success),
                        Toast.LENGTH_SHORT).show();

                if(isDestroyed()) return;

                if(successListener != null) successListener.onSuccess();
                // Subscribers on RxBus listening for this key can reload their own group lists.
                RxBus.getInstance().send("KEY_REFRESH_LIST");

                // The owner's user record is read once only to send the join push. A missing
                // record, or one without a uid, sends nothing.
                FirebaseDatabase.getInstance()
                        .getReference(getString(R.string.API_USERS))
                        .child(group.getOwnerId())
                        .addListenerForSingleValueEvent(
                                new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                UserModel ownerUser = dataSnapshot.getValue(UserModel.class);
                                if(ownerUser == null || TextUtils.isEmpty(ownerUser.getUid()))
                                    return;
                                NotificationHelper.sendGroupJoinPush(group, ownerUser);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                            }
                        });
            }

            @Override
            public void onFailure(Exception e) {
                Timber.e(e, "Failed Join Group");

                Toast.makeText(GroupSearchActivity.this,
                        getString(R.string.group_join_msg_failure),
                        Toast.LENGTH_SHORT).show();
                // As on success, the caller is not notified once the activity is destroyed.
                if(isDestroyed()) return;

                if(successListener != null) successListener.onFailure(e);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow just closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onGroupItemClicked(final GroupModel group) {
        // The current user must be set here, because getUid is called on it without a null check.
        UserModel userModel = EveyApp.getInstance().getCurrentUser();
        // Any one of these is enough for direct access: the user owns the group, lists its id
        // among their group ids, or appears in its member ids.
        if(TextUtils.equals(userModel.getUid(), group.getOwnerId()) ||
                (userModel.getGroupIds() != null && userModel.getGroupIds().contains(group.getId())) ||
                    (group.getMemberIds() != null && group.getMemberIds().contains(userModel.getUid()))) {

            showGroupPreview(group);

        } else if(TextUtils.isEmpty(group.getPassword())) {
            // A group without a password is previewed without joining.
            showGroupPreview(group);
        } else {
            // Protected group: once the password dialog runs this Runnable, the user is joined,
            // and the preview opens only on success; a failed join keeps the user here.
            DialogUtils.requestGroupPasswordDialog(this, group, new Runnable() {
                @Override
                public void run() {
                    joinGroup(group, new Listeners.SuccessListener() {
                        @Override
                        public void onSuccess(Object... args) {
                            showGroupPreview(group);
                        }

                        @Override
                        public void onFailure(Exception e) {
                        }
                    });
                }
            }, null);
        }
    }

    @Override
    public void onGroupJoinClicked(final GroupModel group) {

        if(isDestroyed()) return;

        // Both paths ask before joining, with a plain confirmation for open groups or the password
        // for protected ones. Neither path opens the preview afterwards.
        if(TextUtils.isEmpty(group.getPassword())) {
            DialogUtils.requestJoinGroupDialog(this, R.string.group_join_dialog_message,
                    true, new Runnable() {
                @Override
                public void run() {
                    joinGroup(group, null);
                }
            }, null);
        } else {
            DialogUtils.requestGroupPasswordDialog(this, group, new Runnable() {
                @Override
                public void run() {
                    joinGroup(group, null);
                }
            }, null);
        }
    }

    @Override
    public void onGroupViewClicked(GroupModel group) {
        // A tap on the group view behaves exactly like a tap on the row.
        onGroupItemClicked(group);
    }

    @Override
    public void onGroupEditClicked(GroupModel group) {
    }
}
