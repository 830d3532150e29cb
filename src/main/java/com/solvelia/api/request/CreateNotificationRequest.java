/*
 * Builds a topic-wide push to "/topics/all" announcing that the current user published a survey,
 * with a fixed English title and a body naming the user and the survey.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;

import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;

public class CreateNotificationRequest extends NotificationRequest {

    public CreateNotificationRequest(@NonNull UserModel currentUser, @NonNull SurveyModel survey) {
        this.destination = "/topics/all";

        // The current user's uid fills both of the first two id slots.
        this.data = new SurveyData("survey",
                currentUser.getUid(),
                currentUser.getUid(),
                survey.getId(),
                survey.getTitle());

        this.notification = new Notification(
                "Evey - New Survey published",
                currentUser.getDisplayName() + " created a new Survey: " + survey.getTitle()
        );

        // Only the survey id tag is set here; no click action is assigned.
        notification.setTag(survey.getId());
    }
}
