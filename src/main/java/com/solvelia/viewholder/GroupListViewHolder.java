/*
 * Extends the shared group row with an action button that lets the current user join or unlock a
 * public group they neither own nor belong to. bindToGroup first runs the base binding and then
 * wires the row tap. It then sets the button's visibility, label and icon from the group's flags,
 * the user's membership and the app's admin modes.
 */
package com.solvelia.viewholder;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

public class GroupListViewHolder extends GroupViewHolder  {
    /**
     * May be null; then row taps are not wired and the join button does nothing.
     */
    private GroupViewClickListener groupViewClickListener;
    private final Button actionButton;

    public GroupListViewHolder(final View view, GroupViewClickListener groupViewClickListener) {
        super(view);
        this.groupViewClickListener = groupViewClickListener;
        actionButton = (Button) view.findViewById(R.id.actionButton);
    }

    @Override
    public void bindToGroup(final GroupModel group) {
        super.bindToGroup(group);
        Context context = actionButton.getContext();
        if (groupViewClickListener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupViewClickListener.onGroupItemClicked(group);
                }
            });
        }

        UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        boolean isOwner = TextUtils.equals(currentUser.getUid(), group.getOwnerId());
        // Membership counts if either side records it: the user's group id list or the group's
        // member id list, and either list may be null.
        boolean isMember = (currentUser.getGroupIds() != null && currentUser.getGroupIds().contains(group.getId()))
                || (group.getMemberIds() != null && group.getMemberIds().contains(currentUser.getUid()));
        if (group.isPublic() && !isOwner && !isMember) {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (groupViewClickListener != null) {
                        groupViewClickListener.onGroupJoinClicked(group);
                    }
                }
            });
            // Join text with the drawables cleared, so a reused row does not keep the lock icon
            // from a password group.
            if (!group.hasPassword()) {
                actionButton.setText(context.getString(R.string.join));
                actionButton.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                // In admin or super-admin mode, a password group shows no button at all.
                if (EveyApp.getInstance().isAdminMode() || EveyApp.getInstance().isSuperAdminMode()) {
                    actionButton.setVisibility(View.GONE);
                } else {
                    actionButton.setText(context.getString(R.string.unlock));
                    actionButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context,
                            R.drawable.ic_lock_coumpound), null, null, null);
                }
            }
        } else {
            actionButton.setVisibility(View.GONE);
        }
    }

    /**
     * Only onGroupItemClicked and onGroupJoinClicked are called from this holder.
     */
    public interface GroupViewClickListener {
        void onGroupEditClicked(GroupModel group);
        void onGroupViewClicked(GroupModel group);
        void onGroupItemClicked(GroupModel group);
        void onGroupJoinClicked(GroupModel group);
    }
}
