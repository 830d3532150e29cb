/*
 * Shows a caller-supplied list of interests as InterestViewHolder rows inflated from
 * cell_user_info, giving each holder the check-change listener passed to the constructor. Each row
 * is bound with its interest and its position. The adapter neither copies nor changes the list, so
 * edits made by the caller appear only after a notify call.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.InterestModel;
import com.solvelia.viewholder.InterestViewHolder;

import java.util.List;

public class InterestsAdapter extends RecyclerView.Adapter<InterestViewHolder> {
    private List<InterestModel> interests;
    private InterestViewHolder.OnInterestCheckChangeListener onInterestCheckChangeListener;

    public InterestsAdapter(List<InterestModel> interests, InterestViewHolder.OnInterestCheckChangeListener onInterestCheckChangeListener) {
        this.interests = interests;
        this.onInterestCheckChangeListener = onInterestCheckChangeListener;
    }

    @Override
    public InterestViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cell_user_info, parent, false);

        return new InterestViewHolder(view, onInterestCheckChangeListener);
    }

    @Override
    public void onBindViewHolder(InterestViewHolder holder, int position) {
        holder.bindToInterest(interests.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return interests != null ? interests.size() : 0;
    }
}
