package com.solvelia.viewholder;

import android.support.v4.view.ViewCompat;
import android.view.View;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

/**
 * Keeps a list row's database listener registered only while the row is in a window: a row
 * scrolled away or a closed screen releases it, and a row shown again takes it back. Setting the
 * listener for a new item removes the one of the item the row showed before.
 */
class RowListener implements View.OnAttachStateChangeListener {
    private final View row;
    private DatabaseReference reference;
    private ValueEventListener listener;

    RowListener(View row) {
        this.row = row;
        row.addOnAttachStateChangeListener(this);
    }

    /**
     * Listens to reference with listener in place of the previous one. A null listener listens to
     * nothing.
     */
    void set(DatabaseReference reference, ValueEventListener listener) {
        if (ViewCompat.isAttachedToWindow(row)) {
            onViewDetachedFromWindow(row);
        }
        this.reference = reference;
        this.listener = listener;
        if (ViewCompat.isAttachedToWindow(row)) {
            onViewAttachedToWindow(row);
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        if (listener != null) {
            reference.addValueEventListener(listener);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        if (listener != null) {
            reference.removeEventListener(listener);
        }
    }
}
