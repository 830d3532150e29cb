/*
 * Builds a push about a new comment on a survey, sent either straight to the survey owner's
 * devices or to a per-survey topic for comment subscribers. The type decides the target and the
 * message wording; the data and the notification then share one title and body.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CommentNotificationRequest extends NotificationRequest {

    /**
     * OWNER targets the owner's device tokens; SUBSCRIBER targets the survey's comment topic.
     */
    public enum Type {
        OWNER,
        SUBSCRIBER,
    }

    public CommentNotificationRequest(@NonNull Type type,
                                      @NonNull UserModel ownerUser,
                                      @NonNull UserModel commenterUser,
                                      @NonNull String surveyId,
                                      @NonNull String surveyTitle,
                                      String commentText,
                                      @NonNull String groupId) {
        String title = EveyApp.getInstance().getString(R.string.comment_notification_title);

        String msgBody;
        switch (type) {
            case OWNER:
                String ownerPushToken = ownerUser.getPushToken();
                // With no owner token the constructor returns at once, so none of the fields below
                // are assigned.
                if (TextUtils.isEmpty(ownerPushToken)) {
                    return;
                }

                // A bracketed token is a JSON array, so ["a","b"] yields two ids; otherwise the
                // single token is used.
                if (ownerPushToken.startsWith("[") && ownerPushToken.endsWith("]")) {
                    List<String> tokens = new Gson().fromJson(ownerPushToken, new TypeToken<List<String>>() {
                    }.getType());
                    this.registrationIds = tokens.toArray(new String[tokens.size()]);
                } else {
                    this.registrationIds = new String[]{ownerPushToken};
                }

                msgBody = EveyApp.getInstance().getString(R.string.comment_notification_msg_owner, commenterUser.getDisplayName());
                break;

            // SUBSCRIBER falls through to default, so every type other than OWNER goes to the
            // topic.
            case SUBSCRIBER:

            default:
                // For a survey id "s1" the topic becomes "/topics/s1_comments".
                this.destination = "/topics/" + surveyId + "_comments";
                msgBody = EveyApp.getInstance().getString(R.string.comment_notification_msg, commenterUser.getDisplayName());
                break;
        }

        this.data = new SurveyData("comment",
                ownerUser.getUid(),
                commenterUser.getUid(),
                surveyId,
                surveyTitle,
                groupId);

        // Title and body go into the data payload as well as into the notification below.
        this.data.setTitle(title);
        this.data.setBody(msgBody);

        notification = new Notification(
                title,
                msgBody
        );
        notification.setClickAction("firebase.DEEPLINK_COMMENT");
        notification.setTag(surveyId);
    }
}
