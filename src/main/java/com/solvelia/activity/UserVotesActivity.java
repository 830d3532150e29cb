/*
 * Shows every survey vote cast by one user, handed in as a serialized UserModel. The user fills
 * the header avatar and toolbar title. A value listener on the whole votes node rebuilds the list
 * on every change by scanning each survey's votes for that user. The list is then sorted by date
 * and the list view or the empty message is shown. Tapping a row opens VoteActivity for that
 * survey, and onDestroy detaches the listener added in onCreate.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.R;
import com.solvelia.adapter.UserVotesAdapter;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.solvelia.viewholder.UserVoteViewHolder;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UserVotesActivity extends BaseActivity {

    /**
     * Callers must supply a UserModel under this key, because onCreate and initActionBar read the
     * user's avatar, uid and display name straight from it.
     */
    public static final String EXTRA_USER = "EXTRA_USER";
    /**
     * This same list instance is handed to the adapter and refilled in place on each update, so
     * the adapter always reads the current votes.
     */
    private List<VoteModel> mVotes = new ArrayList<>();
    private UserVotesAdapter mAdapter;
    private UserModel mUser;
    private RecyclerView mRecyclerView;
    private TextView mMessageTextView;
    /**
     * Kept so onDestroy can detach exactly the listener registered on the votes node.
     */
    private ValueEventListener mVotesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_votes);
        // Must run before initActionBar and the Glide call, since both read mUser.
        mUser = (UserModel) getIntent().getSerializableExtra(EXTRA_USER);

        ImageView headerImageView = (ImageView) findViewById(R.id.headerImageView);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mMessageTextView = (TextView) findViewById(R.id.messageTextView);

        initActionBar();

        Glide.with(this)
                .load(mUser.getAvatarUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .fitCenter()
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .into(headerImageView);

        // A tap passes the row's survey under "key_survey", the key the vote screens read it back
        // from.
        mAdapter = new UserVotesAdapter(mVotes, new UserVoteViewHolder.UserVoteClickListener() {
            @Override
            public void onItemClicked(SurveyModel surveyModel) {
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_survey", surveyModel);

                Intent intent = new Intent(UserVotesActivity.this, VoteActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        DatabaseReference votesDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_VOTES));
        // Keeps a local copy of the entire votes node, not just this user's votes.
        votesDatabaseReference.keepSynced(true);
        // Fires once with the current node and again on every later change below it.
        mVotesListener = votesDatabaseReference.addValueEventListener(new ValueEventListener() {

            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each child here is one survey's votes, keyed by survey id, with the individual
                // votes beneath it.
                Iterable<DataSnapshot> snapshots = dataSnapshot.getChildren();
                // Each callback carries the whole node, so the list is rebuilt from scratch;
                // without clearing, votes would repeat on every update.
                mVotes.clear();
                for (DataSnapshot snapshot : snapshots) {

                    String surveyId = snapshot.getKey();
                    Iterable<DataSnapshot> votesSnapshots = snapshot.getChildren();
                    for (DataSnapshot votesSnapshot : votesSnapshots) {
                        // The loop stops at the first vote by this user, so each survey adds at
                        // most one entry; with votes A (other user), B and C (both this user) only
                        // B is kept.
                        VoteModel voteModel = votesSnapshot.getValue(VoteModel.class);
                        if (voteModel.getUserId() != null && voteModel.getUserId().equals(mUser.getUid())) {
                            // The survey id comes from the parent key and is set on the vote so
                            // the row can refer back to its survey.
                            voteModel.setSurveyId(surveyId);
                            mVotes.add(voteModel);
                            break;
                        }
                    }
                }

                // The order shown is whatever VoteModel.DateComparator defines.
                Collections.sort(mVotes, new VoteModel.DateComparator());
                mAdapter.notifyDataSetChanged();

                manageViewsVisibility();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On failure the list keeps whatever it held, and the views are still set to match
                // it.
                manageViewsVisibility();
            }

            private void manageViewsVisibility() {

                // An empty list hides the list view and shows the message instead.
                if (mVotes.size() > 0) {
                    mRecyclerView.setVisibility(View.VISIBLE);
                    mMessageTextView.setVisibility(View.GONE);
                } else {
                    mRecyclerView.setVisibility(View.GONE);
                    mMessageTextView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Removes the listener from a reference to the same votes path it was added on.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_VOTES)).removeEventListener(mVotesListener);
        super.onDestroy();
    }

    /**
     * The title is the user's display name; nothing is set when the layout has no toolbar.
     */
    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(mUser.getDisplayName());
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation just finishes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
