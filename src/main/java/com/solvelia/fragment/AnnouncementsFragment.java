/*
 * Lists announcements from the database and lets the user open an announcement's link or add their
 * support to it. A child listener on the announcements node, ordered by name, feeds adds, changes,
 * moves and removals into the adapter's item list. Support is recorded with a database transaction
 * that appends the current user's uid to the announcement's supportIds. The listener is attached
 * in onCreateView through loadItems and detached in onDestroy by building the same query again.
 */
package com.solvelia.fragment;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.AnnouncementsAdapter;
import com.solvelia.model.AnnouncementModel;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Query;
import com.google.firebase.database.Transaction;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class AnnouncementsFragment extends Fragment implements ChildEventListener, AnnouncementsAdapter.AnnouncementViewHolder.AnnouncementClickListener {

    /**
     * The backing list handed to each adapter created below.
     */
    private List<AnnouncementModel> mAnnouncements = new ArrayList<AnnouncementModel>();
    private AnnouncementsAdapter mAdapter;

    public static AnnouncementsFragment newInstance(){
        return new AnnouncementsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdapter = new AnnouncementsAdapter(getContext(), mAnnouncements, this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_announcements, container, false);
        RecyclerView recyclerView = (RecyclerView) rootView.findViewById(R.id.announcementRecyclerView);
        // Each new view gets a new adapter over the same list, replacing the one made in onCreate.
        mAdapter = new AnnouncementsAdapter(getContext(), mAnnouncements, this);
        recyclerView.setAdapter(mAdapter);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        // Reverse layout draws items from the bottom up, so later items in the list appear above
        // earlier ones.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        // Declares that item changes never resize the RecyclerView itself, so it can skip a full
        // relayout on each update.
        recyclerView.setHasFixedSize(true);

        loadItems();

        return rootView;
    }

    private void loadItems(){
        if(mAdapter != null){
            mAdapter.cleanup();
        }
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        Query announcementsQuery = database.getReference().child(getString(R.string.API_ANNOUNCEMENTS)).orderByChild("name");
        // keepSynced keeps this query's data in the local cache even while no listener is
        // attached.
        announcementsQuery.keepSynced(true);
        // Removing before adding keeps this fragment from being registered twice when loadItems
        // runs again, which would deliver every event twice.
        announcementsQuery.removeEventListener(this);
        announcementsQuery.addChildEventListener(this);
    }

    @Override
    public void onDestroy() {
        // Builds a new query with the same path and ordering as loadItems. Listeners are removed
        // by matching query, so this detaches the one added there.
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_ANNOUNCEMENTS)).orderByChild("name").removeEventListener(this);
        if(mAdapter != null){
            mAdapter.cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
        try{
            // getValue throws DatabaseException when a child cannot be mapped to
            // AnnouncementModel; the catch logs it and skips that child.
            AnnouncementModel item = dataSnapshot.getValue(AnnouncementModel.class);
            // Records without a uid are skipped, because changes and removals are matched by uid.
            if (item == null || TextUtils.isEmpty(item.getUid())) return;

            if(mAdapter != null){
                // contains relies on AnnouncementModel's equals, so an item already present is not
                // added again, for example when the listener is re-attached and replays existing
                // children.
                if(!mAdapter.getItems().contains(item)){
                    mAdapter.addItem(item);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }catch (DatabaseException e){
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
        try {
            AnnouncementModel item = dataSnapshot.getValue(AnnouncementModel.class);
            if (item == null || TextUtils.isEmpty(item.getUid())) return;

            if(mAdapter != null){
                List<AnnouncementModel> list = mAdapter.getItems();
                for(int i=0; i<list.size(); i++){
                    AnnouncementModel existingItem = list.get(i);
                    // Items are matched by uid. The first match is replaced in place, and a change
                    // for a uid that is not listed is ignored.
                    if(item.getUid().equals(existingItem.getUid())){
                        list.set(i, item);
                        mAdapter.notifyDataSetChanged();
                        return;
                    }
                }
            }
        }catch (DatabaseException e){
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildRemoved(DataSnapshot dataSnapshot) {
        try {
            AnnouncementModel item = dataSnapshot.getValue(AnnouncementModel.class);
            if (item == null || TextUtils.isEmpty(item.getUid())) return;

            if(mAdapter != null){
                List<AnnouncementModel> list = mAdapter.getItems();
                for(int i=0; i<list.size(); i++){
                    AnnouncementModel existingItem = list.get(i);
                    if(item.getUid().equals(existingItem.getUid())){
                        list.remove(i);
                        // The index is the same i just removed from the list, so only that row is
                        // animated out.
                        mAdapter.notifyItemRemoved(i);
                        return;
                    }
                }
            }
        }catch (DatabaseException e){
            Timber.e(e.getMessage());
        }
    }

    @Override
    public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
        // A move is handled as a content change: the item is updated where it already is, and its
        // list position stays the same.
        onChildChanged(dataSnapshot, previousChildName);
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
        Timber.e(databaseError.toException());
    }

    @Override
    public void onLinkAnnouncementClicked(AnnouncementModel item) {
        try{
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            CustomTabsIntent customTabsIntent = builder.build();
            builder.setToolbarColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
            builder.setExitAnimations(getActivity(), R.anim.push_right_in, R.anim.push_right_out);
            // Uri.parse does not validate the link. A link that no activity can open throws
            // ActivityNotFoundException, which shows the invalid-link toast.
            customTabsIntent.launchUrl(getActivity(), Uri.parse(item.getLink()));
        }catch (ActivityNotFoundException e){
            Toast.makeText(getActivity(), getString(R.string.invalid_link), Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onSupportAnnouncementClicked(View view, final AnnouncementModel item) {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // Points at the single announcement record under the announcements node, keyed by its uid.
        DatabaseReference announcementRef = database.getReference().child(getString(R.string.API_ANNOUNCEMENTS)).child(item.getUid());
        // The transaction runs again on the newer record when another write reached it first, so
        // supports given at the same time are all kept.
        announcementRef.runTransaction(new Transaction.Handler() {
            @Override
            public Transaction.Result doTransaction(MutableData mutableData) {
                AnnouncementModel updatedItem = mutableData.getValue(AnnouncementModel.class);
                // When the local copy is not loaded yet, the value can be null. Returning it
                // unchanged lets the server reject that guess and run the handler again with the
                // stored record.
                if(updatedItem == null) return Transaction.success(mutableData);

                List<String> updatedSupportIds = new ArrayList<String>();

                // A missing or empty list starts a new one; otherwise the model's own list is
                // extended in place and set back on the model.
                if(updatedItem.getSupportIds() != null && updatedItem.getSupportIds().size() != 0){
                    updatedSupportIds = updatedItem.getSupportIds();
                }

                // If the user has already supported the announcement, the record is left as it was,
                // so repeated taps never add the uid twice.
                if(!updatedSupportIds.contains(EveyApp.getInstance().getCurrentUser().getUid())) {
                    updatedSupportIds.add(EveyApp.getInstance().getCurrentUser().getUid());
                    updatedItem.setSupportIds(updatedSupportIds);

                    mutableData.setValue(updatedItem);
                }
                // Success is returned in both branches; when the uid was already present, the
                // record is committed unchanged.
                return Transaction.success(mutableData);
            }

            @Override
            public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {

            }
        });
    }
}
