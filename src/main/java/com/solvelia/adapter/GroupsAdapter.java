/*
 * Lists groups in a RecyclerView using GroupListViewHolder rows inflated from cell_group, each
 * given the click listener passed to the constructor. The adapter owns its list, which starts
 * empty: addItem appends groups that have a non-empty id and are not already present, and cleanup
 * empties it, both redrawing every row.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.viewholder.GroupListViewHolder;
import com.solvelia.viewholder.GroupViewHolder;

import java.util.ArrayList;
import java.util.List;

public class GroupsAdapter extends RecyclerView.Adapter<GroupViewHolder> {

    private List<GroupModel> items = new ArrayList<>();

    private GroupListViewHolder.GroupViewClickListener groupViewClickListener;

    public GroupsAdapter(GroupListViewHolder.GroupViewClickListener groupViewClickListener) {
        this.groupViewClickListener = groupViewClickListener;
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_group, parent, false);
        return new GroupListViewHolder(view, groupViewClickListener);
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, int position) {
        // bindToGroup is called through the GroupViewHolder type, although onCreateViewHolder only
        // makes GroupListViewHolder rows.
        holder.bindToGroup(items.get(position));
    }

    @Override
    public int getItemCount() {
        return (items != null ? items.size() : 0);
    }

    public void cleanup() {
        if (items != null) {
            items.clear();
        }

        notifyDataSetChanged();
    }

    /**
     * Returns the live list; changes made through it appear only after a notify call.
     */
    public List<GroupModel> getItems() {
        return items;
    }

    public void addItem(GroupModel item) {
        // Null items, items with an empty id and items already present by GroupModel.equals are
        // ignored.
        if (item == null || TextUtils.isEmpty(item.getId()) || items.contains(item)) {
            return;
        }

        items.add(item);
        notifyDataSetChanged();
    }
}
