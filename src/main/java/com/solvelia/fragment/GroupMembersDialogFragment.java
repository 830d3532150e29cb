/*
 * Shows the members of one group as chips with avatars, in a cancellable dialog. The group arrives
 * as a Serializable argument. onViewCreated starts two one-shot database reads: one for the
 * owner's user record and one over users. Each user found is added as a chip without a photo,
 * which is replaced with the avatar bitmap once Glide loads it. The progress bar is tied only to
 * the members read, so the two reads may finish in either order.
 */
package com.solvelia.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.solvelia.view.ChipsTextView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import timber.log.Timber;

public class GroupMembersDialogFragment extends DialogFragment {

    private static final String KEY_GROUP = "KEY_GROUP";

    public static GroupMembersDialogFragment newInstance(GroupModel groupModel){
        GroupMembersDialogFragment fragment = new GroupMembersDialogFragment();
        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        // The bundle is already attached, but it is the same object, so the group put into it
        // afterwards still reaches the fragment's arguments.
        arguments.putSerializable(KEY_GROUP, groupModel);

        return fragment;
    }

    private ProgressBar progressBar;
    private ChipsTextView chipsTextView;
    private GroupModel group;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null && arguments.containsKey(KEY_GROUP)){
            group = (GroupModel) arguments.getSerializable(KEY_GROUP);
        }else{
            // Without a group argument the dialog is dismissed straight away.
            dismiss();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_dialog_group_members, container);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        chipsTextView = (ChipsTextView) rootView.findViewById(R.id.chipsTextView);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setCancelable(true);

        progressBar.setVisibility(View.VISIBLE);
        chipsTextView.setVisibility(View.GONE);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        // The owner is looked up directly by id under the users path, because the members loop
        // below leaves the owner out.
        DatabaseReference ownerRef = database.getReference().child(getString(R.string.API_USERS)).child(group.getOwnerId());
        ownerRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("Done loading group owner");

                final UserModel user = dataSnapshot.getValue(UserModel.class);
                if (user != null) {
                    addUser(user);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "Failure loading group owner");
            }
        });

        // This query only orders users by their groupIds child. The loop below decides membership
        // by checking each user's groupIds on the device.
        Query membersQuery = database.getReference().child(getString(R.string.API_USERS)).orderByChild("groupIds").startAt(0.0);
        membersQuery.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Timber.d("Done loading group members");

                // The spinner is swapped for the chips when the members read finishes, whether or
                // not the owner read has returned.
                progressBar.setVisibility(View.GONE);
                chipsTextView.setVisibility(View.VISIBLE);

                for (DataSnapshot userSnapshot: dataSnapshot.getChildren()) {
                    final UserModel user = userSnapshot.getValue(UserModel.class);

                    // Keeps users whose groupIds contain this group's id. The owner is left out,
                    // because the owner read already added that chip.
                    if(user != null &&
                            !TextUtils.equals(user.getUid(), group.getOwnerId()) && //already added owner
                            user.getGroupIds() != null &&
                            user.getGroupIds().contains(group.getId())){
                        addUser(user);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "Failure loading group members");

                progressBar.setVisibility(View.GONE);
                chipsTextView.setVisibility(View.VISIBLE);
            }
        });
    }

    private void addUser(final UserModel user){
        // The chip is added at once without a photo, so the name shows before the avatar arrives.
        chipsTextView.addLabelWithPhoto(user, null, false);
        Glide.with(EveyApp.getInstance())
            .load(user.getAvatarUrl())
            .asBitmap()
            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
            .error(R.drawable.default_avatar)
            .into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    // The same user object is passed back with the loaded bitmap, so its chip now
                    // shows the avatar.
                    chipsTextView.replaceLabelWithPhoto(user, resource, false);
                }
            });
    }
}
