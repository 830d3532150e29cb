/*
 * Shows the surveys of a single user, in a layout that also has an empty-state message. The
 * parent's setup builds the userId query and starts loading. A persistent value listener on that
 * same query then switches between the grid and the message after each update. The listener is
 * removed when the view is destroyed, before the parent detaches its page listeners.
 */
package com.solvelia.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvelia.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

public class UserSurveysFragment extends SurveysFragment {

    private Query messageQuery;
    private ValueEventListener messageListener;

    public UserSurveysFragment() {
    }

    /**
     * Return a new instance of UserSurveysFragment
     *
     * @param userId The userId for which to show the surveys
     */
    public static UserSurveysFragment newInstance(String userId) {

        UserSurveysFragment fragment = new UserSurveysFragment();
        Bundle args = new Bundle();
        // The USER type id makes the parent's onCreate keep the userId from these arguments and
        // query surveys filtered by it.
        args.putInt(KEY_TYPE_ID, Type.USER.getId());
        args.putString(KEY_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This layout must contain messageTextView as well as recyclerView. No refresh bus
        // subscription is made here; the parent reloads on refresh only for ALL anyway.
        View rootView = inflater.inflate(R.layout.fragment_surveys, container, false);
        setupWidgets(rootView);

        return rootView;
    }

	@Override
	protected void setupWidgets(View rootView) {

		// invoke super to setup RecyclerView and start loading
		super.setupWidgets(rootView);

		final RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        final TextView messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
        // This must run after super.setupWidgets, because loadFirstPageItems builds the query
        // there; before that it is null and no message would ever appear.
        Query query = getQuery();
		if (query != null) {
			// This listener stays attached while the view exists and re-checks the adapter count on
			// every update, switching between the grid and the empty message.
			messageQuery = query;
			// Firebase fires value events after the child events of the same update, so the
			// adapter count already includes the surveys just added.
			messageListener = query.addValueEventListener(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					if (getItemCount() > 0) {
						recyclerView.setVisibility(View.VISIBLE);
						messageTextView.setVisibility(View.GONE);
					} else {
						recyclerView.setVisibility(View.GONE);
						messageTextView.setVisibility(View.VISIBLE);
						messageTextView.setText(getString(R.string.user_empty_surveys));
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					if (getItemCount() > 0) {
						recyclerView.setVisibility(View.VISIBLE);
						messageTextView.setVisibility(View.GONE);
					} else {
						recyclerView.setVisibility(View.GONE);
						messageTextView.setVisibility(View.VISIBLE);
						messageTextView.setText(getString(R.string.error_loading_data));
					}
				}
			});
		}
	}

	@Override
	public void onDestroyView() {
		// messageQuery stays the first-page query, even if paging later replaces the parent's
		// query field.
		if (messageQuery != null) messageQuery.removeEventListener(messageListener);
		super.onDestroyView();
	}
}
