/*
 * Builds a push telling the holders of one push token, or of a JSON array of tokens, that a survey
 * has closed, with a click action pointing at the results deep link.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class CloseSurveyNotificationRequest extends NotificationRequest {

    public CloseSurveyNotificationRequest(@NonNull UserModel user, @NonNull SurveyModel survey, @NonNull String pushToken) {
        // Bracketed tokens such as ["a","b"] are parsed as a JSON string list into two ids; any
        // other value is sent as one id.
        if (pushToken.startsWith("[") && pushToken.endsWith("]")) {
            List<String> tokens = new Gson().fromJson(pushToken, new TypeToken<List<String>>() {
            }.getType());

            this.registrationIds = tokens.toArray(new String[tokens.size()]);
        } else {
            this.registrationIds = new String[]{pushToken};
        }

        // The survey's group id travels in the data payload next to its title and id.
        this.data = new SurveyData("close_survey_notification",
                survey.getTitle(),
                survey.getId(),
                survey.getGroupId());


        notification = new Notification(
                EveyApp.getInstance().getString(R.string.close_survey_title),
                EveyApp.getInstance().getString(R.string.close_survey_msg, survey.getTitle())
        );
        notification.setClickAction("firebase.DEEPLINK_RESULTS");
        notification.setTag(survey.getId());
    }

}
