/*
 * Selectable job row built like the interest row. bindToJob stores the adapter position in the row
 * tag, picks the title by device language and mirrors the selected flag, and a row tap reports
 * that position.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.JobModel;

/**
 * Job view holder, supports selecting and display
 *
 */
public class JobViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameTextView;
    private final CheckBox checkbox;
    private final View view;

    public JobViewHolder(final View itemView, final OnJobCheckChangeListener onJobCheckChangeListener) {
        super(itemView);
        this.view = itemView;
        nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);

        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Display-only checkbox, so taps reach the row listener instead of toggling it.
        checkbox.setClickable(false);

        if (onJobCheckChangeListener != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The position comes from the tag set in bindToJob, so a bind must precede any
                    // tap.
                    int pos = (int) view.getTag();
                    onJobCheckChangeListener.onJobCheckChanged(pos);
                }
            });
        }
    }


    public void bindToJob(JobModel job, int position) {
        view.setTag(position);

        // The fixed language label selects getTitle_ar; anything else falls back to getTitle.
        if (Utils.getDeviceSupportedLanguage().equals("العربية")) {
            nameTextView.setText(job.getTitle_ar());
        } else {
            nameTextView.setText(job.getTitle());
        }

        checkbox.setChecked(job.isSelected());
    }


    public interface OnJobCheckChangeListener {
        void onJobCheckChanged(int position);
    }

}
