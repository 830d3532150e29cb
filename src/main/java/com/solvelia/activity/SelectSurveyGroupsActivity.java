/*
 * Lets the user pick a group to link a survey to, and returns the choice as JSON. onCreate reads
 * any groups already chosen from the intent extra, then subscribes to the groups node ordered by
 * name. Each database update rebuilds the visible list and re-marks rows that are in the
 * selection. Row taps go through onGroupCheckChanged, which keeps the selection and the contextual
 * action bar in step. The validate action returns the selection, the up button cancels, and the
 * public option returns OK with no extra.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.GroupsToLinkAdapter;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.GroupToLinkViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SelectSurveyGroupsActivity extends BaseActivity implements GroupToLinkViewHolder.GroupToLinkCheckChangeListener {

    private RecyclerView recyclerView;
    private TextView messageTextView;
    private ProgressBar progressBar;

    /**
     * The adapter is built with this same list instance, so it is cleared and refilled in place
     * and never reassigned.
     */
    private List<GroupModel> groups = new ArrayList<>();
    /**
     * Filled from the intent extra and by onGroupCheckChanged. Emptied by removeSelection whenever
     * the action mode ends.
     */
    private List<GroupModel> selectedGroups = new ArrayList<>();
    private GroupsToLinkAdapter groupsToLinkAdapter;
    /**
     * Handle returned by addValueEventListener, kept so onDestroy can detach it.
     */
    private ValueEventListener groupsListener;
    private Gson gson = new Gson();

    /**
     * the contextual action bar
     */
    private ActionMode actionMode = null;

    /**
     * The contextual action bar callback
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        // Inflates the context menu that holds the validate action. Returning true lets the action
        // mode start.
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Timber.d("onCreateActionMode");
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Timber.d("onPrepareActionMode");
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Timber.d("onActionItemClicked");
            switch (item.getItemId()) {
                case R.id.menu_action_validate:
                    // The JSON string is built before mode.finish() runs removeSelection, so
                    // clearing selectedGroups afterwards does not change the returned result.
                    Intent intent = new Intent();
                    // Uses the same key that onCreate reads, so a caller can pass this result back
                    // in to preselect the groups.
                    intent.putExtra("key_selected_groups", gson.toJson(selectedGroups));
                    // Action picked, so close the CAB
                    mode.finish();
                    setResult(RESULT_OK, intent);
                    finish();
                    return true;
                default:
                    return false;
            }
        }

        // Runs however the mode ends: by validate, by the user dismissing it, or by
        // updateContextualActionBar. In every case the selection is cleared.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Timber.d("onDestroyActionMode");
            // remove selection
            removeSelection();
            // Only the tracked mode is dropped. updateContextualActionBar already sets the field
            // to null itself after finishing a mode.
            if (mode == actionMode) {
                actionMode = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_survey_groups);

        setupActionBar();

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        groupsToLinkAdapter = new GroupsToLinkAdapter(groups, this);
        recyclerView.setAdapter(groupsToLinkAdapter);

        // Restores an earlier selection. Rows are not marked yet because groups is still empty;
        // the first onDataChange marks them.
        if (getIntent().hasExtra("key_selected_groups")) {
            Type collectionType = new TypeToken<List<GroupModel>>() {
            }.getType();
            List<GroupModel> preSelectedGroups = gson.fromJson(getIntent().getStringExtra("key_selected_groups"), collectionType);
            if (preSelectedGroups != null) {
                for (int i = 0; i < preSelectedGroups.size(); i++) {
                    GroupModel group = preSelectedGroups.get(i);
                    selectedGroups.add(group);
                }
                // Starts the action mode right away when the restored list is non-empty, before
                // any data has loaded.
                updateContextualActionBar();
            }
        }

        Query groupReference = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_GROUPS)).orderByChild("name");
        // Keeps a local copy of this query in sync, so updates can be served from the cache.
        groupReference.keepSynced(true);
        showLoading();
        // The listener fires once with the initial data and again on every later change. Each call
        // rebuilds the list from scratch.
        groupsListener = groupReference.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Iterable<DataSnapshot> dataSnapshots = snapshot.getChildren();
                UserModel currentUser = EveyApp.getInstance().getCurrentUser();
                // Cleared before refilling, so groups removed from the database also disappear
                // from the screen.
                groups.clear();
                for (DataSnapshot dataSnapshot : dataSnapshots) {
                    GroupModel group = dataSnapshot.getValue(GroupModel.class);
                    if (group == null) {
                        continue;
                    }
                    // A group whose publishing is disabled is kept only for its owner. For
                    // example, a member of a group with allowPublish false is skipped here.
                    if (!group.isAllowPublish() &&
                            !TextUtils.equals(currentUser.getUid(), group.getOwnerId())) {
                        // not owner and not allowed to publish
                        continue;
                    }
                    // Groups the user neither owns nor appears in as a member are dropped, even
                    // when publishing is allowed.
                    if (TextUtils.equals(currentUser.getUid(), group.getOwnerId())) {
                        // owner
                        groups.add(group);
                        // Re-applies the check state from selectedGroups, so the selection
                        // survives a data refresh.
                        group.setSelected(selectedGroups.contains(group));
                    } else if (group.getMemberIds() != null && group.getMemberIds().contains(currentUser.getUid())) {
                        // member
                        groups.add(group);
                        group.setSelected(selectedGroups.contains(group));
                    }
                }
                // The adapter is refreshed before choosing the view state, so the list is current
                // when it becomes visible.
                groupsToLinkAdapter.notifyDataSetChanged();
                if (groups.size() > 0) {
                    showDataList();
                } else {
                    showMessage(getString(R.string.empty_data));
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "Error loading groups");
                // On an error the last loaded list stays on screen. The error message appears only
                // if nothing has been shown yet.
                if (groups.isEmpty()) {
                    showMessage(getString(R.string.error_loading_data));
                }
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
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.select_survey_group_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.survey_select_groups);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }

    }

    /**
     * Keeps the action mode open exactly while the selection is non-empty. It starts the mode on
     * the first selection and finishes it when the selection becomes empty.
     */
    private void updateContextualActionBar() {
        if (selectedGroups.size() > 0 && actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        } else if (selectedGroups.size() == 0 && actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
        if (actionMode != null) {
            // The title uses the first selected group. When several groups were preselected, only
            // that first one is named.
            GroupModel group = selectedGroups.get(0);
            actionMode.setTitle(group.getName());
            actionMode.invalidate();
        }
    }

    /**
     * This method, showDataList and showMessage each show exactly one of the progress bar, the
     * list or the message, and set the subtitle to match.
     */
    private void showLoading() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        messageTextView.setText("");
        getSupportActionBar().setSubtitle(null);
    }

    private void showDataList() {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.GONE);
        messageTextView.setText("");
        // The count is passed as a string. For example, 4 groups gives the argument "4".
        getSupportActionBar().setSubtitle(getString(R.string.survey_count_groups, "" + groups.size()));
    }

    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
        getSupportActionBar().setSubtitle(null);
    }

    /**
     * Called from onDestroyActionMode. It unchecks every visible row as well as emptying the
     * selection.
     */
    private void removeSelection() {
        selectedGroups.clear();
        for (GroupModel group : groups) {
            group.setSelected(false);
        }
        groupsToLinkAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Returns OK without the selected-groups extra, so the caller receives no group list.
            case R.id.action_select_public:
                setResult(RESULT_OK);
                finish();
                return true;
            // Up ends the screen as cancelled, regardless of any selection.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onGroupCheckChanged(int position) {
        Timber.d("onGroupCheckChanged, position=%s", position);
        // Works as a single-choice toggle. With 3 groups and position 1 unchecked, only group 1
        // becomes selected. If group 1 was already checked, every row is cleared and the selection
        // ends up empty.
        selectedGroups.clear();
        for (int i = 0; i < groups.size(); i++) {
            GroupModel group = groups.get(i);
            if (i == position && !group.isSelected()) {
                group.setSelected(true);
                selectedGroups.add(group);
            } else {
                group.setSelected(false);
            }
        }
        groupsToLinkAdapter.notifyDataSetChanged();
        // Must run after the selection is rebuilt, since it starts, retitles or finishes the
        // action mode based on the new selection size.
        updateContextualActionBar();
    }
}
