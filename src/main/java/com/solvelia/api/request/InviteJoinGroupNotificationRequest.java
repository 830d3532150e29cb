/*
 * Builds a push inviting one user, reached through a token or a JSON token array, to join a group,
 * carrying the group's name, id and archived flag under the group deep link.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class InviteJoinGroupNotificationRequest extends NotificationRequest {

    public InviteJoinGroupNotificationRequest(@NonNull UserModel senderUser,
                                              @NonNull String invitedUserToken,
                                              @NonNull GroupModel group) {
        // A value like ["a","b"] becomes two registration ids; any value not wrapped in brackets
        // is sent as a single id.
        if (invitedUserToken.startsWith("[") && invitedUserToken.endsWith("]")) {
            List<String> tokens = new Gson().fromJson(invitedUserToken, new TypeToken<List<String>>() {
            }.getType());

            this.registrationIds = tokens.toArray(new String[tokens.size()]);
        } else {
            this.registrationIds = new String[]{invitedUserToken};
        }

        // The sender's uid fills JoinData's ownerId slot.
        this.data = new JoinData("invite_join_group_notification",
                senderUser.getUid(),
                group.getName(),
                group.getId(),
                group.isArchived());

        notification = new Notification(
                EveyApp.getInstance().getString(R.string.new_group),
                EveyApp.getInstance().getString(R.string.group_owner_invite_join_msg, senderUser.getDisplayName(), group.getName())
        );
        notification.setClickAction("firebase.DEEPLINK_GROUP");
        notification.setTag(group.getId());
    }
}
