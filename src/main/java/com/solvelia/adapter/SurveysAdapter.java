/*
 * Feeds a RecyclerView with one cell per survey and, while paging is under way, one extra
 * full-width loading row after the last survey. getItemCount, getItemViewType and
 * onCreateViewHolder agree through the loading-bar flag: the row count grows by one only when the
 * flag is set and the list is non-empty, and the last position then maps to the loader type.
 * showLoadingBar and hideLoadingBar flip that flag under the adapter's own lock and refresh the
 * whole list.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.SurveyModel;
import com.solvelia.viewholder.PagingLoaderViewHolder;
import com.solvelia.viewholder.SurveyViewHolder;

import java.util.List;

public class SurveysAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Guarded by the adapter's monitor; each read and write of it in this class sits inside a
     * synchronized (this) block.
     */
    private boolean isShowingLoadingBar = false;

    /**
     * Held by reference, not copied, so cleanup empties the caller's list as well.
     */
    private List<SurveyModel> surveys;
    private SurveyViewHolder.OnSurveyClickListener surveyClickListener;

    /**
     * Each constant's ordinal is the int view type handed to RecyclerView and turned back into a
     * constant in onCreateViewHolder, so the order of the constants fixes the numbers.
     */
    private enum ItemViewType {
        TYPE_ITEM,
        TYPE_PAGING_LOADER
    }

    public SurveysAdapter(List<SurveyModel> surveys, SurveyViewHolder.OnSurveyClickListener surveyClickListener) {
        this.surveys = surveys;
        this.surveyClickListener = surveyClickListener;
    }

    public void setSurveyClickListener(SurveyViewHolder.OnSurveyClickListener surveyClickListener) {
        this.surveyClickListener = surveyClickListener;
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
        int surveysSize = surveys != null ? surveys.size() : 0;
        // Example: 5 surveys with the bar shown give 6 rows, the sixth being the loader; with 0
        // surveys the count stays 0 and no lone loader row appears.
        return surveysSize > 0 && isShowingLoadingBar() ? surveysSize + 1 : surveysSize;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last row can be the loader, and only while the flag is set; with 5 surveys and
        // the bar on, position 5 gives TYPE_PAGING_LOADER and positions 0 to 4 give TYPE_ITEM.
        if (position == getItemCount() - 1 && isShowingLoadingBar()) {
            return SurveysAdapter.ItemViewType.TYPE_PAGING_LOADER.ordinal();
        }

        return SurveysAdapter.ItemViewType.TYPE_ITEM.ordinal();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SurveysAdapter.ItemViewType type = SurveysAdapter.ItemViewType.values()[viewType];

        switch (type) {
            case TYPE_PAGING_LOADER:
                return getPagingLoaderViewHolder(parent);

            default:
                return getItemViewHolder(parent);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loader row has nothing to bind, and skipping it keeps surveys.get from being called
        // with the extra position, which is one past the list's end.
        if (!(holder instanceof SurveyViewHolder)) {
            return;
        }

        ((SurveyViewHolder) holder).bindToSurvey(surveys.get(position));
    }

    private SurveyViewHolder getItemViewHolder(ViewGroup parent) {
        // Inflating against parent with attachToRoot false gives the cell layout params from the
        // RecyclerView without adding it to the parent yet.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_survey, parent, false);

        return new SurveyViewHolder(view, surveyClickListener);
    }

    private PagingLoaderViewHolder getPagingLoaderViewHolder(ViewGroup parent) {
        // Inflated without a parent, so the view has no layout params until the ones below are
        // set.
        View loadingBar = View.inflate(parent.getContext(), R.layout.view_paging_loading_bar, null);
        StaggeredGridLayoutManager.LayoutParams layoutParams = new StaggeredGridLayoutManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Full span makes the loader stretch across every column of a StaggeredGridLayoutManager
        // instead of filling a single cell.
        layoutParams.setFullSpan(true);
        loadingBar.setLayoutParams(layoutParams);

        return new PagingLoaderViewHolder(loadingBar);
    }

    /**
     * Empties the survey list in place and redraws, leaving zero rows whatever the loading-bar
     * flag is.
     */
    public void cleanup() {
        if (surveys != null)
            surveys.clear();

        notifyDataSetChanged();
    }
}
