package com.solvelia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.BaseActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.UserVotesActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.adapter.SurveysAdapter;
import com.solvelia.helper.Enums;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.SurveyViewHolder;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Lists surveys from a Firebase query, keeping a local list in sync through child events. Each
 * survey is filtered by the screen Type, and the list is re-sorted after every insert or change.
 */
public class SurveysFragment extends Fragment implements ChildEventListener, SurveyViewHolder.OnSurveyClickListener {

	public static final String KEY_REFRESH_LIST = "KEY_REFRESH_LIST";

	public static final String KEY_USER_ID = "KEY_USER_ID";

	public static final String KEY_GROUP_IS_ARCHIVED = "KEY_GROUP_IS_ARCHIVED";

	/**
	 * The type of @{@link SurveysFragment}<br/>
	 * used to determine which query to run and wich data to load.
	 */
	public enum Type {
		/**
		 * These ids are stored in the Bundle under KEY_TYPE_ID and matched by number in onCreate,
		 * so changing an id changes which screen a saved or passed Bundle opens.
		 */
		ALL(0), ONLY_MINE(1), USER(2), GROUP(3);

		private int id;

		Type(int id) {
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	protected static final String KEY_TYPE_ID = "KEY_TYPE_ID";

	private SurveysAdapter mListAdapter;

	private Type mType;
	protected String mUserId;
	protected String mGroupId;
	protected boolean mGroupIsArchived;

	private List<SurveyModel> surveys = new ArrayList<>();
	private RecyclerView recyclerView;
	private Query query;
	private List<Query> pageQueries = new ArrayList<>();
	private Subscription refreshSubscription;
	private int previousTotalItemCount;
	private Enums.ListLoadState listLoadState = Enums.ListLoadState.IDLE;
	private BaseSurveyModel.SortType sortType = BaseSurveyModel.SortType.MOST_RECENT;

	public SurveysFragment() {
	}

	/**
	 * Return a new instance of SurveysFragment
	 * 
	 * @param surveysType 0 for all surveys, 1 for my surveys
	 */
	public static SurveysFragment newInstance(SurveysFragment.Type surveysType) {

		SurveysFragment fragment = new SurveysFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_TYPE_ID, surveysType.getId());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// determine the type of screen to show:
		// 0 = all surveys, 1 = current user's surveys, 2 = surveys of a given user, 3 = surveys of a group
		int typeId = 0;
		// Saved state takes priority over the arguments. With neither present, typeId stays 0 and
		// the screen shows ALL.
		if (savedInstanceState != null) {
			typeId = savedInstanceState.getInt(KEY_TYPE_ID);
			mUserId = savedInstanceState.getString(KEY_USER_ID);
			// The group id uses the literal "group_id" key, the same key used for the
			// GroupPreviewActivity extra.
			mGroupId = savedInstanceState.getString("group_id");
			mGroupIsArchived = savedInstanceState.getBoolean(KEY_GROUP_IS_ARCHIVED, false);
		} else if (getArguments() != null) {
			typeId = getArguments().getInt(KEY_TYPE_ID, 0);
			mUserId = getArguments().getString(KEY_USER_ID);
			mGroupId = getArguments().getString("group_id");
			mGroupIsArchived = getArguments().getBoolean(KEY_GROUP_IS_ARCHIVED, false);
		}

		UserModel currentUser = EveyApp.getInstance().getCurrentUser();

		// An id outside 0..3 leaves mType null, and getType() then reports ALL.
		switch (typeId) {
			case 1:
				mType = Type.ONLY_MINE;
				// ONLY_MINE always lists the signed-in user, replacing any passed user id. With no
				// current user, the passed value is kept.
				if (currentUser != null) {
					mUserId = currentUser.getUid();
				}
				break;
			case 0:
				mType = Type.ALL;
				break;
			case 2:
				mType = Type.USER;
				break;
			case 3:
				mType = Type.GROUP;
				break;
		}

		// Initialize adapter with the (empty) survey list
		mListAdapter = new SurveysAdapter(surveys, SurveysFragment.this /* callback */);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// the keys onCreate reads back when the screen is recreated
		outState.putInt(KEY_TYPE_ID, getType().getId());
		outState.putString(KEY_USER_ID, mUserId);
		outState.putString("group_id", mGroupId);
		outState.putBoolean(KEY_GROUP_IS_ARCHIVED, mGroupIsArchived);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_list, container, false);

		// Only the ALL screen reacts, and only to the KEY_REFRESH_LIST string. The isAdded check
		// matters because loadFirstPageItems calls getString, which needs an attached fragment.
		refreshSubscription = RxBus.getInstance().toObserverable().subscribe(new Action1<Object>() {
			@Override
			public synchronized void call(Object eventData) {
				if (!isAdded()) {
					return;
				}
				if (mType == Type.ALL) {
					if (eventData != null && eventData instanceof String && TextUtils.equals((String)eventData, KEY_REFRESH_LIST)) {
						// reload the list when a refresh is requested
						loadFirstPageItems();
					}
				}
			}
		});

		setupWidgets(rootView);

		return rootView;
	}

// -------------------------------------------------------------------------------------------------------------------

	/**
	 *
	 * @return The list query - can be null if nothing has been loaded yet
	 */
	protected Query getQuery() {
		return query;
	}

	/**
	 *
	 * @return The list item count or 0 if listAdapter is null
	 */
	protected int getItemCount() {
		return mListAdapter != null ? mListAdapter.getItemCount() : 0;
	}

	protected Type getType() {
		return mType != null ? mType : Type.ALL;
	}

	/**
	 * Setup the fragment widgets:
	 * RecyclerView: listAdapter, onScrollListener
	 */
	protected void setupWidgets(View rootView) {

		// The column count comes from resources, so it can differ between configurations.
		final StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(getResources().getInteger(R.integer.grid_span_count), StaggeredGridLayoutManager.VERTICAL);

		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(mListAdapter);

		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			int scrollY = 0;

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
			}


			@Override
			public synchronized void onScrolled(RecyclerView rv, int dx, int dy) {

				scrollY += dy;

				int visibleItemCount = rv.getChildCount();
				int totalItemCount = layoutManager.getItemCount();
				// A staggered grid returns one position per span. Only the first span's position
				// is used.
				int[] firstVisibleItemPositionsArray = layoutManager.findFirstCompletelyVisibleItemPositions(null);
				// The end is reached when this position equals total minus attached children. For
				// example, 20 items with 6 children gives position 14.
				int firstVisibleItems = firstVisibleItemPositionsArray[0];

				// check if user has reached the end and load next data
				if (firstVisibleItems == totalItemCount - visibleItemCount) {
					// prevent reloading data when list is completely filtered out
					if (totalItemCount != previousTotalItemCount && (mListAdapter.getItemCount() > 1)) {
						// Paging runs only for ALL and USER, and only when no load is in flight.
						// Tracking previousTotalItemCount allows one request per growth of the
						// list.
						if ((getType() == Type.ALL || getType() == Type.USER) && listLoadState == Enums.ListLoadState.IDLE) {

							// save current number of items
							previousTotalItemCount = totalItemCount;

							loadNextPageItems();
						}
					}
				}
				super.onScrolled(rv, dx, dy);
			}
		});

		// load data
		loadFirstPageItems();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// scroll to top
		if (mListAdapter.getItemCount() > 0) recyclerView.smoothScrollToPosition(0);
	}

	@Override public void onDestroyView() {
		// the refresh subscription and the page listeners were made with this view
		if (refreshSubscription != null) refreshSubscription.unsubscribe();
		removePageListeners();
		super.onDestroyView();
	}

	@Override public void onDestroy() {
		if (mListAdapter != null) {
			mListAdapter.cleanup();
		}
		super.onDestroy();
	}

	/**
	 * Start loading first page. Called from setupWidgets, on a refresh request or when changing order
	 */
	private void loadFirstPageItems() {

		Timber.d("loadFirstPageItems");

		// reset data for current list
		if (mListAdapter != null) {
			// Clears the adapter's data before the new query delivers its children.
			mListAdapter.cleanup();
		}
		removePageListeners();

		// ONLY_MINE and USER read the surveys node filtered by userId, with no page limit. All
		// other types read the group-surveys node under mGroupId, or the surveys node when no group
		// id is given (ALL).
		switch (getType()) {
			case ONLY_MINE:
			case USER:
				query = FirebaseDatabase.getInstance().getReference()
						.child(getString(R.string.API_SURVEYS))
						.orderByChild("userId")
						.equalTo(mUserId);
				break;
			case ALL:
			default:
				String order;
				switch (sortType) {
					case MOST_VOTED:
						order = "totalVotes";
						break;
					default:
						order = "timeStamp";
				}

				// limitToLast keeps the highest values of the order field, so the first page holds
				// the pageCount newest or most voted surveys.
				long pageCount = SharedPreferencesUtil.getListPageCount();
				DatabaseReference root = FirebaseDatabase.getInstance().getReference();
				query = (mGroupId == null ? root.child(getString(R.string.API_SURVEYS)) : root.child(getString(R.string.API_GROUP_SURVEYS)).
						child(mGroupId)) .orderByChild(order).limitToLast((int) pageCount);
				break;
		}

		// keepSynced keeps this query's data mirrored locally while the listener is attached.
		query.keepSynced(true);
		query.addChildEventListener(this);
		pageQueries.add(query);

		Timber.d("loadFirstPageItems - Start Loading");
		// While the state is not IDLE, onScrolled starts no further page loads.
		listLoadState = Enums.ListLoadState.REFRESHING;
		mListAdapter.showLoadingBar();

		// reset the loading state once the page has been delivered
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Timber.d("loadFirstPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
				listLoadState = Enums.ListLoadState.IDLE;
				mListAdapter.hideLoadingBar();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e(databaseError.toException(), "loadFirstPageItems - onCancelled");
				listLoadState = Enums.ListLoadState.IDLE;
				mListAdapter.hideLoadingBar();
			}
		});
	}

	/**
	 * Start loading next page. Called from onScrolled
	 */
	private void loadNextPageItems() {
		Timber.d("loadNextPageItems");

		// make sure we have first page data
		if (surveys.size() == 0) return;

		SurveyModel lastSurvey = surveys.get(surveys.size() - 1);

		String order;
		switch (sortType) {
			case MOST_VOTED:
				order = "totalVotes";
				break;
			default:
				order = "timeStamp";
		}

		long pageCount = SharedPreferencesUtil.getListPageCount();
		// endAt is inclusive, so the anchor survey is returned again. With pageCount 10 the query
		// yields 11 children, and onChildAdded drops the repeat through surveys.contains.
		query = FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_SURVEYS)).orderByChild(order).endAt(sortType == BaseSurveyModel.SortType.MOST_VOTED ? lastSurvey.getTotalVotes() : lastSurvey.getTimeStamp()).limitToLast((int) pageCount + 1); // skip 1 to have only the last pageCount elements
		query.keepSynced(true);
		query.addChildEventListener(this);
		pageQueries.add(query);

		Timber.d("loadNextPageItems - Start Loading");
		// The state stays LOADING_NEXT_PAGE until the single-value listener below sets it back to
		// IDLE.
		listLoadState = Enums.ListLoadState.LOADING_NEXT_PAGE;
		mListAdapter.showLoadingBar();

		// reset the loading state once the page has been delivered
		query.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				Timber.d("loadNextPageItems - onDataChange, result.count=%s", dataSnapshot.getChildrenCount());
				listLoadState = Enums.ListLoadState.IDLE;
				mListAdapter.hideLoadingBar();
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {
				Timber.e(databaseError.toException(), "loadNextPageItems - onCancelled");
				listLoadState = Enums.ListLoadState.IDLE;
				mListAdapter.hideLoadingBar();
			}
		});
	}

	/**
	 * Detach this list from every page query it listens to
	 */
	private void removePageListeners() {
		for (Query pageQuery : pageQueries) {
			pageQuery.removeEventListener(this);
		}
		pageQueries.clear();
	}

	public void updateSorting(BaseSurveyModel.SortType sortType) {
		// Choosing the current sort type again does not reload the list.
		if (!this.sortType.equals(sortType)) {
			this.sortType = sortType;

			// clear current data and load again
			loadFirstPageItems();
		}
	}

	/**
	 * Sort @{@link SurveyModel} list depending on the @{@link BaseSurveyModel.SortType} of the list
	 */
	private void sortSurveys() {
		switch (sortType) {
			case MOST_RECENT:
				// Reverses the natural order of SurveyModel.
				Collections.sort(surveys, new Comparator<SurveyModel>() {
					@Override
					public int compare(SurveyModel s1, SurveyModel s2) {
						return s2.compareTo(s1);
					}
				});
				break;

			case MOST_VOTED:
				// Orders by totalVotes, highest first.
				Collections.sort(surveys, new Comparator<SurveyModel>() {
					@Override
					public int compare(SurveyModel s1, SurveyModel s2) {
						if (s1 == null && s2 == null) return 0;
						return Integer.compare(s2.getTotalVotes(), s1.getTotalVotes());
					}
				});
				break;
		}

		// Collections.sort is stable, so this second pass moves only the featured survey to the
		// front. Every other survey keeps the order from the first pass.
		final String featuredSurveyId = SharedPreferencesUtil.getFeaturedSurveyId();
		if (featuredSurveyId != null) {
			Collections.sort(surveys, new Comparator<SurveyModel>() {
				public int compare(SurveyModel p1, SurveyModel p2) {
					// always put featured survey first in the list
					if (TextUtils.equals(featuredSurveyId, p1.getId())) {
						return -1;
					} else if (TextUtils.equals(featuredSurveyId, p2.getId())) {
						return 1;
					}
					return 0;
				}
			});
		}
	}

	//region ChildEventListener

	@Override
	public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
		// Snapshots that fail to map, or that have no userId, are ignored by every child callback.
		SurveyModel survey = dataSnapshot.getValue(SurveyModel.class);
		if (survey == null || TextUtils.isEmpty(survey.getUserId())) return;// must have a valid user

		UserModel user = EveyApp.getInstance().getCurrentUser();
		boolean isMine = user != null && TextUtils.equals(survey.getUserId(), user.getUid());
		// Admin mode lifts the pending filter on every screen type.
		boolean showAll = EveyApp.getInstance().isAdminMode(); // in admin mode always display all surveys

		boolean shouldAdd = true;

		// For USER, pending surveys are hidden even from their creator unless admin mode is on.
		switch (mType) {
			case ONLY_MINE:
				// add only mine
				shouldAdd = isMine;
				break;
			case USER:
				shouldAdd = (showAll || survey.getStateValue() != BaseSurveyModel.SurveyState.PENDING)
						&& TextUtils.equals(survey.getUserId(), mUserId);
				break;
			case GROUP:
				// pending surveys are displayed only to their creator
				shouldAdd = (showAll || isMine || survey.getStateValue() != BaseSurveyModel.SurveyState.PENDING)
						&& TextUtils.equals(survey.getGroupId(), mGroupId);
				break;
			case ALL:
			default:
				// add survey if:
				// is created by current user OR
				// is not pending (or admin mode) AND belongs to no group or to a group of the current user
				shouldAdd = isMine || (showAll || survey.getStateValue() != BaseSurveyModel.SurveyState.PENDING) &&
						(!EveyApp.getInstance().isGroupsEnabled() || TextUtils.isEmpty(survey.getGroupId()) || user != null && user.getGroupIds() != null && user.getGroupIds().contains(survey.getGroupId()));
				break;
		}

		// Uses SurveyModel.equals to skip surveys already listed, such as the anchor repeated by
		// the next-page query. A full refresh follows because sorting can move any item.
		if (shouldAdd && !surveys.contains(survey)) {
			surveys.add(survey);
			sortSurveys();
			if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
		SurveyModel survey = dataSnapshot.getValue(SurveyModel.class);
		if (survey == null || TextUtils.isEmpty(survey.getUserId())) return;// must have a valid user

		int index;
		// Only surveys already in the list are updated. The Type filter is not applied again here,
		// so a change never adds a survey.
		for (index = 0; index < surveys.size(); index++) {
			if (survey.equals(surveys.get(index))) {
				surveys.set(index, survey);
				sortSurveys();
				// sorting can move the survey, so every row is refreshed
				if (mListAdapter != null) mListAdapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onChildRemoved(DataSnapshot dataSnapshot) {
		SurveyModel survey = dataSnapshot.getValue(SurveyModel.class);
		if (survey == null || TextUtils.isEmpty(survey.getUserId())) return;// must have a valid user

		int index;
		// Removal matches by equals, so a survey that was never added is ignored.
		for (index = 0; index < surveys.size(); index++) {
			if (survey.equals(surveys.get(index))) {
				surveys.remove(index);
				if (mListAdapter != null) mListAdapter.notifyItemRemoved(index);
				break;
			}
		}
	}

	@Override
	public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
		// a survey has changed position, treat it like a change of the survey
		onChildChanged(dataSnapshot, previousChildName);
	}

	@Override
	public void onCancelled(DatabaseError databaseError) {
		// Errors on the child listener are only logged. The single-value listeners reset the
		// loading state.
		Timber.e(databaseError.toException());
	}

	//endregion

	//region SurveyViewHolder.OnSurveyClickListener

	@Override
	public void onSurveyClicked(@NonNull SurveyModel surv) {

		if (!isAdded()) return;

		// On a group screen, users outside admin mode cannot open pending surveys created by
		// others.
		if (getType() == Type.GROUP && !EveyApp.getInstance().isAdminMode()) {
			// do not click on pending surveys created by other users
			if ((surv.getStateValue() == BaseSurveyModel.SurveyState.PENDING &&
					!TextUtils.equals(EveyApp.getInstance().getCurrentUser().getUid(), surv.getUserId()))) {
				return;
			}
		}

		// Outside admin mode, only open or closed surveys open VoteActivity, so pending surveys
		// open nothing.
		if (EveyApp.getInstance().isAdminMode() || surv.getStateValue() == BaseSurveyModel.SurveyState.OPEN || surv.getStateValue() == BaseSurveyModel.SurveyState.CLOSED) {

			Bundle bundle = new Bundle();
			// The survey travels as a Serializable under "key_survey".
			bundle.putSerializable("key_survey", surv);

			Intent intent = new Intent(getActivity(), VoteActivity.class);
			intent.putExtras(bundle);

			startActivity(intent);
		}
	}

	@Override
	public void onShareClicked(@NonNull SurveyModel surv) {
		if (!isAdded()) return;

		// Pending surveys are never shared, even in admin mode.
		if (surv.getStateValue() == BaseSurveyModel.SurveyState.PENDING) return; // do not share pending surveys
		Utils.shareSurvey((BaseActivity) getActivity(), surv);
	}

	@Override
	public void onUserClicked(@NonNull UserModel usr) {
		if (!isAdded() || !SharedPreferencesUtil.isViewUsersVotesEnabled()) return;
		startActivity(new Intent(getActivity(), UserVotesActivity.class).putExtra(UserVotesActivity.EXTRA_USER, usr));
	}

	@Override
	public void onGroupClicked(@NonNull GroupModel group) {

		if (!isAdded()) return;

		Intent intent = new Intent(getContext(), GroupPreviewActivity.class);
		intent.putExtra("group_id", group.getId());
		intent.putExtra("group_name", group.getName());
		intent.putExtra("owner_id", group.getOwnerId());
		intent.putExtra("group_is_archived", group.isArchived());
		startActivity(intent);
		// The transition override is applied right after startActivity so the new screen slides in
		// from the right.
		getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	//endregion
}
