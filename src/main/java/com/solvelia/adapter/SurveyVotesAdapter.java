/*
 * Shows the votes of one survey in a RecyclerView, using the same trailing paging loader row as
 * CommentsAdapter. getItemCount and getItemViewType place the loader after the last vote while the
 * flag is set, onCreateViewHolder turns the type ordinal back into an Enums.ItemViewType, and only
 * vote holders are bound, each with the survey, its vote and its position. The loading flag is
 * accessed under the adapter's lock.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.helper.Enums;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.VoteModel;
import com.solvelia.viewholder.PagingLoaderViewHolder;
import com.solvelia.viewholder.VoteViewHolder;

import java.util.List;

public class SurveyVotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VoteModel> votes;

    /**
     * Fixed at construction and passed to every vote row when it is bound.
     */
    private SurveyModel survey;

    private boolean isShowingLoadingBar = false;

    public SurveyVotesAdapter(SurveyModel survey, List<VoteModel> votes) {
        this.survey = survey;
        this.votes = votes;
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
        int size = (votes != null ? votes.size() : 0);
        // The loader row is added only when there is at least one vote. Example: 10 votes with the
        // bar shown give 11 rows, and position 10 is the loader.
        if (size > 0 && isShowingLoadingBar()) {
            size++;
        }

        return size;
    }

    @Override
    public int getItemViewType(int position) {
        int type = Enums.ItemViewType.TYPE_ITEM.ordinal();

        int count = getItemCount();
        // Only the last position can be the loader, and only while the flag is set.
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
        // The loader holder has nothing to bind, and this return keeps votes.get from being called
        // for the extra last position.
        if (!(holder instanceof VoteViewHolder)) {
            return;
        }

        ((VoteViewHolder)holder).bindToVote(survey, votes.get(position), position);
    }

    private VoteViewHolder getItemViewHolder(ViewGroup parent) {
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_vote, parent, false);
        return new VoteViewHolder(view);
    }

    private PagingLoaderViewHolder getPagingLoaderViewHolder(ViewGroup parent) {
        final View view = View.inflate(parent.getContext(), R.layout.view_paging_loading_bar, null);
        // Inflated without a parent, the view has no layout params, so it is given full width and
        // wrapped height for the RecyclerView.
        view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new PagingLoaderViewHolder(view);
    }

    /**
     * Clears the caller's vote list in place and redraws every row.
     */
    public void cleanup() {
        if (votes != null) {
            votes.clear();
        }

        notifyDataSetChanged();
    }
}
