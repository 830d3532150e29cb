/*
 * Builds push payloads that announce a survey or group, or ask one group member to vote, by
 * filling the inherited target, data and notification fields for Gson to serialize. Each
 * constructor assigns either a topic destination or registration ids, then a tag and a click
 * action.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The survey and group constructors broadcast to the "all" topic. The three-argument constructor
 * instead targets the given member's device tokens, in the signed-in user's name.
 */
public class BroadcastNotificationRequest extends NotificationRequest {

    public BroadcastNotificationRequest(@NonNull UserModel currentUser, @NonNull SurveyModel survey) {
        this.destination = "/topics/all";

        // The survey's author id and the current user's uid are passed in that order, followed by
        // the survey id and title.
        this.data = new SurveyData("survey",
                survey.getUserId(),
                currentUser.getUid(),
                survey.getId(),
                survey.getTitle());

        this.notification = new Notification(
                EveyApp.getInstance().getString(R.string.app_name),
                survey.getTitle()
        );

        this.notification.setTag(survey.getId());
        this.notification.setClickAction("firebase.DEEPLINK_SURVEY");
    }

    public BroadcastNotificationRequest(@NonNull UserModel currentUser, @NonNull GroupModel group) {
        this.destination = "/topics/all";

        // Uses the "group_invite_notification" type string, with the group owner's id and the
        // current user as sender.
        this.data = new GroupData("group_invite_notification",
                group.getOwnerId(),
                currentUser.getUid(),
                group.getId(),
                group.getName());

        this.notification = new Notification(
                EveyApp.getInstance().getString(R.string.app_name),
                group.getName()
        );
        this.notification.setTag(group.getId());
        this.notification.setClickAction("firebase.DEEPLINK_GROUP");
    }

    public BroadcastNotificationRequest(@NonNull UserModel member, @NonNull SurveyModel survey, @NonNull GroupModel group) {
        // A token wrapped in square brackets holds a JSON array of tokens, so ["a","b"] becomes
        // two registration ids while a plain "a" becomes one; the token must be non-null.
        if (member.getPushToken().startsWith("[") && member.getPushToken().endsWith("]")) {
            List<String> tokens = new Gson().fromJson(member.getPushToken(), new TypeToken<List<String>>() {
            }.getType());

            this.registrationIds = tokens.toArray(new String[tokens.size()]);
        } else {
            this.registrationIds = new String[]{member.getPushToken()};
        }

        // This four-argument SurveyData form carries title, survey id and group id, with no author
        // or sender ids.
        data = new SurveyData("invite_vote_notification",
                survey.getTitle(),
                survey.getId(),
                group.getId()
        );

        // The body names the signed-in user from EveyApp, not the member being notified, next to
        // the survey title.
        this.notification = new Notification(
                group.getName(),
                EveyApp.getInstance().getString(R.string.group_owner_broadcast_survey_msg, EveyApp.getInstance().getCurrentUser().getDisplayName(), survey.getTitle())
        );

        notification.setClickAction("firebase.DEEPLINK_SURVEY");
        // Tagged with the group id rather than the survey id, unlike the first constructor.
        notification.setTag(group.getId());
    }
}
