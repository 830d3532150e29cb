/*
 * Builds the push request that announces a new survey in a group. The recipient tokens go into
 * registrationIds, and the survey title, survey id and group id go into the data block. A visible
 * notification, titled with the group name, opens the survey deep link.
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

public class NewSurveyNotificationRequest extends NotificationRequest {

    public NewSurveyNotificationRequest(@NonNull UserModel user, @NonNull SurveyModel survey, @NonNull String pushToken, @NonNull GroupModel group, @NonNull UserModel sender){
        //check for multiple tokens
        if(pushToken.startsWith("[") && pushToken.endsWith("]")){
            // A token stored as JSON array text, such as ["a","b"], is parsed with Gson into one
            // registration id per element, giving a two-element array here. Any other string is
            // sent as a single id.
            Gson gson = new Gson();
            List<String> tokens = gson.fromJson(pushToken, new TypeToken<List<String>>(){}.getType());
            this.registrationIds = tokens.toArray(new String[tokens.size()]);
        }else{
            this.registrationIds = new String[]{pushToken};
        }

        this.data = new SurveyData("new_survey_notification", survey.getTitle(), survey.getId(), group.getId());
        this.notification = new Notification(group.getName(), EveyApp.getInstance().getString(R.string.new_survey_msg, sender.getFirstName(), group.getName(), survey.getTitle()));
        this.notification.setClickAction("firebase.DEEPLINK_SURVEY");
        // The survey id is used as the notification tag, so a later notification for the same
        // survey replaces this one on the device instead of stacking.
        this.notification.setTag(survey.getId());
    }
}
