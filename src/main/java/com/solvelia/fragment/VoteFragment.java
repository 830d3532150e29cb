/*
 * Shows the voting screen for one survey and writes the current user's vote to the Firebase
 * Realtime Database. When the view is created, a persistent listener on the survey owner's user
 * record calls setupWidgets, which shows either a message (survey not open, or the user has
 * already voted) or one row per option built by showSurveyOptions. Tapping a single-choice row, or
 * the send button in multi-choice mode, goes through addVote for a confirmation dialog and then
 * sendVoteToServer, which stores the vote, updates the counters and sends push notifications.
 * After a short delay, postVoteActions leaves the screen, either by restarting MainActivity in
 * kiosk mode or by asking the registered listener to navigate up.
 */
package com.solvelia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.MainActivity;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.OptionModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Most asynchronous callbacks below check isAdded before touching views, because Firebase answers
 * can arrive after the fragment has been detached.
 */
public class VoteFragment extends Fragment {

    /**
     * Implemented by the host and called only from postVoteActions, after a vote has been stored
     * outside kiosk mode.
     */
    public interface VoteFragmentListener {
        void handleUpButton();
    }

    /**
     * With no arguments, mSurvey stays null and onCreateView attaches no owner listener, so the
     * screen stays empty until setupWidgets is called directly with a survey.
     */
    public static VoteFragment newInstance() {
        return new VoteFragment();
    }

    /**
     * The survey is stored as a Serializable under the "survey" key, which onCreate reads back;
     * because it goes into the fragment arguments, it survives the fragment being re-created.
     */
    public static VoteFragment newInstance(SurveyModel survey) {
        VoteFragment fragment = new VoteFragment();
        Bundle args = new Bundle();
        args.putSerializable("survey", survey);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The listener is held until unregisterVoteFragmentListener clears it; postVoteActions checks
     * it for null before calling it.
     */
    public void registerVoteFragmentListener(VoteFragmentListener listener) {
        this.listener = listener;
    }

    public void unregisterVoteFragmentListener() {
        this.listener = null;
    }

    private VoteFragmentListener listener;

    private SurveyModel mSurvey;
    /**
     * Read once in onCreate, although the onCancelled branch in setupWidgets reads the app setting
     * again.
     */
    private boolean mKioskModeEnabled;
    /**
     * True when votes are anonymous or anonymous votes are accepted; for example, isVotesAnonymous
     * false with isAcceptAnonymousVotes true gives true. It is copied onto each VoteModel and
     * decides whether the chosen options are shown back after sending.
     */
    private boolean mAnonymousSurvey;
    /**
     * Holds the latest owner record from the persistent listener; while it is still null,
     * sendVoteToServer sends no push to the owner.
     */
    private UserModel mSurveyOwnerUser;
    /**
     * The reference and the listener are both kept so onDestroyView can detach exactly the
     * listener that onCreateView attached.
     */
    private DatabaseReference mSurveyOwnerReference;
    private ValueEventListener mSurveyOwnerListener;
    /**
     * Makes sure the view count is raised at most once per fragment instance, even though
     * setupWidgets runs again on every change to the owner record.
     */
    private boolean mTotalViewsIncremented = false;

    private LinearLayout buttonsLayout;
    private TextView messageTextView;
    private ProgressBar progressBar;
    private CheckBox anonymousVoteCheckbox;
    private Button sendVoteButton;
    private View optionsHeaderView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Captured at creation, so a later change to the kiosk setting does not affect this
        // instance's row enabling or post-vote navigation.
        mKioskModeEnabled = EveyApp.getInstance().isKioskModeEnabled();

        // If the argument is missing, mSurvey stays null and no owner listener is attached.
        if (getArguments() != null && getArguments().containsKey("survey")) {
            mSurvey = (SurveyModel) getArguments().getSerializable("survey");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vote, container, false);

        // These views are looked up once per created view; the show methods below toggle them and
        // assume they exist.
        buttonsLayout = (LinearLayout) view.findViewById(R.id.buttonsLayout);
        messageTextView = (TextView) view.findViewById(R.id.messageTextView);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        anonymousVoteCheckbox = (CheckBox) view.findViewById(R.id.anonymousVoteCheckbox);
        sendVoteButton = (Button) view.findViewById(R.id.sendVoteButton);
        optionsHeaderView = view.findViewById(R.id.optionsHeaderView);

        if (mSurvey != null) {
            // This is a persistent listener, so every change to the owner's user record runs
            // setupWidgets again until the view is destroyed. The view-count guard in setupWidgets
            // keeps those repeat runs from counting extra views.
            mSurveyOwnerReference = FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS)).child(mSurvey.getUserId());
            mSurveyOwnerListener = mSurveyOwnerReference
                    .addValueEventListener(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Ensure that the fragment is still added.
                            if (!isAdded()) return;

                            // A path with no record maps to null, which leaves the screen as
                            // inflated, with no options and no message.
                            mSurveyOwnerUser = dataSnapshot.getValue(UserModel.class);
                            if (mSurveyOwnerUser == null) {
                                return;
                            }

                            setupWidgets(mSurvey, mSurveyOwnerUser);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.e("onCancelled: %s", databaseError.getMessage());
                        }
                    });
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching here pairs with the attach in onCreateView, so each re-created view has
        // exactly one owner listener.
        if (mSurveyOwnerReference != null) mSurveyOwnerReference.removeEventListener(mSurveyOwnerListener);
        super.onDestroyView();
    }

    /**
     * This is the public entry point, also driven by the owner listener. It records the survey and
     * owner, decides what to show, and starts two independent single reads: this user's own vote
     * and the whole votes node for the survey. The two reads can answer in either order. The vote
     * and view counters below are updated whichever display branch is taken.
     */
    public void setupWidgets(final SurveyModel survey, UserModel owner) {
        if (!isAdded()) {
            return;
        }

        mSurvey = survey;
        mAnonymousSurvey = mSurvey.isVotesAnonymous() || mSurvey.isAcceptAnonymousVotes();
        mSurveyOwnerUser = owner;
        // currentUser must be non-null, because its vote id is used to build the lookup path
        // below.
        final UserModel currentUser = EveyApp.getInstance().getCurrentUser();

        final DatabaseReference reference = FirebaseDatabase.getInstance().getReference();

        // Super admins see the options even on a closed survey; everyone else gets the disabled
        // message whenever the state isn't OPEN.
        if (!EveyApp.getInstance().isSuperAdminMode() && mSurvey.getStateValue()!= BaseSurveyModel.SurveyState.OPEN) {

            showMessage(getString(R.string.disabled_vote_message));

        } else {
            // The progress bar stays on screen until the single read below answers.
            showProgressBar();

            // Reads only the child votes/<surveyId>/<user vote id>, so a single lookup tells
            // whether this user already has a stored vote.
            reference.child(getString(R.string.API_VOTES)).child(mSurvey.getId())
                    .child(currentUser.generateUserVoteId()).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {

                            // Ensure that the fragment is still added.
                            if (!isAdded()) return;

                            VoteModel vote = dataSnapshot.getValue(VoteModel.class);

                            // Options are shown in admin or kiosk mode, when no vote is stored, or
                            // when the stored vote carries another uid; for example, a stored vote
                            // with the current uid in normal mode leads to the already-voted
                            // message instead.
                            if (EveyApp.getInstance().isAdminMode() || mKioskModeEnabled
                                    || vote == null || !TextUtils.equals(vote.getUserId(), currentUser.getUid())) {
                                showSurveyOptions();

                            } else {
                                // show message that users has already voted
                                String outputFormat = Utils.isToday(vote.getTimeStamp())
                                        ? "HH:mm"
                                        : "d MMM yyyy";

                                String date = Utils.convertDate(vote.getTimeStamp(), outputFormat);

                                showMessage(getString(R.string.survey_already_voted, date));
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError firebaseError) {
                            // Ensure that the fragment is still added.
                            if (!isAdded()) return;

                            // When the read fails, only admin or kiosk mode falls back to showing
                            // the options; in other modes the screen is left as it is.
                            if (EveyApp.getInstance().isAdminMode() || EveyApp.getInstance().isKioskModeEnabled()) {
                                Timber.e("onCancelled: %s", firebaseError.getMessage());
                                showSurveyOptions();
                            }
                        }
                    });
        }

        // Counts the children of votes/<surveyId>, one per stored vote, and writes that count
        // back, so the stored total is recomputed from the actual votes each time this runs; for
        // example, 7 children give totalVotes 7.
        reference.child(getString(R.string.API_VOTES)).child(mSurvey.getId()).addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Ensure that the fragment is still added.
                        if (!isAdded()) return;

                        // getChildrenCount returns a long, which is narrowed to the int the model
                        // holds.
                        mSurvey.setTotalVotes((int) dataSnapshot.getChildrenCount());
                        FirebaseHelper.updateSurveyTotalVotes(mSurvey, mSurvey.getTotalVotes());
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // not interested in this event
                    }
                });

        // check and increment total views in survey
        if (!mTotalViewsIncremented && mSurvey != null) {
            // The flag is set before the write, so repeat calls from the owner listener skip this
            // block even while the write is still pending. For example, a survey with 12 views
            // becomes 13, both locally and in the stored record.
            mTotalViewsIncremented = true;
            int totalViews = mSurvey.getTotalViews() + 1;
            mSurvey.setTotalViews(totalViews);
            FirebaseHelper.updateSurveyTotalViews(mSurvey, totalViews);
        }
    }

    /**
     * Reads the survey's group, then each member's user record with one independent read per
     * member, and sends a new-votes push to every member whose record differs from the current
     * user. None of these callbacks touch views, so they don't check isAdded.
     */
    private void sendNotificationNewVotes() {
        // read now: the group may arrive after the screen has closed and detached this fragment
        final String usersNode = getString(R.string.API_USERS);
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUPS)).child(mSurvey.getGroupId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        GroupModel group = dataSnapshot.getValue(GroupModel.class);

                        if (group != null) {
                            // Assumes getMemberIds is non-null whenever the group record exists.
                            for (String userId : group.getMemberIds()) {
                                FirebaseDatabase.getInstance().getReference().child(usersNode)
                                        .child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        UserModel user = dataSnapshot.getValue(UserModel.class);
                                        // Whether the voter is skipped depends on UserModel.equals
                                        // against the current user.
                                        if (user != null && !user.equals(EveyApp.getInstance().getCurrentUser())) {
                                            NotificationHelper.sendNewVotesPush(mSurvey, user.getPushToken());
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // Not interested in this event
                                    }
                                });
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Not interested in this event
                    }
                });
    }

    /**
     * This method, showMessage and showSurveyOptions each set the same four views into one of
     * three exclusive states; the send button is not changed here.
     */
    private void showProgressBar() {
        optionsHeaderView.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        messageTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void showMessage(String message) {
        optionsHeaderView.setVisibility(View.GONE);
        buttonsLayout.setVisibility(View.GONE);
        messageTextView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // The text goes through Utils.fromHtml, so message resources may carry markup.
        messageTextView.setText(Utils.fromHtml(message));
    }

    private void showSurveyOptions() {
        // This is called from database and task callbacks, so it returns early once the fragment
        // is detached or no survey is set.
        if (mSurvey == null || !isAdded()) {
            return;
        }

        final Activity activity = getActivity();

        optionsHeaderView.setVisibility(View.VISIBLE);
        buttonsLayout.setVisibility(View.VISIBLE);
        messageTextView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        List<OptionModel> optionModels = mSurvey.getOptions();
        // Sorts the list returned by getOptions in place; the rows below are numbered by their
        // position in it, starting at 1.
        Collections.sort(optionModels, new OptionModel.AlphabeticComparator());
        final int optionsSize = optionModels.size();

        // Clears rows left from an earlier call, since this runs again on each owner update and
        // after a failed send.
        buttonsLayout.removeAllViews();

        if (mSurvey.getTypeValue() == BaseSurveyModel.SurveyType.MULTI_CHOICE) {
            sendVoteButton.setVisibility(View.VISIBLE);
            // With a required count, the button starts by showing zero selected against that
            // count.
            if (mSurvey.getMultiChoiceOptionsRequired() > 0) {
                sendVoteButton.setText(getString(R.string.selected_choices_count, 0,
                        mSurvey.getMultiChoiceOptionsRequired()));
            }
            // Collects the options whose isSelected flag is set. With no selection a toast is
            // shown. With a required count, the vote is sent only when the selection matches it
            // exactly, and a toast is shown when the selection exceeds it; for example, with 2
            // required, 1 selected does nothing and 3 selected shows the too-many toast. Without a
            // required count, any non-empty selection is sent.
            sendVoteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // send vote
                    List<OptionModel> optionsSelected = new ArrayList<>();
                    for (int i = 0; i < optionsSize; i++) {
                        OptionModel option = mSurvey.getOptions().get(i);
                        if (option.isSelected()) {
                            optionsSelected.add(option);
                        }
                    }

                    // Turned into an array so it can be passed to the varargs addVote.
                    OptionModel[] options = optionsSelected.toArray(new OptionModel[optionsSelected.size()]);

                    if (optionsSelected.size() == 0) {
                        Toast.makeText(activity, R.string.no_option_selected, Toast.LENGTH_SHORT).show();

                    } else if (mSurvey.getMultiChoiceOptionsRequired() > 0) {
                        if (optionsSelected.size() == mSurvey.getMultiChoiceOptionsRequired()) {
                            addVote(activity, options);

                        } else if (optionsSelected.size() > mSurvey.getMultiChoiceOptionsRequired()) {
                            Toast.makeText(activity, R.string.too_many_options_selected, Toast.LENGTH_SHORT).show();
                        }

                    } else {
                        addVote(activity, options);
                    }
                }
            });

            for (int i = 0; i < optionsSize; i++) {
                final int position = i;
                final OptionModel option = mSurvey.getOptions().get(position);
                // the new checkbox starts unchecked, and so does the selection kept on the option
                option.setSelected(false);
                // Inflated without a parent, so its layout params come from the addView call
                // below.
                final ViewGroup voteButtonLayout = (ViewGroup) getActivity().getLayoutInflater()
                        .inflate(R.layout.view_vote_button, null, false);
                // Colours cycle through Utils.COLORS by position; with four colours, for example,
                // option index 5 gets COLORS[1].
                voteButtonLayout.setBackgroundColor(Utils.COLORS[position % Utils.COLORS.length]);
                final CheckBox checkBox = (CheckBox) voteButtonLayout.findViewById(R.id.checkbox);
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
                checkBox.setButtonDrawable(R.drawable.option_checkbox_button);
                checkBox.setText((position + 1) + ")  " + option.getTitle());
                checkBox.setEllipsize(TextUtils.TruncateAt.END);
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The margins are raw pixels, not density-scaled units.
                parms.setMargins(64, 8, 64, 8);
                // A row is disabled only in admin mode without kiosk mode; kiosk mode always
                // enables voting.
                checkBox.setEnabled(mKioskModeEnabled || !EveyApp.getInstance().isAdminMode());
                checkBox.setGravity(Gravity.START);

                // Load option image
                String optionImage = option.getImage();
                // The image view stays hidden unless the option has an image; Glide caches the
                // source image on disk and crops it to fill the view.
                if (!TextUtils.isEmpty(optionImage)) {
                    ImageView imageView = (ImageView) voteButtonLayout.findViewById(R.id.imageView);
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(getActivity())
                            .load(optionImage)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .centerCrop()
                            .into(imageView);
                }

                buttonsLayout.addView(voteButtonLayout, parms);

                // Each toggle stores the state on the option, recolours the row green or back to
                // its cycle colour, recounts the selection and restyles the send button.
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        option.setSelected(isChecked);
                        voteButtonLayout.setBackgroundColor(isChecked ? Color.parseColor("#339955") :
                                Utils.COLORS[position % Utils.COLORS.length]);

                        int selected = 0;

                        // Recounting every option, rather than adjusting a running total, keeps
                        // the count right whatever order the toggles arrive in.
                        for (int x = 0; x < mSurvey.getOptions().size(); x++) {
                            OptionModel optionSelected = mSurvey.getOptions().get(x);

                            if (optionSelected.isSelected()) {
                                selected++;
                            }
                        }

                        // Below or above the required count, the button shows the running count on
                        // a transparent background and every checkbox is enabled. At exactly the
                        // count, it switches to the confirm style and unchecked boxes are
                        // disabled; for example, with 2 required, checking a second option locks
                        // the rest, and unchecking either one unlocks them all.
                        if (mSurvey.getMultiChoiceOptionsRequired() > 0) {
                            if (selected != mSurvey.getMultiChoiceOptionsRequired()) {
                                sendVoteButton.setText(getString(R.string.selected_choices_count, selected,
                                        mSurvey.getMultiChoiceOptionsRequired()));
                                sendVoteButton.setTextColor(Color.BLACK);
                                sendVoteButton.setBackgroundColor(ContextCompat.getColor(getContext(),
                                        android.R.color.transparent));
                                // enable all options while the required count isn't reached
                                for (int c = 0; c < buttonsLayout.getChildCount(); c++) {
                                    View child = buttonsLayout.getChildAt(c);
                                    CheckBox cb = (CheckBox) child.findViewById(R.id.checkbox);
                                    cb.setEnabled(true);
                                }

                            } else {
                                sendVoteButton.setText(getString(R.string.send_vote));
                                sendVoteButton.setBackground(ContextCompat.getDrawable(getContext(),
                                        R.drawable.selector_confirm_vote_button));
                                sendVoteButton.setTextColor(Color.WHITE);

                                // enable only checked options
                                for (int c = 0; c < buttonsLayout.getChildCount(); c++) {
                                    View child = buttonsLayout.getChildAt(c);
                                    CheckBox cb = (CheckBox) child.findViewById(R.id.checkbox);
                                    cb.setEnabled(cb.isChecked());
                                }
                            }
                        } else {
                            // Without a required count, the button is blank and transparent while
                            // nothing is checked, and takes the confirm style once anything is
                            // checked.
                            if (selected == 0) {
                                sendVoteButton.setText("");
                                sendVoteButton.setTextColor(Color.BLACK);
                                sendVoteButton.setBackgroundColor(ContextCompat.getColor(getContext(),
                                        android.R.color.transparent));

                            } else {
                                sendVoteButton.setText(getString(R.string.send_vote));
                                sendVoteButton.setBackground(ContextCompat.getDrawable(getContext(),
                                        R.drawable.selector_confirm_vote_button));
                                sendVoteButton.setTextColor(Color.WHITE);
                            }
                        }

                    }
                });
            }
        } else { // Regular Survey/Poll
            // Single-choice surveys have no send button; tapping a row starts the vote directly.
            sendVoteButton.setVisibility(View.GONE);

            for (int i = 0; i < optionsSize; i++) {
                final int position = i;
                final OptionModel option = mSurvey.getOptions().get(position);
                final ViewGroup voteButtonLayout = (ViewGroup) getActivity().getLayoutInflater()
                        .inflate(R.layout.view_vote_button, null, false);
                voteButtonLayout.setBackgroundColor(Utils.COLORS[position % Utils.COLORS.length]);
                Button button = (Button) voteButtonLayout.findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
                button.setTextColor(ContextCompat.getColor(activity, android.R.color.white));
                button.setText((position + 1) + ")  " + option.getTitle());
                button.setEllipsize(TextUtils.TruncateAt.END);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22.0f);
                // Uses the same enabling rule as the checkboxes: disabled only in admin mode
                // without kiosk mode.
                button.setEnabled(mKioskModeEnabled || !EveyApp.getInstance().isAdminMode());
                LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // Narrower pixel margins than the multi-choice rows.
                parms.setMargins(32, 8, 32, 8);

                // Load option image
                String optionImage = option.getImage();
                if (!TextUtils.isEmpty(optionImage)) {
                    ImageView imageView = (ImageView) voteButtonLayout.findViewById(R.id.imageView);
                    imageView.setVisibility(View.VISIBLE);
                    Glide.with(getActivity())
                            .load(optionImage)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .centerCrop()
                            .into(imageView);
                }

                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the single option as a one-element varargs array.
                        addVote(activity, option);
                    }
                });

                buttonsLayout.addView(voteButtonLayout, parms);
            }
        }
    }

    /**
     * Hides the rows and builds the vote from the current user, the chosen options and the current
     * timestamp, so the timestamp marks when the choice was made rather than when it was
     * confirmed. The dialog lists each title on its own line after "- "; for example, "Red" and
     * "Blue" give "\n- Red\n- Blue". Confirming calls sendVoteToServer, and going back shows the
     * rows again.
     */
    private void addVote(final Activity activity, final OptionModel... options) {
        buttonsLayout.setVisibility(View.GONE);

        final VoteModel vote = new VoteModel(EveyApp.getInstance().getCurrentUser(), options, Utils.getCurrentTimeStamp());
        vote.setAnonymous(mAnonymousSurvey);

        StringBuilder sb = new StringBuilder();
        for (OptionModel option : options) {
            sb.append("\n");
            sb.append("- ");
            sb.append(option.getTitle());
        }

        DialogUtils.showAlertDialog(activity, getString(R.string.confirm_vote), sb.toString(),
                getString(R.string.confirm), getString(R.string.back),
                false,
                new Runnable() {
                    @Override
                    public void run() {
                        sendVoteToServer(activity, vote, options);
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        buttonsLayout.setVisibility(View.VISIBLE);
                    }
                }
        );
    }

    /**
     * Shows the progress bar and writes the vote to votes/<surveyId>/<vote id>. The success and
     * failure listeners are scoped to the activity, so the Tasks API removes them when that
     * activity stops.
     */
    private void sendVoteToServer(final Activity activity, final VoteModel vote, final OptionModel[] options) {
        showProgressBar();

        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_VOTES)).child(mSurvey.getId())
                .child(vote.getId()).setValue(vote)
                .addOnSuccessListener(activity, new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Timber.d("addVote - onSuccess");
                        // Only show a message if the survey is not anonymous.
                        if (!mAnonymousSurvey) {
                            showMessage(getString(R.string.survey_user_vote, Utils.getUserVote(mSurvey, vote)));
                        }

                        // Raises the local total by one and writes it; the next run of
                        // setupWidgets recomputes it from the stored vote children.
                        mSurvey.setTotalVotes(mSurvey.getTotalVotes() + 1);
                        FirebaseHelper.updateSurveyTotalVotes(mSurvey, mSurvey.getTotalVotes());

                        if (mSurveyOwnerUser != null) {
                            NotificationHelper.sendVotePush(mSurveyOwnerUser, mSurvey, mSurvey.getGroupId());
                        }

                        // Members are notified at milestones of 5, 10 and 50 votes and at every
                        // multiple of 100; for example, reaching 50 or 200 triggers it, while 51
                        // does not.
                        if (mSurvey.getTotalVotes() == 5 || mSurvey.getTotalVotes() == 10 ||
                                mSurvey.getTotalVotes() == 50 || (mSurvey.getTotalVotes() % 100) == 0) {
                            sendNotificationNewVotes();
                        }

                        // The Handler uses the looper of the thread running this callback, and the
                        // result message stays visible for 500 ms before postVoteActions runs.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                postVoteActions();
                            }
                        }, 500);
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Timber.e(e, "addVote - onFailure");
                        // Restores the option rows before showing the error dialog. Try again
                        // reruns addVote with the same options, which builds a new vote with a new
                        // timestamp and asks for confirmation again.
                        showSurveyOptions();

                        DialogUtils.showAlertDialog(activity, R.string.failedaddvote,
                                R.string.failedvotemsg, R.string.tryagain,
                                R.string.cancel, true,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        addVote(activity, options);
                                    }
                                },
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Cancel shows the option rows again.
                                        buttonsLayout.setVisibility(View.VISIBLE);
                                    }
                                });
                    }
                });
    }

    /**
     * Runs from a delayed runnable, so the fragment may already be detached; in that case it does
     * nothing. Outside kiosk mode, if no listener is registered, nothing happens either.
     */
    protected void postVoteActions() {
        if (!isAdded()) {
            return;
        }

        // In kiosk mode, restart at the MainActivity; otherwise let the listener navigate up.
        Activity activity = getActivity();
        if (activity != null && mKioskModeEnabled) {
            Intent intent = new Intent(activity, MainActivity.class);
            // NEW_TASK together with CLEAR_TASK finishes every activity in the current task, so
            // MainActivity starts as the only activity and back cannot return to this survey.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        } else if (listener != null) {
            listener.handleUpButton();
        }
    }
}
