/*
 * Base binding for group rows: name, image, a role label with a member count, a survey count, and
 * a hidden-group marker. Subclasses call bindToGroup first and then add their own controls,
 * sharing the protected view and context. Every decision compares the group with the current user
 * from EveyApp and with its admin and kiosk flags.
 */
package com.solvelia.viewholder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder {
    protected final View view;
    private final TextView nameTextView;
    private final ImageView imageView;
    private final TextView labelTextView;
    private final TextView surveysCountTextView;
    private final TextView visibilityTextView;
    protected Context context;

    GroupViewHolder(View view) {
        super(view);
        this.view = view;
        this.context = view.getContext();
        nameTextView = (TextView) view.findViewById(R.id.nameTextView);
        imageView = (ImageView) view.findViewById(R.id.avatarImageView);
        labelTextView = (TextView) view.findViewById(R.id.labelTextView);
        surveysCountTextView = (TextView) view.findViewById(R.id.surveysCountTextView);
        visibilityTextView = (TextView) view.findViewById(R.id.visibilityTextView);
    }

    public void bindToGroup(GroupModel group) {
        UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        boolean isAdminMode = EveyApp.getInstance().isAdminMode();
        boolean isKioskModeEnabled = EveyApp.getInstance().isKioskModeEnabled();
        boolean isOwner = currentUser.getUid().equals(group.getOwnerId());
        // The owner is treated as a member even when absent from memberIds.
        boolean isMember = isOwner || (group.getMemberIds() != null && group.getMemberIds().contains(currentUser.getUid()));
        // The hidden marker shows only outside kiosk mode, only for a group that is not visible,
        // and only to its owner or in admin mode.
        visibilityTextView.setVisibility(!isKioskModeEnabled && !group.isVisible() && (isOwner || isAdminMode) ? View.VISIBLE : View.GONE);
        labelTextView.setVisibility(View.VISIBLE);
        // Label priority is owner, then member, then public; a private group the user is not part
        // of gets no label.
        if (isOwner) {
            labelTextView.setText(labelTextView.getContext().getString(R.string.group_owner_label));
        } else if (isMember) {
            labelTextView.setText(labelTextView.getContext().getString(R.string.group_member_label));
        } else if (group.isPublic()) {
            labelTextView.setText(labelTextView.getContext().getString(R.string.group_public_label));
        } else {
            labelTextView.setVisibility(View.GONE);
        }

        // the owner counts as a member too
        int membersCount = (group.getMemberIds() != null ? group.getMemberIds().size() : 0) + 1;
        // Example: two member ids give 3 and the plural string; a null list gives 1 and the
        // singular string.
        int stringRes = membersCount == 1 ? R.string.group_members_count_one : R.string.group_members_count;
        // Appended, not set, so the count follows the role text chosen above.
        labelTextView.append(" - " + String.format(context.getString(stringRes, membersCount)));

        nameTextView.setText(group.getName());
        Glide.with(EveyApp.getInstance())
                .load(group.getImage())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .placeholder(R.drawable.ic_logo_hexa)
                .error(R.drawable.ic_logo_hexa)
                .centerCrop()
                .into(imageView);
        // Zero or fewer surveys show the no-surveys text instead of a count; exactly one uses the
        // singular string.
        int taggedSurveys = group.getTotalSurveys();
        if (taggedSurveys > 0) {
            int stringId = taggedSurveys == 1 ? R.string.group_surveys_count_one : R.string.group_surveys_count;
            surveysCountTextView.setText(String.format(context.getString(stringId, taggedSurveys)));
        } else {
            surveysCountTextView.setText(context.getString(R.string.group_no_surveys));
        }
    }
}
