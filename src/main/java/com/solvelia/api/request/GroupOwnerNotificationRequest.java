/*
 * Builds a push to a group's owner when members are added, join or leave. The type chooses the
 * title and body; the owner's token, or JSON token array, becomes the registration ids; the data
 * type and the group deep link are the same for every type.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GroupOwnerNotificationRequest extends NotificationRequest {

    public enum Type {
        NEW_MEMBERS,
        MEMBER_JOIN,
        MEMBER_LEAVE,
    }

    public GroupOwnerNotificationRequest(@NonNull Type type,
                                         @NonNull GroupModel group,
                                         @NonNull UserModel groupOwnerUser,
                                         @NonNull UserModel currentMember,
                                         @Nullable List<UserModel> newMembers) {
        // @NonNull is not checked at runtime, so a null owner still reaches this guard, which logs
        // a warning and leaves every field unassigned.
        if (groupOwnerUser == null) {
            Timber.w( "GroupOwnerNotificationRequest - groupOwner == null");
            return;
        }

        String title;
        String msgBody;
        switch (type) {
            case NEW_MEMBERS:
                // Adding members needs a non-empty list, and its size goes into the message as
                // text, so three new members give "3".
                if (newMembers == null || newMembers.size() == 0) {
                    Timber.w( "GroupOwnerNotificationRequest, NEW_MEMBERS - newMembers == null || newMembers.size() == 0");
                    return;
                }

                title = EveyApp.getInstance().getString(R.string.group_owner_invite_notification_title);
                msgBody = EveyApp.getInstance().getString(R.string.group_owner_invite_notification_msg, currentMember.getDisplayName(), newMembers.size() + "", group.getName());
                break;

            case MEMBER_JOIN:
                title = EveyApp.getInstance().getString(R.string.group_owner_join_notification_title);
                msgBody = EveyApp.getInstance().getString(R.string.group_owner_join_notification_msg, currentMember.getDisplayName(), group.getName());
                break;

            case MEMBER_LEAVE:
                title = EveyApp.getInstance().getString(R.string.group_owner_leave_notification_title);
                msgBody = EveyApp.getInstance().getString(R.string.group_owner_leave_notification_msg, currentMember.getDisplayName(), group.getName());
                break;

            // Returning here lets the compiler treat title and msgBody as assigned after the
            // switch.
            default:
                return;
        }

        List<String> pushTokens = new ArrayList<>();

        // The owner's token must be non-null here; a bracketed value such as ["a","b"] is parsed
        // as a JSON list, and anything else is one id.
        if (groupOwnerUser.getPushToken().startsWith("[") && groupOwnerUser.getPushToken().endsWith("]")) {
            pushTokens.addAll(new Gson().fromJson(groupOwnerUser.getPushToken(), new TypeToken<List<String>>() {
            }.getType()));
        } else {
            pushTokens.add(groupOwnerUser.getPushToken());
        }

        this.registrationIds = pushTokens.toArray(new String[pushTokens.size()]);

        // The sender id is the member who triggered the event, not the owner.
        this.data = new GroupData("group_owner_notification",
                group.getOwnerId(),
                currentMember.getUid(),
                group.getId(),
                group.getName());

        this.data.setTitle(title);
        this.data.setBody(msgBody);

        notification = new Notification(
                title,
                msgBody
        );
        notification.setClickAction("firebase.DEEPLINK_GROUP");
        notification.setTag(group.getId());
    }
}
