/*
 * Selectable interest row. bindToInterest stores the adapter position in the row tag, picks the
 * title by device language and mirrors the selected flag, and a row tap reports that position to
 * the listener.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.InterestModel;

/**
 * Interest view holder, supports selecting and display
 *
 */
public class InterestViewHolder extends RecyclerView.ViewHolder {
    private final TextView nameTextView;

    private final CheckBox checkbox;
    private final View view;


    public InterestViewHolder(final View itemView, final OnInterestCheckChangeListener onInterestCheckChangeListener) {
        super(itemView);
        this.view = itemView;
        nameTextView = (TextView) itemView.findViewById(R.id.nameTextView);

        checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
        // Display-only checkbox, so row taps reach the row listener; its checked state is set here
        // only by bindToInterest.
        checkbox.setClickable(false);

        if (onInterestCheckChangeListener != null) {
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Reads the position set by bindToInterest; a tap before any bind would unbox
                    // a null tag.
                    int pos = (int) view.getTag();
                    onInterestCheckChangeListener.onInterestCheckChanged(pos);
                }
            });
        }
    }


    public void bindToInterest(InterestModel interest, int position) {
        view.setTag(position);

        // When the device language label equals this fixed value, the _ar title is shown; any
        // other value uses getTitle.
        if (Utils.getDeviceSupportedLanguage().equals("العربية")) {
            nameTextView.setText(interest.getTitle_ar());
        } else {
            nameTextView.setText(interest.getTitle());
        }

        checkbox.setChecked(interest.isSelected());
    }


    public interface OnInterestCheckChangeListener {
        void onInterestCheckChanged(int position);
    }

}
