/*
 * Selectable user row for invitations. bindToUser stores the adapter position in the row tag,
 * shows the display name and avatar, and mirrors the user's selected flag. A row tap reports the
 * position to the listener given at construction.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.UserModel;

/**
 * User view holder, supports selecting and display
 *
 */
public class UserToInviteViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameTextView;
    private final ImageView imageView;

    private final CheckBox checkbox;
    private UserToInviteCheckChangeListener listener;
    private final View view;

    public UserToInviteViewHolder(final View itemView, UserToInviteCheckChangeListener listener) {
        super(itemView);
        this.view = itemView;
        this.listener = listener;
        nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);
        imageView = (ImageView) itemView.findViewById(R.id.avatarImageView);

        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Display-only checkbox, so taps go to the row listener instead of toggling the box.
        checkbox.setClickable(false);

        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Reads the position stored by bindToUser, so a bind must precede any tap.
                    int pos = (int) view.getTag();
                    listener.onUserCheckChanged(pos);
                }
            });
        }
    }

    public void bindToUser(UserModel user, int position) {
        view.setTag(position);


        nameTextView.setText(user.getDisplayName());


        checkbox.setChecked(user.isSelected());
        // Glide uses the application context; a failed avatar load shows the default avatar.
        Glide.with(EveyApp.getInstance())
                .load(user.getAvatarUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .fitCenter()
                .error(R.drawable.default_avatar)
                .into(imageView);
    }

    public interface UserToInviteCheckChangeListener {
        void onUserCheckChanged(int position);
    }
}
