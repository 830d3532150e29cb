/*
 * Binds one vote in a survey's list of votes, showing the vote time, the chosen answer and who
 * voted. If the survey hides all votes or the vote itself is anonymous, a fixed anonymous label
 * and default avatar are shown and no lookup is made. Otherwise a live listener on the voter's
 * user record replaces a "--" placeholder with their display name and avatar, falling back to a
 * generic name when the record is missing or has no uid.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class VoteViewHolder extends RecyclerView.ViewHolder {

    private final TextView userNameText;
    private final TextView timeText;
    private final TextView voteText;
    private final ImageView profileImageView;
    /**
     * Built once per holder and reused for the voter record listener on each bind.
     */
    private final RowListener userListener;

    public VoteViewHolder(View itemView) {
        super(itemView);
        userNameText = (TextView) itemView.findViewById(R.id.userNameText);
        timeText = (TextView) itemView.findViewById(R.id.timeText);
        profileImageView = (ImageView) itemView.findViewById(R.id.profileImageView);
        voteText = (TextView) itemView.findViewById(R.id.voteText);
        userListener = new RowListener(itemView);
    }

    public void bindToVote(SurveyModel survey, VoteModel vote, int position) {

        timeText.setText(Utils.convertDate(vote.getTimeStamp()));

        voteText.setText(Utils.getUserVote(survey, vote));

        // The previous vote's voter listener is removed, so it cannot fill this row.
        userListener.set(null, null);

        // Either flag makes the row anonymous; for example, a survey with public votes but a vote
        // marked anonymous still shows the anonymous label.
        boolean isAnonymous = false;

        if (survey.isVotesAnonymous() || vote.isAnonymous()) {
            isAnonymous = true;
        }

        if (isAnonymous) {
            profileImageView.setImageResource(R.drawable.default_avatar);
            userNameText.setText(R.string.anonymous_user);
        } else {

            profileImageView.setImageResource(R.drawable.default_avatar);

            // Placeholder name until the voter's record arrives; it stays if the read is
            // cancelled.
            userNameText.setText("--");

            userListener.set(FirebaseDatabase
                    .getInstance()
                    .getReference()
                    .child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(vote.getUserId()), new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            UserModel user = dataSnapshot.getValue(UserModel.class);
                            // A record is also treated as absent when its uid is null, so a node
                            // without a uid shows the generic name rather than a missing display
                            // name.
                            if (user == null || user.getUid() == null) {
                                userNameText.setText(userNameText.getContext().getString(R.string.evey_user));
                                return;
                            }

                            userNameText.setText(user.getDisplayName());
                            // The application context keeps the avatar load independent of the
                            // row's context.
                            Glide.with(EveyApp.getInstance())
                                    .load(user.getAvatarUrl())
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .crossFade()
                                    .fitCenter()
                                    .error(R.drawable.default_avatar)
                                    .into(profileImageView);
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // Only logs the error; the row keeps the placeholder name and default
                            // avatar.
                            Timber.e(databaseError.getMessage());
                        }
                    });
        }

    }

}
