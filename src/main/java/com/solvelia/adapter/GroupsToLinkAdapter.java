/*
 * Shows a caller-owned list of groups as GroupToLinkViewHolder rows inflated from cell_group,
 * giving each holder the check-change listener supplied at construction. Each row is bound with
 * its group and its adapter position. The adapter never changes the list, so edits made by the
 * caller appear only after a notify call.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.viewholder.GroupToLinkViewHolder;

import java.util.List;

public class GroupsToLinkAdapter extends RecyclerView.Adapter<GroupToLinkViewHolder> {

    private List<GroupModel> groups;
    private GroupToLinkViewHolder.GroupToLinkCheckChangeListener listener;

    public GroupsToLinkAdapter(List<GroupModel> groups, GroupToLinkViewHolder.GroupToLinkCheckChangeListener listener) {
        this.groups = groups;
        this.listener = listener;
    }

    @Override
    public GroupToLinkViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        ViewGroup view = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cell_group, parent, false);

        return new GroupToLinkViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(GroupToLinkViewHolder holder, int position) {
        holder.bindToGroup(groups.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return (groups != null ? groups.size() : 0);
    }

}
