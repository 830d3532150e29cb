/*
 * Shows a caller-supplied list of jobs as JobViewHolder rows, using the same cell_user_info layout
 * as InterestsAdapter, and gives each holder the check-change listener passed to the constructor.
 * Each row is bound with its job and its position, and the list is neither copied nor changed
 * here.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.JobModel;
import com.solvelia.viewholder.JobViewHolder;

import java.util.List;

public class JobsAdapter extends RecyclerView.Adapter<JobViewHolder> {

    private List<JobModel> jobs;
    private JobViewHolder.OnJobCheckChangeListener jobCheckChangeListener;

    public JobsAdapter(List<JobModel> jobs, JobViewHolder.OnJobCheckChangeListener jobCheckChangeListener) {
        this.jobs = jobs;
        this.jobCheckChangeListener = jobCheckChangeListener;
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewGroup view = (ViewGroup) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.cell_user_info, parent, false);

        return new JobViewHolder(view, jobCheckChangeListener);
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        holder.bindToJob(jobs.get(position), position);
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return (jobs != null ? jobs.size() : 0);
    }
}
