/*
 * Wraps an item view for a row that binds no data and sets no listeners.
 */
package com.solvelia.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class PagingLoaderViewHolder extends RecyclerView.ViewHolder {

    public PagingLoaderViewHolder(View itemView) {
        super(itemView);
    }
}
