/*
 * Binds one of a user's votes to a list row, showing the survey it belongs to. Each bind clears
 * the row, reads the whole group surveys node once and picks out the vote's survey; if none
 * matches or the read is cancelled, the row collapses to zero height. Otherwise the title, the
 * chosen answer, both dates, the survey image and a click handler are set, and then a live
 * listener on the survey owner's user record fills in their name and avatar. The surveyListener
 * field records which read belongs to the current bind, so replies from reads started by earlier
 * binds of this recycled holder are dropped.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

/**
 * Holders are reused for other votes, so every field set here must be reset or overwritten by each
 * bind.
 */
public class UserVoteViewHolder extends RecyclerView.ViewHolder {

    private final ImageView photoImageView;
    private final ImageView imageView;
    private final TextView userTextView;
    private final TextView voteText;
    private final TextView timeTextView;
    private View view;
    private final TextView userVoteTextView;
    private final UserVoteClickListener userVoteClickListener;
    /**
     * Identity token for the latest survey read: each bind replaces it, and callbacks compare
     * themselves against it to tell whether they are stale.
     */
    private ValueEventListener surveyListener;
    /**
     * Built once per holder around the item view and reused across binds for the owner's record
     * listener.
     */
    private final RowListener userListener;

    public UserVoteViewHolder(View itemView, UserVoteClickListener listener) {
        super(itemView);
        this.view = itemView;
        this.userVoteClickListener = listener;
        this.photoImageView = (ImageView) itemView.findViewById(R.id.photoImageView);
        this.imageView = (ImageView) itemView.findViewById(R.id.avatarImageView);
        this.userTextView = (TextView) itemView.findViewById(R.id.userTextView);
        this.voteText = (TextView) itemView.findViewById(R.id.voteText);
        this.timeTextView = (TextView) itemView.findViewById(R.id.timeTextView);
        this.userVoteTextView = (TextView) itemView.findViewById(R.id.userVoteTextView);
        userListener = new RowListener(itemView);
    }

    public void bindToUserVote(final VoteModel vote) {
        // Clears what a previous bind set, so old survey text, image and click target are not
        // shown while the new read is pending.
        this.view.setOnClickListener(null);
        this.voteText.setText("");
        this.userVoteTextView.setText("");
        this.timeTextView.setText("");
        photoImageView.setImageResource(R.drawable.image_placeholder);
        // The previous vote's owner listener is removed, and a survey read still pending for it is
        // ignored when it returns.
        userListener.set(null, null);
        // Reads the entire surveys node once per bind; a single-value listener fires one time and
        // is then removed by Firebase.
        FirebaseDatabase.getInstance()
                .getReference()
                .child(this.view.getContext().getString(R.string.API_GROUP_SURVEYS))
                .addListenerForSingleValueEvent(surveyListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A later bind has replaced the field, so this reply belongs to a vote no
                        // longer shown here and must not touch the row.
                        if (surveyListener != this) {
                            return;
                        }
                        // Looks up the survey matching the vote's survey id in the snapshot; null
                        // means it was not found.
                        final SurveyModel survey = FirebaseHelper.findGroupSurvey(dataSnapshot, vote.getSurveyId());
                        if (survey == null) {
                            hideCurrentItem();
                            return;
                        }

                        // Restores the height, because an earlier bind of this recycled view may
                        // have collapsed it to zero.
                        view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        // The click handler captures the survey found for this bind, so a click
                        // passes that survey to the listener.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (userVoteClickListener != null) {
                                    userVoteClickListener.onItemClicked(survey);
                                }
                            }
                        });


                        voteText.setText(survey.getTitle());
                        // The user_vote_at string gets two arguments: the answer text built from
                        // the survey and the vote, and the vote's converted timestamp.
                        userVoteTextView.setText(
                                view.getResources().getString(R.string.user_vote_at,
                                        Utils.getUserVote(survey, vote),
                                        Utils.convertDate(vote.getTimeStamp())));

                        // This date is the survey's own creation time, unlike the vote time shown
                        // above.
                        timeTextView.setText(view.getResources().getString(R.string.created_at, Utils.convertDate(survey.getTimeStamp())));

                        // A null or empty URL skips Glide, leaving the placeholder set during the
                        // reset. The application context is used because this read may return
                        // after the screen has been destroyed.
                        if (survey.getImage() != null && !survey.getImage().isEmpty()) {
                            Glide.with(EveyApp.getInstance())
                                    .load(survey.getImage()).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .crossFade()
                                    .centerCrop()
                                    .error(R.drawable.image_placeholder)
                                    .placeholder(R.drawable.image_placeholder)
                                    .into(photoImageView);
                        }

                        // Shown until the owner's record arrives, and kept if that record has no
                        // avatar that loads.
                        imageView.setImageResource(R.drawable.default_avatar);
                        // Unlike the survey read, this listener stays registered while the row is
                        // shown and runs again on every change to the owner's record.
                        userListener.set(FirebaseDatabase.getInstance()
                                .getReference()
                                .child(view.getContext().getString(R.string.API_USERS))
                                .child(survey.getUserId()), new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // A missing user node yields a null value, which falls
                                        // through to the generic name below.
                                        final UserModel user = dataSnapshot.getValue(UserModel.class);
                                        if (user == null) {
                                            userTextView.setText(userTextView.getContext().getString(R.string.evey_user));
                                            return;
                                        }

                                        userTextView.setText(user.getDisplayName());
                                        // The avatar is fitted inside the view, and a failed load
                                        // shows the default avatar.
                                        Glide.with(view.getContext())
                                                .load(user.getAvatarUrl())
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .crossFade()
                                                .fitCenter()
                                                .error(R.drawable.default_avatar)
                                                .into(imageView);
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {

                                    }
                                });
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Same stale check as on success, so a cancelled read from an earlier bind
                        // cannot collapse the current row.
                        if (surveyListener != this) {
                            return;
                        }
                        hideCurrentItem();
                    }

                    // Collapses the row when its survey can't be shown
                    private void hideCurrentItem() {
                        // Zero height hides the row without removing it from the adapter, and
                        // clearing the click stops taps on it.
                        view.getLayoutParams().height = 0;
                        view.setOnClickListener(null);
                    }
                });
    }

    public interface UserVoteClickListener {
        void onItemClicked(SurveyModel clickedItem);
    }
}
