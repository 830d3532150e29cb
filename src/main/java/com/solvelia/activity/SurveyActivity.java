/*
 * Shows the results of one survey and keeps them live from the realtime database. The survey comes
 * either as a serialized extra or, for the deep-link results action, is fetched by group and
 * survey id. In both cases setupDatabaseRef attaches mListener to the survey's votes node before
 * the buttons are set up. Every votes snapshot recounts selections per option, stores and passes
 * on the total, and redraws the action bar title, details text, pie chart and sorted bar chart.
 * mSurvey is the shared state that updates and clicks read, and the charts are set up before any
 * snapshot is counted.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.OptionModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.VoteModel;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class SurveyActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Survey being shown. It is null until read from the extras or, on the deep-link path, until
     * the fetch returns and replaces it. It is passed on as is to the other screens.
     */
    private SurveyModel mSurvey;
    private Button voteButton;
    private TextView titleTextView;
    private TextView viewVotesButton;

    private PieChart mPieChart;
    /**
     * Kept across updates and cleared and refilled rather than replaced. After the first update
     * the chart's data set is built over these same list objects, and later updates only notify
     * it.
     */
    private ArrayList<Entry> mPieChartValues;
    private ArrayList<String> mPieChartLabels;

    private HorizontalBarChart mHorizontalBarChart;
    /**
     * Reused the same way as the pie lists, for the same reason.
     */
    private List<BarEntry> horizontalBarChartValues;
    private List<String> horizontalBarChartLabels;

    /**
     * Votes node for this survey. It is set once by setupDatabaseRef and is needed by
     * manageButtonsVisibility and onDestroy.
     */
    private DatabaseReference mDatabaseReference;
    private ValueEventListener mListener;

    private boolean isComingFromDeepLink = false;

    /**
     * Orders entries from fewest to most votes, because the comparator
     * compares o1 to o2. Collections.sort is stable, so ties keep the input map's iteration order.
     * The LinkedHashMap preserves the sorted order for the caller. Values must be non-null.
     */
    private static Map<OptionModel, Integer> sortByValues(final Map<OptionModel, Integer> map)
    {
        List<Map.Entry<OptionModel, Integer>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Object>() {
            @SuppressWarnings("unchecked")
            public int compare(Object o1, Object o2) {
                // Example: with A=2, B=0 and C=1 the result order is B, C, A.
                return ((Map.Entry<OptionModel, Integer>) (o1)).getValue().compareTo(
                        ((Map.Entry<OptionModel, Integer>) (o2)).getValue());
            }
        });

        Map<OptionModel, Integer> result = new LinkedHashMap<>();
        for (Map.Entry<OptionModel, Integer> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey);

        titleTextView = (TextView) findViewById(R.id.textView);
        voteButton = (Button) findViewById(R.id.voteButton);
        viewVotesButton = (TextView) findViewById(R.id.detailsTextView);

        voteButton.setOnClickListener(this);

        Button commentButton = (Button) findViewById(R.id.commentButton);
        commentButton.setOnClickListener(this);

        // Recounts the whole votes node on every change rather than applying deltas, so each
        // snapshot fully replaces the previous chart data.
        mListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("onDataChange: %s", dataSnapshot.getChildren());
                // On the deep-link path this listener is attached before the survey fetch
                // completes. Snapshots arriving while mSurvey is still null are skipped, and the
                // votes are read again once the survey is there.
                if (mSurvey != null) {
                    // The total is the number of vote records under the node. The i counted below
                    // is the number of matched option selections, so a vote naming two options
                    // adds 1 here but 2 to i.
                    mSurvey.setTotalVotes((int)dataSnapshot.getChildrenCount());
                    FirebaseHelper.updateSurveyTotalVotes(mSurvey, mSurvey.getTotalVotes());

                    updateActionbar();
                    updateDetailsText(mSurvey);

                    // Every option starts at 0, so options with no votes still get a label and a
                    // zero slice or bar. The keys are the same option objects the loops below look
                    // up, so votes.get never returns null for them.
                    Map<OptionModel, Integer> votes = new HashMap<>();
                    for (OptionModel model : mSurvey.getOptions()) {
                        votes.put(model, 0);
                    }
                    int i = 0;
                    for (DataSnapshot voteSnapshot : dataSnapshot.getChildren()) {
                        VoteModel vote = voteSnapshot.getValue(VoteModel.class);
                        if (vote != null && vote.getOptionIds() != null) {
                            for (OptionModel model : mSurvey.getOptions()) {
                                // The break stops at the first matching id, so an option is
                                // counted once per vote even if its id repeats. Ids that match no
                                // option are ignored.
                                for (int id : vote.getOptionIds()) {
                                    if (model.getId() == id) {
                                        votes.put(model, votes.get(model) + 1);
                                        Timber.d("Vote [%d] : %d-%s", i++, id, model.getTitle());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Percentages are taken against i, not the stored total. Example: options 1
                    // and 2 with votes {1}, {1,2}, {2} give a total of 3 and i of 4, so each
                    // option shows 2*100/4 = 50.
                    updatePieChart(votes, i);
                    updateHorizontalBarChart(votes, i);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "onCancelled");
            }
        };

        // Set when arriving right after casting a vote; it triggers the comment prompt below.
        boolean isNewVote = getIntent().getExtras().getBoolean("key_new_vote", false);
        // A survey passed in the extras wins; the deep-link action is checked only without it.
        mSurvey = (SurveyModel) getIntent().getExtras().getSerializable("key_survey");

        if (mSurvey != null) {
            setupDatabaseRef(mSurvey.getId());

            updateActionbar();
            setupPieChart();
            setupHorizontalBarChart();

            titleTextView.setText(mSurvey.getTitle());
            updateDetailsText(mSurvey);

            manageButtonsVisibility();

        } else if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals("firebase.DEEPLINK_RESULTS")) {
                isComingFromDeepLink = true;

                // The votes listener is attached before the survey itself is loaded from the group
                // surveys node.
                String surveyId = getIntent().getExtras().getString("survey_id");
                setupDatabaseRef(surveyId);

                String groupId = getIntent().getExtras().getString("group_id");
                FirebaseDatabase.getInstance().getReference()
                        .child(getString(R.string.API_GROUP_SURVEYS))
                        .child(groupId)
                        .child(surveyId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                mSurvey = dataSnapshot.getValue(SurveyModel.class);
                                // A missing survey closes the screen.
                                if (mSurvey == null) {
                                    finish();
                                    return;
                                }

                                updateActionbar();
                                setupPieChart();
                                setupHorizontalBarChart();

                                titleTextView.setText(mSurvey.getTitle());
                                updateDetailsText(mSurvey);

                                manageButtonsVisibility();
                                // The charts were only just set up above, so this one-shot read of
                                // the votes node is what first fills them on this path.
                                mDatabaseReference.addListenerForSingleValueEvent(mListener);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Timber.e("onCancelled: %s", databaseError.getMessage());
                            }
                        });
            }
        }
        if (isNewVote) {
            // After a new vote, offers to add a comment. Yes opens the comment screen with the
            // survey and closes this one; no action is passed for no.
            DialogUtils.showAlertDialog(this, R.string.addcommentmsgtitle, R.string.addcommentmsgcontent, R.string.yes, R.string.no, true, new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_survey", mSurvey);
                    Intent intent = new Intent(SurveyActivity.this, CommentSurveyActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    finish();
                }
            }, null);
        }

        // Loads the square logo into the avatar view, caching the source data on disk.
        Glide.with(getBaseContext()).load(R.drawable.ic_logo_square).diskCacheStrategy(DiskCacheStrategy.SOURCE).crossFade().centerCrop().into((ImageView) findViewById(R.id.avatarImageView));
    }

    private void setupDatabaseRef(String surveyId) {
        mDatabaseReference = FirebaseDatabase.getInstance().getReference(getString(R.string.API_VOTES)).child(surveyId);
        // keepSynced keeps the client's local copy of this node updated. The live listener stays
        // attached until onDestroy.
        mDatabaseReference.keepSynced(true);
        mDatabaseReference.addValueEventListener(mListener);
    }

    public void manageButtonsVisibility() {
        // First pass: visible only for non-admins on an OPEN survey. The branches below can
        // override it, and the query result arrives later.
        voteButton.setVisibility(!EveyApp.getInstance().isAdminMode() && mSurvey.getStateValue() == BaseSurveyModel.SurveyState.OPEN ? View.VISIBLE : View.GONE);

        // Admins and the survey's author never get the vote button. The query in the other branch
        // needs mDatabaseReference, which is why setupDatabaseRef runs before this on both paths.
        if (EveyApp.getInstance().isAdminMode() || mSurvey.getUserId().equals(EveyApp.getInstance().getCurrentUser().getUid())) {
            voteButton.setVisibility(View.GONE);
        } else {
            mDatabaseReference.orderByChild("userId").equalTo(EveyApp.getInstance().getCurrentUser().getUid())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // Shown when the survey is not CLOSED and no vote record has the
                            // current user's id. This checks not-CLOSED, so any state other than
                            // CLOSED shows it here.
                            voteButton.setVisibility(mSurvey.getStateValue() != BaseSurveyModel.SurveyState.CLOSED && dataSnapshot.getChildrenCount() <= 0 ? View.VISIBLE : View.GONE);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.e(databaseError.toException(), "Hide Vote button if necessary");
                            // If the query fails, whether the user voted is unknown, so the button
                            // is shown unless the survey is CLOSED.
                            voteButton.setVisibility(mSurvey.getStateValue() == BaseSurveyModel.SurveyState.CLOSED ? View.GONE : View.VISIBLE);
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void updateActionbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The vote count is turned into a string for the format argument.
            actionBar.setTitle(getString(R.string.total_votes, "" + mSurvey.getTotalVotes()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void updateDetailsText(SurveyModel survey) {
        // With zero votes the text has no click listener, so the vote list opens only when there
        // are votes.
        if (mSurvey.getTotalVotes() > 0) {
            viewVotesButton.setText(getString(R.string.survey_vote_details, "" + survey.getTotalVotes()));
            viewVotesButton.setOnClickListener(this);
        } else {
            viewVotesButton.setText(getString(R.string.no_votes));
            viewVotesButton.setOnClickListener(null);
        }
    }

    /**
     * Sets the pie's look once: no description, a centre label, a hole radius of 45 and no legend,
     * since slice labels come from the data.
     */
    private void setupPieChart() {
        mPieChart = (PieChart) findViewById(R.id.pieChart);
        mPieChart.setVisibility(View.GONE);
        mPieChart.setDescription("");
        mPieChart.setCenterText("Votes");
        mPieChart.setCenterTextSize(10f);
        mPieChart.setHoleRadius(45f);
        mPieChart.setTransparentCircleRadius(50f);
        mPieChart.getLegend().setEnabled(false);
    }

    private void setupHorizontalBarChart() {
        mHorizontalBarChart = (HorizontalBarChart) findViewById(R.id.horizontalBarChart);

        mHorizontalBarChart.setDrawBarShadow(false);
        mHorizontalBarChart.setDrawValueAboveBar(true);
        mHorizontalBarChart.setDescription("");
        mHorizontalBarChart.setDrawGridBackground(false);
        mHorizontalBarChart.setMaxVisibleValueCount(60);
        mHorizontalBarChart.setPinchZoom(false);

        XAxis xAxis = mHorizontalBarChart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setGridLineWidth(0.1f);

        YAxis yLeft = mHorizontalBarChart.getAxisLeft();
        yLeft.setDrawAxisLine(true);
        yLeft.setDrawGridLines(true);
        yLeft.setGridLineWidth(0.1f);
        // Both value axes start at 0, the floor of the percentages plotted.
        yLeft.setAxisMinValue(0f);

        YAxis yRight = mHorizontalBarChart.getAxisRight();
        yRight.setDrawAxisLine(true);
        yRight.setDrawGridLines(false);
        yRight.setAxisMinValue(0f);

        // Bars grow in over 2500 ms when data is drawn.
        mHorizontalBarChart.animateY(2500);
        mHorizontalBarChart.getLegend().setEnabled(false);
    }

    /**
     * totalVotes here is the matched-selection count from the listener, not the survey's stored
     * total. Slices follow the HashMap's iteration order, which is unspecified, so slice order is
     * not tied to the bar chart's.
     */
    private void updatePieChart(Map<OptionModel, Integer> votes, int totalVotes) {
        if (mPieChartLabels == null) {
            mPieChartLabels = new ArrayList<>();
        } else {
            mPieChartLabels.clear();
        }
        if (mPieChartValues == null) {
            mPieChartValues = new ArrayList<>();
        } else {
            mPieChartValues.clear();
        }
        int i = 0;
        for (Map.Entry<OptionModel, Integer> entry : votes.entrySet()) {
            mPieChartLabels.add(entry.getKey().getTitle());
            // Entry index i ties each value to the label at the same position. With totalVotes at
            // 0, every slice is 0 rather than a division by zero. Otherwise the count times 100 is
            // cast to float before dividing, so 3 of 8 gives 37.5.
            mPieChartValues.add(new Entry(totalVotes > 0 ? (float)(entry.getValue()*100)/totalVotes : 0f, i++));
        }

        // After the first call the data set already wraps the refilled lists, so only a change
        // notice is needed. The first call builds it with the shared palette and white value text.
        if (mPieChart.getData() != null && mPieChart.getData().getDataSetCount() > 0) {
            mPieChart.getData().notifyDataChanged();
            mPieChart.notifyDataSetChanged();
        } else {
            PieDataSet dataSet = new PieDataSet(mPieChartValues, "");
            dataSet.setColors(Utils.COLORS);
            dataSet.setSliceSpace(2f);
            dataSet.setValueTextColor(Color.WHITE);
            dataSet.setValueTextSize(12f);
            PieData data = new PieData(mPieChartLabels, dataSet);
            mPieChart.setData(data);
        }

        mPieChart.notifyDataSetChanged();
        mPieChart.invalidate();
    }

    private void updateHorizontalBarChart(Map<OptionModel, Integer> votes, int totalVotes) {
        if (horizontalBarChartLabels == null) {
            horizontalBarChartLabels = new ArrayList<>();
        } else {
            horizontalBarChartLabels.clear();
        }
        if (horizontalBarChartValues == null) {
            horizontalBarChartValues = new ArrayList<>();
        } else {
            horizontalBarChartValues.clear();
        }

        // Unlike the pie, bars follow sortByValues, fewest votes first, so index 0 is the least
        // chosen option.
        votes = sortByValues(votes);

        int i = 0;
        for (Map.Entry<OptionModel, Integer> entry : votes.entrySet()) {
            // Labels carry the raw count while the bar length is the percentage, for example "Yes
            // (2 Votes)" with a bar of 50.
            horizontalBarChartLabels.add(entry.getKey().getTitle() + " (" + entry.getValue() + " Votes)");
            horizontalBarChartValues.add(new BarEntry(totalVotes > 0 ? (float) (entry.getValue() * 100) / totalVotes : 0f, i++));
        }

        if (mHorizontalBarChart.getData() != null && mHorizontalBarChart.getData().getDataSetCount() > 0) {
            mHorizontalBarChart.getData().notifyDataChanged();
            mHorizontalBarChart.notifyDataSetChanged();
        } else {
            BarDataSet dataSet = new BarDataSet(horizontalBarChartValues, "");
            dataSet.setColors(Utils.COLORS);
            BarData data = new BarData(horizontalBarChartLabels, dataSet);
            data.setValueTextSize(10f);
            mHorizontalBarChart.setData(data);
        }

        mHorizontalBarChart.notifyDataSetChanged();
        mHorizontalBarChart.invalidate();
    }

    @Override
    protected void onDestroy() {
        // Detaches the live votes listener so no further snapshots reach this activity. The
        // one-shot listeners end by themselves after their first result.
        mDatabaseReference.removeEventListener(mListener);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.voteButton: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_survey", mSurvey);
                Intent intent = new Intent(this, VoteActivity.class);
                // REORDER_TO_FRONT brings an existing vote screen forward instead of stacking a
                // new one, and this screen closes.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
                break;
            }
            case R.id.commentButton: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_survey", mSurvey);
                Intent intent = new Intent(this, CommentSurveyActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
            // Only reachable when updateDetailsText has set the listener, that is, with at least
            // one vote.
            case R.id.detailsTextView: {
                Bundle bundle = new Bundle();
                bundle.putSerializable("key_survey", mSurvey);
                Intent intent = new Intent(this, ViewVotesActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in updateActionbar just closes this screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
