/*
 * Builds push requests about votes, in two forms. One tells a survey owner that a given user
 * voted. The other tells the holder of a token that a survey's results are ready. Both turn the
 * push token into registrationIds, return early with nothing set when the token is empty, and fill
 * a SurveyData block and a visible notification that share one localized title and message.
 */
package com.solvelia.api.request;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class VoteNotificationRequest extends NotificationRequest{

    /**
     * Notifies the survey owner, whose push token is used, that voter has voted. The
     * voter's display name goes into the message.
     */
    public VoteNotificationRequest(@NonNull UserModel owner, @NonNull UserModel voter, @NonNull String surveyId, @NonNull String surveyTitle, @NonNull String groupId){
        String pushToken = owner.getPushToken();
        // An empty or null token ends the constructor here, leaving registrationIds, data and
        // notification null.
        if(TextUtils.isEmpty(pushToken)) return;

        //check for multiple tokens
        if(pushToken.startsWith("[") && pushToken.endsWith("]")){
            // Gson turns JSON array text, such as ["a","b"], into one id per element; any other
            // token is sent as a single id.
            Gson gson = new Gson();
            List<String> tokens = gson.fromJson(pushToken, new TypeToken<List<String>>(){}.getType());
            registrationIds = tokens.toArray(new String[tokens.size()]);
        }else{
            registrationIds = new String[]{pushToken};
        }

        String title = EveyApp.getInstance().getString(R.string.vote_notification_title);
        String message = EveyApp.getInstance().getString(R.string.vote_notification_msg, voter.getDisplayName());
        // The owner's uid is passed as ownerId and the voter's uid as senderId.
        data = new SurveyData("vote", owner.getUid(), voter.getUid(), surveyId, surveyTitle, groupId);
        // The title and body go into the data block as well as the visible notification, so both
        // payloads carry the same text.
        data.setTitle(title);
        data.setBody(message);
        notification = new Notification(title, message);
        notification.setClickAction("firebase.DEEPLINK_SURVEY");
        notification.setTag(surveyId);
    }

    /**
     * Builds the results message: type "vote_results", a deep link to the results screen, and the
     * four-argument SurveyData, so no owner or sender id is set.
     */
    public VoteNotificationRequest(@NonNull SurveyModel survey, @NonNull String pushToken){
        if(TextUtils.isEmpty(pushToken)) return;

        //check for multiple tokens
        if(pushToken.startsWith("[") && pushToken.endsWith("]")){
            Gson gson = new Gson();
            List<String> tokens = gson.fromJson(pushToken, new TypeToken<List<String>>(){}.getType());
            registrationIds = tokens.toArray(new String[tokens.size()]);
        }else{
            registrationIds = new String[]{pushToken};
        }

        String title = EveyApp.getInstance().getString(R.string.vote_notification_title);
        String message = EveyApp.getInstance().getString(R.string.X_votes_notification_msg, survey.getTitle());
        // The arguments follow that constructor's order: the title comes before the id.
        data = new SurveyData("vote_results", survey.getTitle(), survey.getId(), survey.getGroupId());
        data.setTitle(title);
        data.setBody(message);
        notification = new Notification(title, message);
        notification.setClickAction("firebase.DEEPLINK_RESULTS");
        notification.setTag(survey.getId());
    }
}
