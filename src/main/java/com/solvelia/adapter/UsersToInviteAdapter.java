/*
 * Lists users as invite rows, one per entry, with each holder forwarding check changes to the
 * given listener; a null list yields no rows.
 */
package com.solvelia.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.solvelia.R;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.UserToInviteViewHolder;

import java.util.List;

public class UsersToInviteAdapter extends RecyclerView.Adapter<UserToInviteViewHolder> {

    private List<UserModel> users;
    private UserToInviteViewHolder.UserToInviteCheckChangeListener listener;

    public UsersToInviteAdapter(List<UserModel> users, UserToInviteViewHolder.UserToInviteCheckChangeListener listener){
        this.users = users;
        this.listener = listener;
    }

    @Override
    public UserToInviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A single view type: viewType is not read, and each row inflates the same cell layout
        // without attaching it to parent.
        ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cell_group_user, parent, false);

        return new UserToInviteViewHolder(view, listener);
    }

    @Override
    public void onBindViewHolder(UserToInviteViewHolder holder, int position) {
        // The holder receives the row's adapter position together with the user.
        holder.bindToUser(users.get(position), position);
    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }
}
