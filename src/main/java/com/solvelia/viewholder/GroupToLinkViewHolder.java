/*
 * Group row with a checkbox for picking groups. A tap anywhere on the row reports the adapter
 * position stored in the row's tag, and bindToGroup mirrors the group's selected flag.
 */
package com.solvelia.viewholder;

import android.view.View;
import android.widget.CheckBox;

import com.solvelia.R;
import com.solvelia.model.GroupModel;

public class GroupToLinkViewHolder extends GroupViewHolder {
    private final CheckBox checkbox;
    private GroupToLinkCheckChangeListener listener;

    public GroupToLinkViewHolder(final View view, GroupToLinkCheckChangeListener listener) {
        super(view);
        this.listener = listener;
        checkbox = (CheckBox) view.findViewById(R.id.checkbox);
        // The checkbox is display-only, so taps fall through to the row listener.
        checkbox.setClickable(false);
        if (listener != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is set by bindToGroup, which must run before the first tap, or
                    // unboxing a null tag fails.
                    int position = (Integer) GroupToLinkViewHolder.this.view.getTag();
                    GroupToLinkViewHolder.this.listener.onGroupCheckChanged(position);
                }
            });
        }
    }

    public void bindToGroup(GroupModel group, int position) {
        super.bindToGroup(group);
        view.setTag(position);
        checkbox.setVisibility(View.VISIBLE);
        checkbox.setChecked(group.isSelected());
    }


    public interface GroupToLinkCheckChangeListener {
        void onGroupCheckChanged(int position);
    }
}
