/*
 * Shows one cell per vote from the list it was given, each bound through a holder that reports
 * taps to the supplied listener; a null list shows as empty.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.VoteModel;
import com.solvelia.viewholder.UserVoteViewHolder;

import java.util.List;

public class UserVotesAdapter extends RecyclerView.Adapter<UserVoteViewHolder> {

    private List<VoteModel> votes;
    private UserVoteViewHolder.UserVoteClickListener userVoteClickListener;

    public UserVotesAdapter(List<VoteModel> votes, UserVoteViewHolder.UserVoteClickListener userVoteClickListener){
        this.votes = votes;
        this.userVoteClickListener = userVoteClickListener;
    }


    @Override
    public UserVoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // There is one view type, so viewType is not read and every cell uses the same layout,
        // left for RecyclerView to attach.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_user_vote, parent, false);

        return new UserVoteViewHolder(view, userVoteClickListener);

    }

    @Override
    public void onBindViewHolder(UserVoteViewHolder holder, int position) {
        // RecyclerView asks only for positions below getItemCount, which is the list size, so get
        // stays in range.
        holder.bindToUserVote(votes.get(position));
    }

    @Override
    public int getItemCount() {
        return votes != null ? votes.size() : 0;
    }
}
