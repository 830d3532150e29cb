/*
 * Builds a push to a set of users about a group invitation or a removal. The type picks the title,
 * the body, the data type and an optional click action; every listed user's tokens are then merged
 * into one registration id array, and the title and body go into both the data and the
 * notification.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class GroupNotificationRequest extends NotificationRequest {

    public enum Type {
        INVITATION,
        REVOKED,
    }

    public GroupNotificationRequest(@NonNull Type type,
                                    @NonNull GroupModel group,
                                    @NonNull UserModel sender,
                                    @NonNull List<UserModel> users) {
        String title;
        String msgBody;
        String type_data;
        String click_action = null;
        switch (type) {
            case INVITATION:
                title = EveyApp.getInstance().getString(R.string.group_invite_notification_title);
                // When the sender is the group owner, the admin wording, which leaves out the
                // sender's name, is used; TextUtils.equals treats two nulls as equal.
                if (!TextUtils.equals(group.getOwnerId(), sender.getUid())) {
                    msgBody = EveyApp.getInstance().getString(R.string.group_invite_notification_msg, sender.getDisplayName(), group.getName());
                } else {
                    msgBody = EveyApp.getInstance().getString(R.string.group_invite_notification_msg_admin, group.getName());
                }
                type_data = "group_invite_notification";
                click_action = "firebase.DEEPLINK_GROUP";
                break;

            // Removals carry no click action, so click_action stays null and is not applied below.
            case REVOKED:
                title = EveyApp.getInstance().getString(R.string.group_revoked_notification_title);
                msgBody = EveyApp.getInstance().getString(R.string.group_revoked_notification_msg, group.getName());
                type_data = "group_revoke_notification";
                break;

            // Returning here lets the compiler see title, msgBody and type_data as assigned after
            // the switch.
            default:
                return;
        }

        List<String> pushTokens = new ArrayList<>();
        // Null users, null tokens and empty tokens are skipped and bracketed tokens are expanded,
        // so tokens "[\"a\",\"b\"]", "c" and "" give a, b and c.
        for (UserModel user : users) {
            if (user == null || user.getPushToken() == null)
                continue;

            if (!user.getPushToken().isEmpty() && user.getPushToken().startsWith("[") && user.getPushToken().endsWith("]"))
                pushTokens.addAll(new Gson().fromJson(user.getPushToken(), new TypeToken<List<String>>() {
                }.getType())); //Add from an array object
            else if (!user.getPushToken().isEmpty())
                pushTokens.add(user.getPushToken());
        }

        // An empty users list yields an empty array, not null.
        this.registrationIds = pushTokens.toArray(new String[pushTokens.size()]);

        this.data = new GroupData(type_data,
                group.getOwnerId(),
                sender.getUid(),
                group.getId(),
                group.getName());

        this.data.setTitle(title);
        this.data.setBody(msgBody);

        notification = new Notification(
                title,
                msgBody
        );
        if (click_action != null) {
            notification.setClickAction(click_action);
        }
        notification.setTag(group.getId());
    }
}
