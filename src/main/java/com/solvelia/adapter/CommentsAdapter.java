/*
 * Shows comments in a RecyclerView, adding a paging loader row after the last comment while the
 * loading flag is set. getItemCount and getItemViewType decide together where that extra row
 * falls, onCreateViewHolder turns the view type ordinal back into an Enums.ItemViewType, and
 * onBindViewHolder binds only comment holders. The flag is read and written under the adapter's
 * own lock, and showing or hiding the loader redraws every row.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.helper.Enums;
import com.solvelia.model.CommentModel;
import com.solvelia.viewholder.CommentViewHolder;
import com.solvelia.viewholder.PagingLoaderViewHolder;

import java.util.List;

public class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<CommentModel> comments;
    private View.OnClickListener clickListener;

    /**
     * Guarded by synchronized (this) in the three methods below.
     */
    private boolean isShowingLoadingBar = false;

    public CommentsAdapter(List<CommentModel> comments, View.OnClickListener clickListener) {
        this.comments = comments;
        this.clickListener = clickListener;
    }

    /**
     * Affects only holders created after the call, because each CommentViewHolder receives the
     * listener when it is created.
     */
    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public boolean isShowingLoadingBar() {
        synchronized (this) {
            return isShowingLoadingBar;
        }
    }

    public void showLoadingBar() {
        synchronized (this) {
            isShowingLoadingBar = true;
            notifyDataSetChanged();
        }
    }

    public void hideLoadingBar() {
        synchronized (this) {
            isShowingLoadingBar = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // The loader row is added only when there is at least one comment, so an empty list shows
        // nothing even with the bar on. Example: 3 comments with the bar shown give 4 rows.
        int size = (comments != null ? comments.size() : 0);
        if (size > 0 && isShowingLoadingBar()) {
            size++;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int type = Enums.ItemViewType.TYPE_ITEM.ordinal();

        int count = getItemCount();
        // Only the last position can be the loader, and only while the flag is set. Example: with
        // 4 rows, position 3 is the loader and positions 0 to 2 are comments.
        if (position == count - 1) {
            if (isShowingLoadingBar()) {
                type = Enums.ItemViewType.TYPE_PAGING_LOADER.ordinal();
            }
        }

        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        // viewType is the ordinal returned by getItemViewType, so indexing values() recovers the
        // enum.
        Enums.ItemViewType type = Enums.ItemViewType.values()[viewType];
        switch (type) {
            case TYPE_PAGING_LOADER:
                viewHolder = getPagingLoaderViewHolder(parent);
                break;
            default:
                viewHolder = getItemViewHolder(parent);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loader holder has nothing to bind, and this return keeps comments.get from being
        // called for the extra last position.
        if (!(holder instanceof CommentViewHolder)) {
            return;
        }

        CommentViewHolder itemViewHolder = (CommentViewHolder) holder;
        itemViewHolder.bindToComment(comments.get(position));
    }

    private CommentViewHolder getItemViewHolder(ViewGroup parent) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_comment, parent, false);

        // Each comment row passes its taps to clickListener.
        return new CommentViewHolder(view, clickListener);
    }

    private PagingLoaderViewHolder getPagingLoaderViewHolder(ViewGroup parent) {
        final View view = View.inflate(parent.getContext(), R.layout.view_paging_loading_bar, null);
        return new PagingLoaderViewHolder(view);
    }

    /**
     * Clears the caller's list in place, since the adapter holds no copy.
     */
    public void cleanup() {
        if (comments != null) {
            comments.clear();
        }

        notifyDataSetChanged();
    }
}
