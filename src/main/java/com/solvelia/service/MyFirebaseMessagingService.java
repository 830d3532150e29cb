/*
 * Turns incoming Firebase Cloud Messaging messages into tappable system notifications.
 * onMessageReceived drops every message while push notifications are off in preferences. It also
 * skips messages without both a notification payload and a non-empty data map, and those whose
 * sender is the current user. showNotification picks the activity to open and its extras from the
 * data payload's "type". It then builds the notification from the notification payload's title and
 * body. The survey or group id is used as the notification tag, so a later message about the same
 * survey or group replaces the earlier one.
 */
package com.solvelia.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.CommentSurveyActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.SurveyActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.helper.SharedPreferencesUtil;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

import timber.log.Timber;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // This check comes first, so with notifications off nothing is logged or shown.
        if (!SharedPreferencesUtil.isPushNotificationsEnabled()) {
            return;
        }

        Timber.d("From: " + remoteMessage.getFrom());
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        Map<String, String> data = remoteMessage.getData();

        // Check if message contains a notification payload.
        if (notification != null) {
            Timber.d("Notification: title=%s, body=%s", notification.getTitle(), notification.getBody());
        }
        // Check if message contains a data payload. The notification shown takes its texts from
        // the notification payload, so a message with data alone shows nothing.
        if (notification != null && data != null && data.size() > 0) {
            Timber.d("Data: " + remoteMessage.getData().toString());
            String senderId = data.get("sender_id");
            // A message without sender_id is shown to anyone. One with a sender is shown only when
            // a user is signed in and is not that sender; with nobody signed in it is dropped.
            if (TextUtils.isEmpty(senderId)) {
                showNotification(remoteMessage);
            } else if (EveyApp.getInstance().getCurrentUser() != null) {
                if (!senderId.equals(EveyApp.getInstance().getCurrentUser().getUid())) {
                    showNotification(remoteMessage);
                }
            }
        }
    }

    private void showNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(this, MainActivity.class);
        String type = remoteMessage.getData().get("type");
        String surveyId = remoteMessage.getData().get("survey_id");
        String groupId = remoteMessage.getData().get("group_id");
        // The random fallback gives each message without survey or group id its own tag, so such
        // notifications stack rather than replace each other.
        String notificationId = "" + new Random().nextInt();
        // survey_id wins over group_id when both are present.
        if (surveyId != null) {
            notificationId = surveyId;
        } else if (groupId != null) {
            notificationId = groupId;
        }

        // With no type the notification opens MainActivity without extras.
        if (type != null) {
            Bundle bundle;
            switch (type) {
                // Any exception while building the deep link falls back to a plain MainActivity
                // intent.
                case "vote":
                    try {
                        bundle = new Bundle();
                        bundle.putBoolean("key_deeplink", true);
                        bundle.putString("survey_id", surveyId);
                        bundle.putString("group_id", groupId);
                        intent = new Intent(this, VoteActivity.class);
                        intent.putExtras(bundle);
                        // The action string marks the intent as a survey deep link for the target
                        // activity.
                        intent.setAction("firebase.DEEPLINK_SURVEY");
                    } catch (Exception e) {
                        Timber.e(e, "showNotification");
                        intent = new Intent(this, MainActivity.class);
                    }
                    break;

                // Comments open CommentSurveyActivity with the same extras as "vote" but set no
                // action.
                case "comment":
                    try {
                        bundle = new Bundle();
                        bundle.putBoolean("key_deeplink", true);
                        bundle.putString("survey_id", surveyId);
                        bundle.putString("group_id", groupId);
                        intent = new Intent(this, CommentSurveyActivity.class);
                        intent.putExtras(bundle);
                    } catch (Exception e) {
                        Timber.e(e, "showNotification");
                        intent = new Intent(this, MainActivity.class);
                    }
                    break;

                // Same target and action as "vote", with the ids read again from the data map.
                case "new_survey_notification":
                case "invite_vote_notification":
                    bundle = new Bundle();
                    bundle.putBoolean("key_deeplink", true);
                    bundle.putString("survey_id", remoteMessage.getData().get("survey_id"));
                    bundle.putString("group_id", remoteMessage.getData().get("group_id"));
                    intent = new Intent(this, VoteActivity.class);
                    intent.putExtras(bundle);
                    intent.setAction("firebase.DEEPLINK_SURVEY");
                    break;

                // Results and closed surveys open SurveyActivity with the results deep-link
                // action.
                case "vote_results":
                case "close_survey_notification":
                    bundle = new Bundle();
                    bundle.putBoolean("key_deeplink", true);
                    bundle.putString("survey_id", remoteMessage.getData().get("survey_id"));
                    bundle.putString("group_id", remoteMessage.getData().get("group_id"));
                    intent = new Intent(this, SurveyActivity.class);
                    intent.putExtras(bundle);
                    intent.setAction("firebase.DEEPLINK_RESULTS");
                    break;

                // Only a "type" extra is passed here, with no deep-link flag.
                case "group_revoke_notification":
                    bundle = new Bundle();
                    bundle.putString("type", "group_revoke_notification");
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtras(bundle);
                    break;

                case "group_invite_notification":
                case "group_owner_notification":
                    try {
                        bundle = new Bundle();
                        bundle.putBoolean("key_deeplink", true);
                        bundle.putString("group_id", remoteMessage.getData().get("group_id"));
                        bundle.putString("group_name", remoteMessage.getData().get("group_name"));
                        bundle.putString("owner_id", remoteMessage.getData().get("owner_id"));
                        // Boolean.parseBoolean gives true only for "true" in any case; a missing
                        // key or other text gives false.
                        bundle.putBoolean("group_is_archived", Boolean.parseBoolean(remoteMessage.getData().get("group_is_archived")));
                        intent = new Intent(this, GroupPreviewActivity.class);
                        intent.putExtras(bundle);
                    } catch (Exception e) {
                        Timber.e(e, "showNotification");
                        intent = new Intent(this, MainActivity.class);
                    }
                    break;

                case "invite_join_group_notification":
                    bundle = new Bundle();
                    bundle.putString("group_id", groupId);
                    bundle.putString("group_name", remoteMessage.getData().get("group_name"));
                    bundle.putString("owner_id", remoteMessage.getData().get("owner_id"));
                    // This type reads the archived flag from "is_archived" and sets the group
                    // deep-link action without the key_deeplink extra.
                    bundle.putBoolean("group_is_archived", Boolean.parseBoolean(remoteMessage.getData().get("is_archived")));
                    intent = new Intent(this, GroupPreviewActivity.class);
                    intent.putExtras(bundle);
                    intent.setAction("firebase.DEEPLINK_GROUP");
                    break;


                // "survey" and unknown types keep the MainActivity intent.
                case "survey":
                default:
                    break;
            }
        }

        // NEW_TASK with CLEAR_TASK replaces any existing task, so the target activity opens alone
        // on the back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_ONE_SHOT lets this pending intent fire only once; the request code keeps each
        // survey's or group's target apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId.hashCode(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // getNotification() is non-null here because onMessageReceived calls this only with a
        // notification payload. The body also goes into BigTextStyle so long text can expand.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.evey_logo_white)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_notification))
                .setContentTitle(remoteMessage.getNotification().getTitle())
                .setContentText(remoteMessage.getNotification().getBody())
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getNotification().getBody()))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setColor(ContextCompat.getColor(this, R.color.colorSecondary))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService may return null, in which case nothing is posted.
        if (notificationManager != null) {
            // Tag plus fixed id 0 means a second message for the same survey or group id replaces
            // the shown one.
            notificationManager.notify(notificationId, 0, notificationBuilder.build());
        }
    }
}
