/*
 * Shows one survey's title and image above a paged list of its comments from the Firebase Realtime
 * Database, updated live, and lets the signed-in user post a comment. The survey comes either from
 * a group-surveys lookup by id pair or from a serializable extra, and the action bar and widgets
 * are built only once it is set. Each page is a timeStamp-ordered query with the activity itself
 * attached as child listener, so every page's events feed the one shared comments list, which is
 * re-sorted before the adapter is told. A second, one-shot listener on each page query only
 * records whether the page came back full and returns the load state to IDLE, both of which the
 * scroll listener checks before asking for more.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.CommentsAdapter;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Enums;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.helper.Utils;
import com.solvelia.model.CommentModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Serves as the child-event listener for every page query it opens and as the send button's click
 * handler.
 */
public class CommentSurveyActivity extends BaseActivity implements ChildEventListener, View.OnClickListener {

    /**
     * Created in setupWidgets, so it is null until a survey is set; the child callbacks check it
     * for that reason.
     */
    private CommentsAdapter mListAdapter;
    /**
     * Shared by all page listeners and given to the adapter; sortComments keeps it in reversed
     * CommentModel order after each add or change.
     */
    private List<CommentModel> comments = new ArrayList<>();

    private RecyclerView recyclerView;
    private SurveyModel mSurvey;

    private TextView titleTextView;
    private EditText commentInput;
    private ImageView addCommentButton;
    private ImageView surveyImageView;
    private Toolbar toolbar;
    /**
     * REFRESHING while the first page loads and LOADING_NEXT_PAGE while a later page loads; the
     * scroll listener only starts a load from IDLE.
     */
    private Enums.ListLoadState listLoadState = Enums.ListLoadState.IDLE;
    /**
     * Comment count at the last next-page trigger, so staying at the same end position cannot
     * request that page twice.
     */
    private int previousTotalItemCount;
    /**
     * Set from the last page's size; a short page means no older comments remain and paging stops.
     */
    private boolean lastPageFull;
    /**
     * When true, up and back rebuild the parent task stack instead of just finishing.
     */
    private boolean isComingFromDeepLink = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_survey);

        surveyImageView = (ImageView) findViewById(R.id.surveyImageView);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        commentInput = (EditText) findViewById(R.id.commentInput);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        addCommentButton = (ImageView) findViewById(R.id.sendImageView);
        addCommentButton.setOnClickListener(this);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Any edit re-enables send, which addComment disables while its write is pending.
                addCommentButton.setEnabled(true);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Deep-link status comes from this extra or, below, from the intent action; either one
        // alone sets it.
        isComingFromDeepLink = getIntent().getExtras().getBoolean("key_deeplink", false);

        final String surveyId = getIntent().getExtras().getString("survey_id");
        final String groupId = getIntent().getExtras().getString("group_id");

        if (getIntent().getAction() != null && getIntent().getAction().equals("firebase.DEEPLINK_COMMENT")) {
            isComingFromDeepLink = true;
        }

        // With both ids the survey is read from the group surveys node, and setup waits for that
        // read to return.
        if (surveyId != null && groupId != null) {
            FirebaseDatabase.getInstance().getReference()
                    .child(getString(R.string.API_GROUP_SURVEYS)).child(groupId).child(surveyId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A missing node gives null here, and setupWidgets then returns early,
                            // leaving only the toolbar set up.
                            mSurvey = dataSnapshot.getValue(SurveyModel.class);
                            initActionBar();
                            setupWidgets();
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.e("onCancelled: %s", databaseError.getMessage());
                            // Without a survey the screen has nothing to show, so a failed read
                            // closes it.
                            finish();
                        }
                    });
        } else {
            try {
                // A failed cast of the extra falls to the catch and also closes the screen.
                mSurvey = (SurveyModel) getIntent().getExtras().getSerializable("key_survey");
                initActionBar();
                setupWidgets();
            } catch (Exception ex) {
                Timber.e(ex, "Error");
                finish();
            }
        }
    }

    private void initActionBar() {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Blank because titleTextView carries the survey title.
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupWidgets() {

        if (mSurvey == null) {
            return;
        }

        titleTextView.setText(mSurvey.getTitle());

        // The error and placeholder drawable is the same, so a bad or missing image URL still
        // leaves a filled view.
        Glide.with(getBaseContext())
                .load(mSurvey.getImage())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .centerCrop()
                .error(R.drawable.image_placeholder)
                .placeholder(R.drawable.image_placeholder)
                .into(surveyImageView);

        Glide.with(getBaseContext())
                .load(R.drawable.ic_logo_square)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .centerCrop()
                .into((ImageView) findViewById(R.id.avatarImageView));


        // One-shot count of all stored comments, not just loaded pages, written to the survey so
        // its stored total matches the database.
        FirebaseDatabase.getInstance().getReference(getString(R.string.API_COMMENTS))
                .child(mSurvey.getId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // Guards the callback if the survey reference is gone by the time the
                        // count arrives.
                        if(mSurvey == null) {
                            return;
                        }

                        mSurvey.setTotalComments((int) dataSnapshot.getChildrenCount());
                        FirebaseHelper.updateSurveyTotalComments(mSurvey, mSurvey.getTotalComments());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

        // Kept final because the scroll listener reads positions from it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        mListAdapter = new CommentsAdapter(comments, null);
        recyclerView.setAdapter(mListAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int scrollY = 0;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public synchronized void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollY = scrollY + dy;

                int childCount = recyclerView.getChildCount();
                // Drops the loading-bar row so the count covers comments only; for example 10
                // comments plus the bar gives 11 items and a total of 10.
                int totalItemCount = layoutManager.getItemCount() - (mListAdapter.isShowingLoadingBar() ? 1 : 0);
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // True when the last comment is on screen; for example 20 comments with 6 children
                // shown ends when the first visible position is 14.
                boolean didReachEnd = (firstVisibleItem == (totalItemCount - childCount));
                // load the next page only when the last loaded page was full and nothing is loading
                if (didReachEnd && totalItemCount != previousTotalItemCount && mListAdapter.getItemCount() > 1
                        && comments != null
                        && lastPageFull
                        && listLoadState == Enums.ListLoadState.IDLE) {
                    // Recorded before loading so later scroll events at the same total are
                    // ignored.
                    previousTotalItemCount = totalItemCount;
                    loadNextPageItems();
                }
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // Runs last because its callbacks need the adapter set above.
        loadFirstPageItems();
    }

    @Override
    protected void onDestroy() {
        // Removed from the survey's comments node, this listener leaves every page query there.
        if (mSurvey != null) {
            FirebaseDatabase.getInstance().getReference(getString(R.string.API_COMMENTS)).child(mSurvey.getId())
                    .removeEventListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the default back handling so a deep-linked screen still gets its parent stack
        // rebuilt.
        handleUpButton();
    }

    /**
     * For a deep link with a survey, starts the parent activity with its back stack, passing
     * survey and group ids; if no parent is declared nothing starts; otherwise finishes.
     */
    private void handleUpButton() {
        if (isComingFromDeepLink && mSurvey != null) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                Bundle bundle = new Bundle();
                bundle.putString("survey_id", mSurvey.getId());
                bundle.putString("group_id", mSurvey.getGroupId());
                upIntent.putExtras(bundle);
                TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
            }
        } else {
            finish();
        }
    }

    /**
     * Opens the newest page: the last N comments by timeStamp, N from SharedPreferencesUtil. The
     * child listener stays on until onDestroy, so comments posted later arrive through it as well.
     */
    private void loadFirstPageItems() {
        Timber.d("loadFirstPageItems");
        Query query = FirebaseDatabase.getInstance().getReference(getString(R.string.API_COMMENTS))
                .child(mSurvey.getId())
                .orderByChild("timeStamp").limitToLast((int) SharedPreferencesUtil.getListPageCount());
        query.keepSynced(true);
        query.addChildEventListener(CommentSurveyActivity.this);
        Timber.d("loadFirstPageItems - Start Loading");

        // State and loading bar are set before any callback can reset them.
        listLoadState = Enums.ListLoadState.REFRESHING;
        mListAdapter.showLoadingBar();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("loadFirstPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
                // With a page count of 20, 20 results mean older comments may exist; 13 results
                // end paging.
                lastPageFull = dataSnapshot.getChildrenCount() == SharedPreferencesUtil.getListPageCount();
                listLoadState = Enums.ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "loadFirstPageItems - onCancelled");
                listLoadState = Enums.ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }
        });
    }

    /**
     * Asks for the comments up to and including the timeStamp of the list's last element, as one
     * more live page query.
     */
    private void loadNextPageItems() {

        Timber.d("loadNextPageItems");

        // With no comments there is no element to anchor the page on.
        if (comments.size() == 0) {
            return;
        }

        // After the reversed sort this last element supplies the timeStamp the new page ends at.
        CommentModel lastModel = comments.get(comments.size() - 1);

        Query query = FirebaseDatabase.getInstance()
                .getReference(getString(R.string.API_COMMENTS))
                .child(mSurvey.getId())
                .orderByChild("timeStamp")
                .endAt(lastModel.getTimeStamp())
                .limitToLast((int) SharedPreferencesUtil.getListPageCount() + 1);// endAt also returns the last loaded comment

        query.keepSynced(true);
        query.addChildEventListener(CommentSurveyActivity.this);
        Timber.d("loadNextPageItems - Start Loading");

        listLoadState = Enums.ListLoadState.LOADING_NEXT_PAGE;
        mListAdapter.showLoadingBar();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("loadNextPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
                // The anchor comes back too, so a full page holds one more than the page count.
                lastPageFull = dataSnapshot.getChildrenCount() > SharedPreferencesUtil.getListPageCount();
                listLoadState = Enums.ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "loadNextPageItems - onCancelled");
                listLoadState = Enums.ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();

            }
        });
    }

    /**
     * Reverses CommentModel's own compareTo by comparing o2 with o1; it runs on every add and
     * change, so order never depends on arrival order.
     */
    private void sortComments() {
        Collections.sort(comments, new Comparator<CommentModel>() {
            @Override
            public int compare(CommentModel o1, CommentModel o2) {
                return o2.compareTo(o1);
            }
        });
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String s) {

        CommentModel model = dataSnapshot.getValue(CommentModel.class);

        if (model == null) {
            return;
        }

        // contains uses CommentModel equality, so a comment reported by two overlapping pages,
        // such as the anchor, is kept once.
        if (!comments.contains(model)) {
            comments.add(model);
            sortComments();
            if (mListAdapter != null) {
                // A full refresh is used because the sort can move the new item anywhere in the
                // list.
                mListAdapter.notifyDataSetChanged();
            }
        }
    }


    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String s) {

        CommentModel model = dataSnapshot.getValue(CommentModel.class);

        if (model == null) {
            return;
        }

        // Only the first equal entry is replaced; a changed comment with no equal entry in the
        // list is ignored.
        for (int i = 0; i < comments.size(); i++) {
            CommentModel item = comments.get(i);
            if (model.equals(item)) {
                comments.set(i, model);
                sortComments();
                if (mListAdapter != null) {
                    mListAdapter.notifyItemChanged(i);
                }
                break;
            }
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {

        final CommentModel model = dataSnapshot.getValue(CommentModel.class);

        if (model == null) {
            return;
        }

        // The first page's limit also reports its oldest comment as removed when a newer comment
        // is posted, so a comment leaves the list only once the database no longer holds it.
        dataSnapshot.getRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot currentSnapshot) {
                // The database still holds an equal comment, so the removal came only from a page
                // window and the entry stays.
                if (model.equals(currentSnapshot.getValue(CommentModel.class))) {
                    return;
                }

                // Otherwise the first equal entry is dropped and the adapter told its index, with
                // no re-sort needed.
                for (int i = 0; i < comments.size(); i++) {
                    CommentModel item = comments.get(i);
                    if (model.equals(item)) {
                        comments.remove(i);
                        if (mListAdapter != null) {
                            mListAdapter.notifyItemRemoved(i);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String s) {
        // A move means the ordering value changed, so it goes through the change path and its
        // re-sort.
        onChildChanged(dataSnapshot, s);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Page-query cancellation is only logged; the list keeps whatever it already holds.
        Timber.e(databaseError.toException(), "Load Comments");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // The toolbar up arrow follows the same route as back.
                handleUpButton();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sendImageView) {
            boolean valid = true;
            // Only a zero-length input is flagged: the field gets an error and a red tint, and no
            // comment is sent.
            if (commentInput.getText().toString().isEmpty() || commentInput.getText().toString().equals("")) {
                commentInput.setError("Field is empty");
                commentInput.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
                valid = false;
            }

            if (valid) {
                addComment();
            }
            // The keyboard is hidden whether or not the comment was sent.
            Utils.hideKeyboard(this);
        }
    }

    /**
     * Builds the comment from the trimmed input, current user id and time stamp, and writes it
     * under a generated key in the survey's comments node. It never touches the comments list; the
     * new entry shows up through the page listeners' onChildAdded.
     */
    private void addComment() {

        final CommentModel commentModel = new CommentModel();
        commentModel.setContent(commentInput.getText().toString().trim());
        commentModel.setUserId(EveyApp.getInstance().getCurrentUser().getUid());
        commentModel.setTimeStamp(Utils.getCurrentTimeStamp());

        // Disabled so a second tap cannot push the same comment again before this write ends.
        addCommentButton.setEnabled(false);
        FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_COMMENTS))
                .child(mSurvey.getId())
                .push()
                .setValue(commentModel)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Timber.d("addComment - success");

                        addCommentButton.setEnabled(true);
                        commentInput.setText("");

                        if (mSurvey != null) {
                            // Raises the local count by one and writes it back instead of
                            // recounting the node.
                            mSurvey.setTotalComments(mSurvey.getTotalComments() + 1);
                            FirebaseHelper.updateSurveyTotalComments(mSurvey, mSurvey.getTotalComments());
                        }

                        // Loads the survey author so the notification goes to them.
                        FirebaseDatabase.getInstance().getReference()
                                .child(getString(R.string.API_USERS))
                                .child(mSurvey.getUserId())
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        UserModel user = dataSnapshot.getValue(UserModel.class);

                                        // Skips the push and topic subscription when the current
                                        // user equals the loaded author.
                                        if (!EveyApp.getInstance().getCurrentUser().equals(user)) {
                                            NotificationHelper.sendCommentPush(user, mSurvey, commentModel.getContent(), mSurvey.getGroupId());
                                            // Subscribes the commenter to the topic named after
                                            // the survey id with a comments suffix.
                                            NotificationHelper.subscribeToTopic(mSurvey.getId() + "_comments");
                                        }

                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception failure) {
                        Timber.e(failure, "addComment - failure");
                        // Re-enabled so the user can send again after a failed write.
                        addCommentButton.setEnabled(true);
                        // The input is not cleared on failure, so the retry in this dialog sends
                        // the same text.
                        showDialogFailed();

                    }
                });

    }

    private void showDialogFailed() {
        // Try again calls addComment, which reads the input field again; cancel does nothing and
        // leaves the text in place.
        DialogUtils.showAlertDialog(this, R.string.failedaddcomment, R.string.failedCommentmsg, R.string.tryagain, R.string.cancel, true, new Runnable() {
            @Override
            public void run() {
                addComment();
            }
        }, new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
