/*
 * Shows announcements in a RecyclerView, where each bound row re-reads its announcement from the
 * Firebase database by uid and then reads the author's user record, filling the views only as
 * those reads return. Each holder keeps the id of the announcement it was last bound to, and both
 * callbacks compare against it so a recycled holder is not filled with another row's data. Link
 * and support taps go to an optional AnnouncementClickListener with the announcement from the
 * local list, not the copy read from the database. addItem and cleanup change that list and redraw
 * every row.
 */
package com.solvelia.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.AnnouncementModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter is also set as the click listener of every row view, but its onClick is empty, so
 * taps on the row body do nothing.
 */
public class AnnouncementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * The constructor replaces this empty list with the caller's list, so addItem and cleanup
     * change the caller's list in place; getItemCount and cleanup treat a null list as empty.
     */
    private List<AnnouncementModel> items = new ArrayList<>();
    private AnnouncementViewHolder.AnnouncementClickListener announcementClickListener;
    /**
     * Used only to load the support icon drawable inside the database callback.
     */
    private Context context;

    public AnnouncementsAdapter(Context context,
                                List<AnnouncementModel> items,
                                AnnouncementViewHolder.AnnouncementClickListener announcementClickListener) {
        this.announcementClickListener = announcementClickListener;
        this.items = items;
        this.context = context;

    }

    @Override
    public AnnouncementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_announcement, parent, false);
        // Link and support views get their own listeners in onBindViewHolder; this one reaches the
        // empty onClick below.
        view.setOnClickListener(this);
        return new AnnouncementViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder makes only AnnouncementViewHolder, so this returns only if some other
        // holder type is passed in.
        if (!(holder instanceof AnnouncementViewHolder)) {
            return;
        }
        final AnnouncementViewHolder itemViewHolder = (AnnouncementViewHolder) holder;
        final AnnouncementModel announcement = items.get(position);

        final String announcementId = announcement.getUid();
        // Set before the read starts, so a later bind of the same holder overwrites it. Example: a
        // holder bound to "a" and then rebound to "b" before "a" returns makes the "a" callback
        // see "b" and return without touching the views.
        itemViewHolder.announcementId = announcementId;
        // A single-value read, so later database changes do not update the row. The views are
        // filled only when the result arrives, after this method has returned, and only if the
        // holder still shows this announcement by then.
        FirebaseDatabase.getInstance().getReference()
                .child(EveyApp.getInstance().getString(R.string.API_ANNOUNCEMENTS))
                .child(announcementId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (!announcementId.equals(itemViewHolder.announcementId)) {
                            return;
                        }
                        // This database copy shadows the list item here; the text, link, support
                        // icon and author read all use it, while the tap listeners below use the
                        // list item.
                        AnnouncementModel announcement = dataSnapshot.getValue(AnnouncementModel.class);
                        // When the record is missing nothing is cleared, so the row keeps whatever
                        // an earlier bind put in it.
                        if (announcement == null) {
                            Log.e("", "Announcement with id: " + announcementId + " is not on the Firebase database");
                            return;
                        }

                        itemViewHolder.titleTextView.setText(announcement.getTitle());
                        itemViewHolder.messageTextView.setText(announcement.getMessage());
                        itemViewHolder.datePostMsg.setText(Utils.convertDate(announcement.getCreatedAt()));

                        // A null or empty link hides the view; otherwise the link is shown and
                        // Linkify.ALL turns any web, email, phone or map text in it into tappable
                        // spans.
                        if (announcement.getLink() == null || TextUtils.isEmpty(announcement.getLink())) {
                            itemViewHolder.linkTextView.setVisibility(View.GONE);
                        } else {
                            itemViewHolder.linkTextView.setVisibility(View.VISIBLE);
                            itemViewHolder.linkTextView.setText(announcement.getLink());
                            Linkify.addLinks(itemViewHolder.linkTextView, Linkify.ALL);
                        }

                        // Mutated so this row's tint does not change the icon of other rows.
                        Drawable supportDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.ic_support).mutate());


                        // The icon takes the accent tint only when the current user's uid is in
                        // supportIds. Example: supports ["u1", "u2"] with current uid "u2" gives
                        // the accent tint set as the image; ["u1"] gives the darker primary tint.
                        List<String> supports = announcement.getSupportIds();
                        if ( supports != null && supports.size() != 0) {
                            if (supports.contains(EveyApp.getInstance().getCurrentUser().getUid())) {
                                DrawableCompat.setTint(supportDrawable, EveyApp.getInstance().getResources().getColor(R.color.colorAccent));
                            } else {
                                DrawableCompat.setTint(supportDrawable, EveyApp.getInstance().getResources().getColor(R.color.colorPrimaryDarker));
                            }
                            // With at least one supporter, the tinted drawable is set as the
                            // image, and a background left by an earlier row is cleared.
                            itemViewHolder.supportImageView.setImageDrawable(supportDrawable);
                            itemViewHolder.supportImageView.setBackground(null);
                        } else {
                            DrawableCompat.setTint(supportDrawable, EveyApp.getInstance().getResources().getColor(R.color.colorPrimaryDarker));
                            // With no supporters, the same drawable is set as the background
                            // instead of the image, and an image left by an earlier row is
                            // cleared.
                            itemViewHolder.supportImageView.setBackground(supportDrawable);
                            itemViewHolder.supportImageView.setImageDrawable(null);
                        }

                        // The author read starts only after the announcement arrives, keyed by its
                        // userId, so the author name, avatar and post image are filled last.
                        FirebaseDatabase.getInstance().getReference()
                                .child(EveyApp.getInstance().getString(R.string.API_USERS))
                                .child(announcement.getUserId())
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Checked again because the holder can be rebound between
                                        // the two reads.
                                        if (!announcementId.equals(itemViewHolder.announcementId)) {
                                            return;
                                        }
                                        UserModel user = dataSnapshot.getValue(UserModel.class);
                                        // With no user record, the author name, avatar and post
                                        // image all keep their earlier values.
                                        if (user == null) {
                                            return;
                                        }

                                        itemViewHolder.authorView.setText(user.getDisplayName());

                                        // A signature built from the current time gives every load
                                        // a new cache key, so the avatar is fetched again on each
                                        // bind instead of coming from Glide's caches; the account
                                        // icon shows while loading and on error.
                                        Glide.with(EveyApp.getInstance())
                                                .load(user.getAvatarUrl())
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                .crossFade()
                                                .error(R.drawable.ic_action_account_circle_40)
                                                .placeholder(R.drawable.ic_action_account_circle_40)
                                                .fitCenter()
                                                .into(itemViewHolder.userImageView);

                                        String postImageUrl = announcement.getImage();

                                        // A null or empty image URL hides the image view;
                                        // otherwise the image is loaded centre-cropped with the
                                        // same time-based signature, so it is also fetched again
                                        // on each bind.
                                        if (TextUtils.isEmpty(announcement.getImage())) {
                                            itemViewHolder.imageView.setVisibility(View.GONE);

                                        } else {
                                            itemViewHolder.imageView.setVisibility(View.VISIBLE);
                                            Glide.with(EveyApp.getInstance())
                                                    .load(postImageUrl)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                                                    .crossFade()
                                                    .placeholder(R.drawable.image_placeholder)
                                                    .error(R.drawable.image_placeholder)
                                                    .centerCrop()
                                                    .into(itemViewHolder.imageView);
                                        }

                                    }

                                    // A cancelled user read is ignored, leaving the author views
                                    // unchanged.
                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                    }

                    // A cancelled announcement read is ignored, leaving the row as it was.
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                    }
                });

        // Listeners are replaced on every bind and capture the announcement at this position; with
        // no AnnouncementClickListener, taps do nothing.
        itemViewHolder.linkTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (announcementClickListener != null) {
                    announcementClickListener.onLinkAnnouncementClicked(announcement);
                }
            }
        });

        itemViewHolder.supportImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (announcementClickListener != null) {
                    announcementClickListener.onSupportAnnouncementClicked(view, announcement);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    /**
     * Returns the adapter's own list, not a copy; changes made through it appear only after a
     * notify call.
     */
    public List<AnnouncementModel> getItems() {
        return items;
    }

    /**
     * Ignores null items, items with an empty uid and items already present by
     * AnnouncementModel.equals, then appends and redraws all rows rather than notifying a single
     * insert.
     */
    public void addItem(AnnouncementModel item) {
        if (item == null || TextUtils.isEmpty(item.getUid()) || items.contains(item)) {
            return;
        }

        items.add(item);

        notifyDataSetChanged();
    }

    /**
     * Empties the list in place, which also empties the list the caller passed to the constructor.
     */
    public void cleanup() {
        if (items != null) {
            items.clear();
        }

        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Holds the views found in cell_announcement and the id of the announcement the holder was
     * last bound to.
     */
    public static class AnnouncementViewHolder extends RecyclerView.ViewHolder {

        private ImageView userImageView;
        private ImageView imageView;
        private TextView authorView;
        private TextView titleTextView;
        private TextView messageTextView;
        private TextView datePostMsg;
        private TextView linkTextView;
        private ImageView supportImageView;
        /**
         * Written only in onBindViewHolder and read only by the database callbacks to drop stale
         * results.
         */
        private String announcementId;

        AnnouncementViewHolder(View itemView) {
            super(itemView);
            userImageView = (ImageView) itemView.findViewById(R.id.postAuthorPhoto);
            imageView = (ImageView) itemView.findViewById(R.id.imageView);
            authorView = (TextView) itemView.findViewById(R.id.postAuthor);
            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            messageTextView = (TextView) itemView.findViewById(R.id.messageTextView);
            datePostMsg = (TextView) itemView.findViewById(R.id.datePostMsg);
            linkTextView = (TextView) itemView.findViewById(R.id.linkTextView);
            supportImageView = (ImageView) itemView.findViewById(R.id.supportImageView);

        }

        /**
         * Both callbacks receive the announcement from the adapter's list, and the support
         * callback also receives the tapped view.
         */
        public interface AnnouncementClickListener {

            void onLinkAnnouncementClicked(AnnouncementModel announcement);

            void onSupportAnnouncementClicked(View view, AnnouncementModel announcement);

        }
    }
}
