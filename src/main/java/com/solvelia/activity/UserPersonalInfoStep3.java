/*
 * Works like step 2 but with a single choice. The job list comes from an asset JSON file through
 * UserPersonalInfoStep2.readJsonAsset, and a tap selects exactly one row. Confirm stores the
 * selected title under "job" through saveAndContinue, or shows a message when nothing is selected.
 */
package com.solvelia.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.JobsAdapter;
import com.solvelia.model.JobModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.JobViewHolder;

import java.util.Collections;
import java.util.List;

/**
 * Sign-up step 3: one job from data/jobs.json; its title is stored.
 */
public class UserPersonalInfoStep3 extends BaseActivity implements View.OnClickListener,
        JobViewHolder.OnJobCheckChangeListener {
    private static final String PATH_JOBS_FILE = "data/jobs.json";

    private List<JobModel> jobs;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_personal_info_step3);
        jobs = UserPersonalInfoStep2.readJsonAsset(this, PATH_JOBS_FILE, new TypeToken<List<JobModel>>() {
        }.getType());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new JobsAdapter(jobs, this));
        findViewById(R.id.validateFab).setOnClickListener(this);
    }

    @Override
    public void onJobCheckChanged(int position) {
        // A single choice: the clicked job replaces the previous one.
        for (int i = 0; i < jobs.size(); i++) {
            // Every other flag is cleared, so at most one job is selected at any time.
            jobs.get(i).setSelected(i == position);
        }
        // The whole list is refreshed because the previously selected row also changes and its
        // position is not kept.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // The first selected job is saved and the method returns; with none selected, the loop
        // ends at the message.
        for (JobModel job : jobs) {
            if (job.isSelected()) {
                UserModel user = EveyApp.getInstance().getCurrentUser();
                user.setJob(job.getTitle());
                UserPersonalInfoStep1.saveAndContinue(this, user, Collections.<String, Object>singletonMap("job", job.getTitle()));
                return;
            }
        }
        Toast.makeText(this, R.string.step_job_required, Toast.LENGTH_SHORT).show();
    }
}
