/*
 * Renders one comment row: the date, the body text parsed as HTML, and the author's name and
 * avatar, which arrive later from the users node of the Firebase Realtime Database. bindToComment
 * fills the fixed parts at once and resets the avatar to a default. It then hands a user reference
 * and a callback to the row's RowListener, and that callback sets the name and starts a Glide
 * avatar load. Row taps are forwarded to the click listener given at construction.
 */
package com.solvelia.viewholder;

import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.CommentModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class CommentViewHolder extends RecyclerView.ViewHolder{
    private final TextView userNameText;
    private final TextView timeText;
    private final TextView commentText;
    private final ImageView profileImageView;
    private final View view;
    /**
     * Optional; when null, row taps do nothing.
     */
    private final View.OnClickListener clickListener;
    /**
     * Created once per holder and reused for every comment this row is bound to; each bind passes
     * it a new reference and callback through set.
     */
    private final RowListener userListener;

    public CommentViewHolder(View itemView, View.OnClickListener clickListener) {
        super(itemView);
        this.view = itemView;
        this.clickListener = clickListener;
        userNameText = (TextView) itemView.findViewById(R.id.userNameText);
        timeText = (TextView) itemView.findViewById(R.id.timeText);
        commentText = (TextView) itemView.findViewById(R.id.commentText);
        profileImageView = (ImageView) itemView.findViewById(R.id.profileImageView);
        userListener = new RowListener(itemView);
    }

    public void bindToComment(final CommentModel model) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null){
                    clickListener.onClick(v);
                }
            }
        });
        timeText.setText(Utils.convertDate(model.getTimeStamp()));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Newlines become <br/> because HTML parsing treats a raw newline as ordinary
            // whitespace; from API 24 the two-argument fromHtml is used with the CSS-colour flag,
            // and older versions use the single-argument form.
            commentText.setText(Html.fromHtml(model.getContent().replaceAll("\n", "<br/>").trim(), Html.FROM_HTML_OPTION_USE_CSS_COLORS));
        } else {
            commentText.setText(Html.fromHtml(model.getContent().replaceAll("\n", "<br/>").trim()));
        }
        // Reset before the lookup so a reused row does not show the previous author's avatar while
        // the new record loads.
        profileImageView.setImageResource(R.drawable.default_avatar);
        // The listener fires again on every later change to this user node, not just once, while
        // the row shows this comment.
        userListener.set(FirebaseDatabase.getInstance().getReference().child(EveyApp.getInstance().getString(R.string.API_USERS))
                .child(model.getUserId()), new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                UserModel user = dataSnapshot.getValue(UserModel.class);
                // A missing user node deserialises to null, so the row shows a generic user label
                // and keeps the default avatar.
                if (user == null) {
                    userNameText.setText(userNameText.getContext().getString(R.string.evey_user));
                } else {
                    userNameText.setText(user.getDisplayName());
                    // Glide is given the application context, so the load is not tied to an
                    // activity; a failed load shows the default avatar.
                    Glide.with(EveyApp.getInstance())
                            .load(user.getAvatarUrl())
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .crossFade()
                            .fitCenter()
                            .error(R.drawable.default_avatar)
                            .into(profileImageView);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }
}
