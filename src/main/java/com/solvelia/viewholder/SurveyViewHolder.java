/*
 * Renders a survey card: category icon and label, title, date, state label, vote, comment and view
 * counts, an optional photo, and the author's name fetched from the Firebase users node.
 * bindToSurvey sets every fixed field on each call so a reused card shows nothing from its last
 * survey. It then passes a users reference and callback to the card's RowListener. Card, share and
 * author-name taps go to the OnSurveyClickListener, which may be null, and the EveyApp kiosk flag
 * hides the share icon and the state label.
 */
package com.solvelia.viewholder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class SurveyViewHolder extends RecyclerView.ViewHolder {
    private final TextView timeTextView;
    private final TextView titleTextView;
    private final ImageView photoImageView;
    private final TextView totalVotesTextView;
    private final ImageView shareImageView;
    private final TextView totalViewsTextView;
    private final TextView totalCommentsTextView;
    private final TextView userTextView;
    private final ImageView avatarImageView;
    /**
     * Not final, but assigned only in the constructor; every bind hides it.
     */
    private View groupLayout;
    private final TextView groupNameTextView;
    private final TextView visibilityTextView;

    private final ImageView categoryImageView;
    private final TextView categoryTextView;

    private final View view;
    private final OnSurveyClickListener surveyClickListener;
    /**
     * One per holder and reused across binds; each bind gives it the new author reference and
     * callback.
     */
    private final RowListener userListener;

    public SurveyViewHolder(View itemView, OnSurveyClickListener surveyClickListener) {
        super(itemView);
        this.view = itemView;
        this.surveyClickListener = surveyClickListener;

        timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
        titleTextView = (TextView) itemView.findViewById(R.id.voteText);
        userTextView = (TextView) itemView.findViewById(R.id.userTextView);
        totalVotesTextView = (TextView) itemView.findViewById(R.id.totalVotesTextView);
        shareImageView = (ImageView) itemView.findViewById(R.id.shareImageView);
        totalViewsTextView = (TextView) itemView.findViewById(R.id.totalViewsTextView);
        totalCommentsTextView = (TextView) itemView.findViewById(R.id.totalCommentsTextView);
        photoImageView = (ImageView) itemView.findViewById(R.id.photoImageView);
        avatarImageView = (ImageView) itemView.findViewById(R.id.avatarImageView);
        groupLayout = itemView.findViewById(R.id.groupLayout);
        groupNameTextView = (TextView) itemView.findViewById(R.id.groupNameTextView);
        visibilityTextView = (TextView) itemView.findViewById(R.id.visibilityTextView);
        categoryImageView = (ImageView) itemView.findViewById(R.id.categoryImageView);
        categoryTextView = (TextView) itemView.findViewById(R.id.categoryTextView);
        userListener = new RowListener(itemView);
    }

    public void bindToSurvey(final SurveyModel survey) {
        // Application context, so Glide loads and string lookups do not depend on an activity.
        final Context context = EveyApp.getInstance();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surveyClickListener != null) {
                    surveyClickListener.onSurveyClicked(survey);
                }
            }
        });
        // The icon and the text both come from the raw category string; see getCategoryImage for
        // the accepted names.
        categoryImageView.setImageResource(getCategoryImage(survey.getCategory()));
        categoryTextView.setText(survey.getCategory());

        totalCommentsTextView.setVisibility(View.VISIBLE);
        totalVotesTextView.setVisibility(View.VISIBLE);

        // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift; the
        // icon is hidden in kiosk mode or while the survey is pending.
        shareImageView.setVisibility(EveyApp.getInstance().isKioskModeEnabled()
                || survey.getStateValue() == BaseSurveyModel.SurveyState.PENDING ? View.INVISIBLE : View.VISIBLE);
        shareImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (surveyClickListener != null) {
                    surveyClickListener.onShareClicked(survey);
                }
            }
        });
        timeTextView.setText(Utils.convertDate(survey.getTimeStamp()));
        titleTextView.setText(survey.getTitle());
        // Outside kiosk mode the label is always shown, but it is empty for states other than
        // pending or closed.
        visibilityTextView.setVisibility(EveyApp.getInstance().isKioskModeEnabled() ? View.GONE : View.VISIBLE);
        if (survey.getStateValue() == BaseSurveyModel.SurveyState.PENDING) {
            visibilityTextView.setText(R.string.survey_disabled);
        } else if (survey.getStateValue() == BaseSurveyModel.SurveyState.CLOSED) {
            visibilityTextView.setText(R.string.survey_closed);
        } else {
            visibilityTextView.setText("");
        }

        totalVotesTextView.setText(String.valueOf(survey.getTotalVotes()));
        totalCommentsTextView.setText(String.valueOf(survey.getTotalComments()));
         totalViewsTextView.setText(String.valueOf(survey.getTotalViews()));
        // The avatar is set to the app logo first; the author callback below replaces it, with the
        // default avatar, only when no user record exists.
        Glide.with(context)
                .load(R.drawable.ic_logo_square)
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .fitCenter()
                .into(avatarImageView);
        // The listener fires again on every later change to the author record, rerunning this
        // callback, while the card shows this survey.
        userListener.set(FirebaseDatabase.getInstance().getReference().child(context.getString(R.string.API_USERS))
                .child(survey.getUserId()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                final UserModel user = dataSnapshot.getValue(UserModel.class);
                // A missing author record gives null, so the card shows a generic user label and
                // the default avatar.
                if (user == null) {
                    userTextView.setText(userTextView.getContext().getString(R.string.evey_user));
                    avatarImageView.setImageResource(R.drawable.default_avatar);
                } else {
                    userTextView.setText(user.getDisplayName());
                    // The author-name tap is wired only after the record loads, and it reports the
                    // loaded UserModel.
                    userTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (surveyClickListener != null) {
                                surveyClickListener.onUserClicked(user);
                            }
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
        // isEmpty covers both null and empty strings, so a survey with no image drops the photo
        // view entirely instead of leaving a gap.
        if (TextUtils.isEmpty(survey.getImage())) {
            photoImageView.setVisibility(View.GONE);
        } else {
            photoImageView.setVisibility(View.VISIBLE);
            Glide.with(context)
                    .load(survey.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .centerCrop()
                    .error(R.drawable.image_placeholder)
                    .placeholder(R.drawable.image_placeholder)
                    .into(photoImageView);
        }

        // Group details are always hidden by this binding.
        groupLayout.setVisibility(View.GONE);
    }

    /**
     * Maps a category name to its icon by exact, case-sensitive match; each icon accepts a plain
     * name and a unicode-escaped alternative. For example, "Culture" gives ic_culture, while
     * "culture" or any unknown name gives ic_category. The name must not be null, since a switch
     * on a null String throws NullPointerException.
     */
    private int getCategoryImage(String categoryName) {
        switch (categoryName) {
            case "Services Municipaux":
            case "\u062e\u062f\u0645\u0629 \u0627\u0644\u0628\u0644\u062f\u064a\u0627\u062a":
                return R.drawable.ic_services;
            case "Culture":
            case "\u062b\u0642\u0627\u0641\u0629":
                return R.drawable.ic_culture;
            case "Education":
            case "\u0627\u0644\u062a\u0639\u0644\u064a\u0645":
                return R.drawable.ic_education;
            case "Sports":
            case "\u0631\u064a\u0627\u0636\u0629":
                return R.drawable.ic_sports;
            default:
                return R.drawable.ic_category;
        }
    }

    /**
     * The card triggers onSurveyClicked, onShareClicked and onUserClicked, and each model passed
     * is non-null.
     */
    public interface OnSurveyClickListener {
        void onGroupClicked(@NonNull GroupModel groupModel);

        void onSurveyClicked(@NonNull SurveyModel surveyModel);

        void onUserClicked(@NonNull UserModel userModel);

        void onShareClicked(@NonNull SurveyModel surveyModel);
    }
}
