/*
 * Lets the user pick people for a group from the users in a Firebase Realtime Database node. Users
 * arrive one by one through a child listener into allUsers. Typing pauses in the ChipsEditText
 * then filter allUsers into users, the list the RecyclerView shows. Checking a row, or passing
 * users in through KEY_SELECTED_USERS, adds the user to selectedUsers and a chip, and keeps a
 * contextual action bar titled with the count. The confirm button returns selectedUsers as JSON,
 * and the listener, the search pipeline and the click handlers all share these lists.
 */
package com.solvelia.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.UsersToInviteAdapter;
import com.solvelia.model.UserModel;
import com.solvelia.view.ChipsEditText;
import com.solvelia.viewholder.UserToInviteViewHolder;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jakewharton.rxbinding.widget.RxTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;

import timber.log.Timber;

public class SelectGroupUsersActivity extends BaseActivity
implements UserToInviteViewHolder.UserToInviteCheckChangeListener, ChipsEditText.LabelDeleteListener, View.OnClickListener {

    /**
     * Intent extra holding a Gson JSON list of UserModel, read as the preselection and written
     * back as the result.
     */
    public static final String KEY_SELECTED_USERS = "key_selected_users";
    /**
     * Intent extra with a JSON list of users who are never offered in the search results.
     */
    public static final String KEY_USERS_TO_REMOVE = "KEY_USERS_TO_REMOVE";
    /**
     * Boolean extra; in the shown code it only chooses the toolbar title.
     */
    public static final String KEY_MANAGING_USERS = "KEY_MANAGING_USERS";

    private RecyclerView recyclerView;
    private UsersToInviteAdapter usersToInviteAdapter;
    private TextView messageTextView;
    private ProgressBar progressBar;
    /**
     * Every loaded user except the signed-in one, in arrival order; the only source the search
     * filters.
     */
    private List<UserModel> allUsers = new ArrayList<>();
    /**
     * The list instance handed to the adapter; the search subscriber clears and refills it in
     * place, and row positions passed to onUserCheckChanged index into it.
     */
    private List<UserModel> users = new ArrayList<>();
    /**
     * Users chosen so far; a non-empty list means the contextual action bar should be open.
     */
    private List<UserModel> selectedUsers = new ArrayList<>();
    private List<UserModel> usersToRemove = new ArrayList<>();
    private ChildEventListener usersListener;
    private Gson gson = new Gson();
    private ChipsEditText chipsEditText;
    /**
     * Null whenever no contextual action bar is open; updateCAB relies on this to decide whether
     * to start or finish one.
     */
    private ActionMode actionMode = null;
    private boolean isManagingGroupUsers = false;
    /**
     * onChildAdded fires once per user, so this flag makes the text-change pipeline subscribe only
     * once.
     */
    private boolean isInputTextWatcherRegistered = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_group_users);

        isManagingGroupUsers = getIntent().getBooleanExtra(KEY_MANAGING_USERS, false);

        setupActionBar();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        messageTextView = (TextView) findViewById(R.id.messageTextView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        chipsEditText = (ChipsEditText)findViewById(R.id.chipsEditText);
        ImageButton confirmButton = (ImageButton)findViewById(R.id.confirmButton);

        chipsEditText.registerLabelDeleteListener(this);
        confirmButton.setOnClickListener(this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        usersToInviteAdapter = new UsersToInviteAdapter(users, this);
        recyclerView.setAdapter(usersToInviteAdapter);

        // Each preselected user gets a plain chip at once; when Glide delivers the avatar bitmap,
        // that chip is swapped for one with the photo.
        if (getIntent().hasExtra(KEY_SELECTED_USERS)) {
            final List<UserModel> tempUsers = gson.fromJson(getIntent().getStringExtra(KEY_SELECTED_USERS),
                    new TypeToken<List<UserModel>>(){}.getType());
            if (tempUsers != null) {
                for (int i = 0; i < tempUsers.size(); i++) {
                    final UserModel user = tempUsers.get(i);
                    selectedUsers.add(user);
                    chipsEditText.addLabelWithPhoto(user, null);
                    Glide.with(EveyApp.getInstance())
                            .load(user.getAvatarUrl())
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .error(R.drawable.default_avatar)
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                                    // Removing before adding keeps a single chip per user instead
                                    // of a plain one beside the photo one.
                                    chipsEditText.removeLabel(user);
                                    chipsEditText.addLabelWithPhoto(user, resource);

                                }
                            });
                }
                // One call after the loop opens the action bar titled with the number of
                // preselected users.
                updateCAB();
            }

        }

        if (getIntent().hasExtra(KEY_USERS_TO_REMOVE)) {
            final List<UserModel> tempUsers = gson.fromJson(getIntent().getStringExtra(KEY_USERS_TO_REMOVE),
                    new TypeToken<List<UserModel>>(){}.getType());
            if (tempUsers != null) {
                usersToRemove.addAll(tempUsers);
            }
        }

        DatabaseReference firebaseRef = FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS));
        // keepSynced keeps a local copy of the users node current, so the listener can be served
        // from it.
        firebaseRef.keepSynced(true);
        // The spinner stays until the first child arrives or the query is cancelled.
        showLoading();
        Query query = firebaseRef.orderByChild("displayName");
        usersListener = query.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                final UserModel user = dataSnapshot.getValue(UserModel.class);
                // Null values and the signed-in user are skipped, and the contains check drops a
                // user reported twice; the selected flag is set from selectedUsers so preselected
                // users appear checked.
                if (user != null && !user.equals(EveyApp.getInstance().getCurrentUser())) {
                    if (!allUsers.contains(user)) {
                        allUsers.add(user);
                        user.setSelected(selectedUsers.contains(user));
                    }
                }
                // Every arrival hides the spinner and shows an empty message; rows only become
                // visible once a search emits matches.
                showMessage("");
                // Registration waits until the first child arrives, so no search can run before
                // any user is loaded.
                registerInputTextWatcher();
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                UserModel user = dataSnapshot.getValue(UserModel.class);
                // The new object replaces the cached one at the same index, so allUsers keeps its
                // order; users without a uid are ignored.
                if (user != null && !TextUtils.isEmpty(user.getUid())) {
                    for (int i = 0; i < allUsers.size(); i++) {
                        if (user.equals(allUsers.get(i))) {
                            allUsers.set(i, user);
                            break;
                        }
                    }
                }

            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {

                final UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user != null && !TextUtils.isEmpty(user.getUid())) {
                    for (int i = 0; i < allUsers.size(); i++) {
                        if (user.equals(allUsers.get(i))) {
                            allUsers.remove(i);
                            break;
                        }
                    }
                }

            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                // A move is handled as an update, so the user keeps its place in allUsers.
                onChildChanged(dataSnapshot, s);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Timber.e(firebaseError.toException(), "Error loading users");
                // The error text is shown only when nothing loaded; if users are cached, the
                // current view stays.
                if (allUsers.isEmpty()) {
                    showMessage(getString(R.string.error_loading_data));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removed from the users node, the listener also leaves the query ordered by name.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS)).removeEventListener(usersListener);
        super.onDestroy();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(isManagingGroupUsers ? R.string.group_manage_users : R.string.group_select_users);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
            }
        }
    }

    /**
     * Opens the action bar on the first selection, closes it when the selection empties, and
     * retitles it on every call. Example: going from 0 to 1 selected starts a mode titled with
     * "1"; going from 1 back to 0 finishes it.
     */
    private void updateCAB() {

        if (selectedUsers.size() > 0 && actionMode == null)  {
            actionMode = this.startSupportActionMode(actionModeCallback);
        } else if (selectedUsers.size() == 0 && actionMode != null){
            actionMode.finish();
            actionMode = null;
        }
        if (actionMode != null) {
            actionMode.setTitle(String.format(getString(R.string.users_selected_count), "" + selectedUsers.size()));
            actionMode.invalidate();
        }
    }

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            Timber.d("onCreateActionMode");
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            Timber.d("onPrepareActionMode");
            return true;   // Return false if nothing is done
        }

        // Runs whether the user closes the bar or updateCAB finishes it, and in both cases it
        // drops the whole selection and every chip.
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            Timber.d("onDestroyActionMode");
            removeSelection();
            chipsEditText.clear();
            // The field is reset only when the closing mode is the one stored.
            if (mode == actionMode) {
                actionMode = null;
            }
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Timber.d("onActionItemClicked");
            return false;
        }
    };

    /**
     * Each of the three show methods makes exactly one of the spinner, the list and the message
     * visible.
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
        // The subtitle counts the rows now visible, not all loaded users.
        getSupportActionBar().setSubtitle(getString(R.string.group_count_users, "" + users.size()));
    }

    private void showMessage(String message) {
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        messageTextView.setText(message);
        getSupportActionBar().setSubtitle(null);
    }

    /**
     * Unchecks every cached user and redraws the list; chips are left to the caller.
     */
    private void removeSelection() {
        selectedUsers.clear();
        for (UserModel user : allUsers) {
            user.setSelected(false);
        }
        usersToInviteAdapter.notifyDataSetChanged();
    }

    private synchronized void registerInputTextWatcher() {
        if (isInputTextWatcherRegistered) {
            return;
        }
        isInputTextWatcherRegistered = true;
        // RxTextView emits the current text on subscribe and again on each edit; the debounce
        // waits until typing has paused for 600 ms, on the main thread.
        RxTextView.textChanges(chipsEditText)
                .subscribeOn(AndroidSchedulers.mainThread())
                .debounce(600, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .switchMap(new Func1<CharSequence, Observable<List<UserModel>>>() {
                    @Override
                    public Observable<List<UserModel>> call(CharSequence searchArg) {
                        // The filter uses getTextAtEnd rather than the emitted text.
                        final String searchText = chipsEditText.getTextAtEnd();
                        Timber.d("searchText: " + searchText);
                        final List<UserModel> result = new ArrayList<>();
                        // Fewer than two characters give an empty result. Example: "an" matches
                        // "Anna" and "Dan" regardless of case, while "a" matches nobody.
                        if (searchText.length() > 1) {
                            for (UserModel user : allUsers) {
                                if (user.getDisplayName().toLowerCase().contains(searchText.toLowerCase())) {
                                    result.add(user);
                                }
                            }
                        }
                        return Observable.create(new Observable.OnSubscribe<List<UserModel>>() {
                            @Override
                            public void call(Subscriber<? super List<UserModel>> subscriber) {
                                if (!subscriber.isUnsubscribed()) {
                                    if (result != null) {
                                        subscriber.onNext(result);
                                        subscriber.onCompleted();
                                    } else {
                                        subscriber.onError(new Exception("result == null"));
                                    }
                                }
                            }
                        });
                    }
                })
                .subscribe(new Action1<List<UserModel>>() {
                    @Override
                    public void call(List<UserModel> result) {
                        Timber.d("Done Getting data");
                        // The visible list is rebuilt without the signed-in user, users to remove
                        // and users already selected, so a newly checked user still shows until
                        // the next search.
                        users.clear();
                        for (UserModel user : result) {
                            if (user != null && !user.equals(EveyApp.getInstance().getCurrentUser())) {
                                if (usersToRemove == null || !usersToRemove.contains(user)) {
                                    if (selectedUsers == null || !selectedUsers.contains(user)) {
                                        users.add(user);
                                    }
                                }
                            }

                        }

                        usersToInviteAdapter.notifyDataSetChanged();
                        if (users.size() > 0) {
                            showDataList();
                        } else {
                            // An empty query leaves a blank message; a query with no match shows
                            // the empty-data text.
                            showMessage(TextUtils.isEmpty(chipsEditText.getTextAtEnd()) ? "" : getString(R.string.empty_data));
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Timber.e("Error Getting data");
                        Timber.e(throwable);
                        // An error ends the Rx subscription, and the registration flag stays set.
                        showMessage(TextUtils.isEmpty(chipsEditText.getTextAtEnd()) ? "" : getString(R.string.error_loading_data));
                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onUserCheckChanged(int position) {

        // The position indexes users, the filtered list, so a tap toggles that user's selection.
        final UserModel user = users.get(position);
        if (!user.isSelected()) {
            user.setSelected(true);
            selectedUsers.add(user);
            // Same two-step chip as the preselection: a plain label at once, then replaced by the
            // photo version when the avatar loads.
            chipsEditText.addLabelWithPhoto(user, null);
            Glide.with(EveyApp.getInstance())
                    .load(user.getAvatarUrl())
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .error(R.drawable.default_avatar)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            chipsEditText.removeLabel(user);
                            chipsEditText.addLabelWithPhoto(user, resource);
                        }
                    });
        } else {
            user.setSelected(false);
            chipsEditText.removeLabel(user);
            selectedUsers.remove(user);
        }
        // Only the tapped row is redrawn; the action bar title then follows the new count.
        usersToInviteAdapter.notifyItemChanged(position);

        updateCAB();
    }

    @Override
    public void onUserLabelDeleted(String userId) {
        Timber.d("onUserLabelDeleted - userId= %s", userId);
        // The cached user is matched by uid, unchecked, removed from the selection, and the list
        // and action bar are refreshed; the loop stops at the first match.
        for (int i = 0; i < allUsers.size(); i++) {
            UserModel user = allUsers.get(i);
            if (user.getUid() != null && user.getUid().equals(userId)) {
                user.setSelected(false);
                selectedUsers.remove(user);
                usersToInviteAdapter.notifyDataSetChanged();
                updateCAB();
                break;
            }
        }
        // A preselected user missing from allUsers, such as the signed-in user, leaves the
        // selection with the chip too.
        for (int i = 0; i < selectedUsers.size(); i++) {
            if (userId.equals(selectedUsers.get(i).getUid())) {
                selectedUsers.remove(i);
                updateCAB();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only selectedUsers is returned. Leaving through the toolbar's home button finishes
        // without setting a result, so the caller receives RESULT_CANCELED.
        if (v.getId() == R.id.confirmButton) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(KEY_SELECTED_USERS, gson.toJson(selectedUsers));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    }

}
