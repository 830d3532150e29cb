/*
 * Shows the votes of one survey, newest first by timeStamp, loading older pages as the list is
 * scrolled to its end. The first query takes the newest page of votes. Each later query ends at
 * the timeStamp of the last loaded vote and asks for one extra to cover that anchor. Every query
 * registers this activity as its child listener, so all pages feed the same add, change and remove
 * handlers, which keep mVotes free of duplicates and sorted. A one-shot value listener on each
 * query sets mLastPageFull and returns listLoadState to IDLE, and the scroll listener loads more
 * only in that state.
 */
package com.solvelia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.R;
import com.solvelia.adapter.SurveyVotesAdapter;
import com.solvelia.helper.Enums.ListLoadState;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.VoteModel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Activity that shows the votes for a Survey, loaded page by page.
 */
public class ViewVotesActivity extends BaseActivity implements ChildEventListener {

    private SurveyModel mSurvey;
    private List<VoteModel> mVotes = new ArrayList<>();
    private SurveyVotesAdapter mListAdapter;
    /**
     * REFRESHING during the first load, LOADING_NEXT_PAGE during a later one; only the one-shot
     * value callbacks set it back to IDLE.
     */
    private ListLoadState listLoadState = ListLoadState.IDLE;
    /**
     * Item count at the last triggered load; scroll events at that same count do not start another
     * load.
     */
    private int mPreviousTotalItemCount;
    /**
     * Stays false until the first page answers, so no paging can start before the first load
     * completes.
     */
    private boolean mLastPageFull;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_votes);

        mSurvey = (SurveyModel) getIntent().getExtras().getSerializable("key_survey");
        if (mSurvey == null) {
            // Without a survey there is no query path, so the screen closes and returns before any
            // view setup.
            finish();
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The title uses the survey's stored total, not the number of votes loaded so far.
            actionBar.setTitle(getString(R.string.total_votes, "" + mSurvey.getTotalVotes()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        TextView textView = (TextView) findViewById(R.id.textView);
        if (textView != null) {
            textView.setText(mSurvey.getTitle());
        }

        ImageView avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        avatarImageView.setImageResource(R.drawable.default_avatar);
        Glide.with(getBaseContext())
                .load(R.drawable.ic_logo_square)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .centerCrop()
                .into(avatarImageView);

        // The adapter gets the same mVotes instance that the child callbacks update.
        mListAdapter = new SurveyVotesAdapter(mSurvey, mVotes);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        if (recyclerView != null) {
            final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(mListAdapter);
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                int scrollY = 0;

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                // detect when the list has reached the end of scroll
                @Override
                synchronized public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    scrollY += dy;
                    int visibleItemCount = recyclerView.getChildCount();
                    int totalItemCount = layoutManager.getItemCount()
                            - (mListAdapter.isShowingLoadingBar() ? 1 : 0);
                    // The loading bar row is left out of the total, so 20 votes plus the bar count
                    // as 20.
                    int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // For example, with a page size of 20, a last page of 20 votes loads more, but
                    // 17 means the last page came back short and there is nothing older. Votes cast
                    // since then are newer than every page, so they do not count.
                    if (firstVisibleItem == (totalItemCount - visibleItemCount) // last item
                            && (totalItemCount != mPreviousTotalItemCount) // avoid duplicated calls
                            && mListAdapter.getItemCount() > 1
                            && mVotes != null
                            && mLastPageFull // only load new items if the last page was fully loaded
                            && listLoadState == ListLoadState.IDLE) { // no load in progress
                        // Recorded before loading so further scroll events at this count do
                        // nothing; with 20 items and 8 visible, reaching first position 12
                        // triggers one load.
                        mPreviousTotalItemCount = totalItemCount;
                        loadNextPageItems();
                    }
                    super.onScrolled(recyclerView, dx, dy);
                }
            });

            // The first page is only requested when the layout has a list to show it in.
            loadFirstPageItems();
        }
    }

    @Override
    protected void onDestroy() {
        if (mListAdapter != null) {
            // Only runs if onCreate got past the survey check, which is also when mSurvey is known
            // to be set.
            mListAdapter.cleanup();
            // Removed from the survey's votes node, this listener leaves every page query there.
            FirebaseDatabase.getInstance().getReference(getString(R.string.API_VOTES)).child(mSurvey.getId())
                    .removeEventListener(this);
        }
        super.onDestroy();
    }

    /*** Initial items load */
    private void loadFirstPageItems() {
        // Start database query
        Timber.d("loadFirstPageItems");

        // limitToLast on timeStamp order yields the newest page-count votes.
        Query query = FirebaseDatabase.getInstance().getReference(getString(R.string.API_VOTES))
                .child(mSurvey.getId())
                .orderByChild("timeStamp")
                .limitToLast((int) SharedPreferencesUtil.getListPageCount());
        query.keepSynced(true); // store votes locally
        // Child events for this page arrive in onChildAdded and the other handlers below, which
        // fill mVotes.
        query.addChildEventListener(this);

        Timber.d("loadFirstPageItems - Start Loading");
        listLoadState = ListLoadState.REFRESHING;
        mListAdapter.showLoadingBar();

        // Registered on the same query only to learn the page size and end the loading state once.
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("loadFirstPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
                // Equality means the page may have older votes behind it.
                mLastPageFull = dataSnapshot.getChildrenCount() == SharedPreferencesUtil.getListPageCount();
                listLoadState = ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "loadFirstPageItems - onCancelled");
                // mLastPageFull stays false after a failed first load, so scrolling never starts
                // paging.
                listLoadState = ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }
        });
    }

    /*** Items Pagination */
    private void loadNextPageItems() {
        // Start database query
        Timber.d("loadNextPageItems");

        // With no votes loaded there is no timeStamp to page back from.
        if (mVotes.size() == 0)
            return;

        // After the DateComparator sort, the last entry is taken as the oldest loaded vote and
        // used as the page anchor.
        VoteModel mostDistantVote = mVotes.get(mVotes.size() - 1);
        Query query = FirebaseDatabase.getInstance().getReference(getString(R.string.API_VOTES))
                .child(mSurvey.getId())
                .orderByChild("timeStamp")
                .endAt(mostDistantVote.getTimeStamp())
                .limitToLast((int) SharedPreferencesUtil.getListPageCount() + 1);
        query.keepSynced(true); // store votes locally
        // The same listener is added again; onChildAdded ignores the anchor and any vote already
        // in the list.
        query.addChildEventListener(this);

        Timber.d("loadNextPageItems - Start Loading");
        listLoadState = ListLoadState.LOADING_NEXT_PAGE;
        mListAdapter.showLoadingBar();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("loadNextPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
                // The anchor vote comes back too, so a full page holds one more than the page size.
                mLastPageFull = dataSnapshot.getChildrenCount() > SharedPreferencesUtil.getListPageCount();
                listLoadState = ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "loadNextPageItems - onCancelled");
                listLoadState = ListLoadState.IDLE;
                mListAdapter.hideLoadingBar();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildKey) {
        try {
            VoteModel snapshotVote = dataSnapshot.getValue(VoteModel.class);
            if (snapshotVote == null) return;

            // Duplicate checks rely on VoteModel.equals, so votes delivered by two overlapping
            // queries appear once.
            if (!mVotes.contains(snapshotVote)) {
                mVotes.add(snapshotVote);

                // The whole list is re-sorted and redrawn because a new vote can land at any
                // position.
                Collections.sort(mVotes, new VoteModel.DateComparator());
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }
        } catch (DatabaseException exception) {
            Timber.e(exception);
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildKey) {
        try {
            VoteModel snapshotVote = dataSnapshot.getValue(VoteModel.class);
            if (snapshotVote == null) return;

            // Finds the stored entry that equals the changed vote, replaces it and re-sorts.
            for (int index = 0; index < mVotes.size(); index++) {
                VoteModel vote = mVotes.get(index);
                if (snapshotVote.equals(vote)) {
                    mVotes.set(index, snapshotVote);
                    Collections.sort(mVotes, new VoteModel.DateComparator());
                    if (mListAdapter != null) {
                        mListAdapter.notifyItemChanged(index);
                    }
                    break;
                }
            }
        } catch (DatabaseException exception) {
            Timber.e(exception);
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        try {
            final VoteModel snapshotVote = dataSnapshot.getValue(VoteModel.class);
            if (snapshotVote == null) return;

            // The first page's limit also reports its oldest vote as removed when a newer vote is
            // cast, so a vote leaves the list only once the database no longer holds it as it was.
            dataSnapshot.getRef().addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot currentSnapshot) {
                    // If the location still holds the same vote, it was only pushed out of a query
                    // window and stays listed.
                    if (snapshotVote.equals(currentSnapshot.getValue(VoteModel.class))) return;

                    for (int index = 0; index < mVotes.size(); index++) {
                        VoteModel vote = mVotes.get(index);
                        if (snapshotVote.equals(vote)) {
                            // Only the first matching entry is removed, and the adapter is told
                            // its position.
                            mVotes.remove(index);

                            if (mListAdapter != null) {
                                mListAdapter.notifyItemRemoved(index);
                            }
                            break;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });
        } catch (DatabaseException exception) {
            Timber.e(exception);
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildKey) {
        // A move is handled as a change, and the re-sort in onChildChanged puts the vote back in
        // order.
        onChildChanged(dataSnapshot, previousChildKey);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        // Only logged; the list keeps the votes already loaded.
        Timber.w(databaseError.toException(), "Load Votes");
    }
}
