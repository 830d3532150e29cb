/*
 * Turns survey, comment, vote and group events into notification request objects and hands them to
 * sendPush, which posts each one to the backend through ApiManager on a new background thread and
 * only logs the result. It also manages this device's Firebase topic subscriptions and this
 * device's entry in the current user's push token record. That record is the user's pushToken
 * field, kept as a JSON array string and matched against the "currentToken" value in the app
 * preferences. registerPushNotifications adds the token, unregisterPushNotifications removes it
 * and isRegisteredToPushNotifications checks for it. Each change is saved locally with saveUser
 * and written to the user's node in Firebase Database.
 */
package com.solvelia.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.api.ApiManager;
import com.solvelia.api.request.BroadcastNotificationRequest;
import com.solvelia.api.request.CloseSurveyNotificationRequest;
import com.solvelia.api.request.CommentNotificationRequest;
import com.solvelia.api.request.CreateNotificationRequest;
import com.solvelia.api.request.GroupNotificationRequest;
import com.solvelia.api.request.GroupOwnerNotificationRequest;
import com.solvelia.api.request.InviteJoinGroupNotificationRequest;
import com.solvelia.api.request.NewSurveyNotificationRequest;
import com.solvelia.api.request.NotificationRequest;
import com.solvelia.api.request.VoteNotificationRequest;
import com.solvelia.api.response.NotificationResponse;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import timber.log.Timber;

public class NotificationHelper {

    /**
     * send push to user for his survey
     * @param user user to send push to
     * @param survey user's survey
     * @param groupId id of the survey's group
     */
    public static void sendVotePush(@NonNull UserModel user, @NonNull SurveyModel survey, @NonNull String groupId) {
        // The current user is the sender and the given user is the recipient.
        sendPush(new VoteNotificationRequest(user,
                EveyApp.getInstance().getCurrentUser(),
                survey.getId(),
                survey.getTitle(),
                groupId));
    }

    /**
     * send comment push to the survey owner and to the survey subscribers
     * @param user user to send push to
     * @param survey user's survey
     * @param commentText comment text
     */
    public static void sendCommentPush(@NonNull UserModel user, @NonNull SurveyModel survey, String commentText, @NonNull String groupId) {
        // Two requests go out for one comment, the same payload with the type OWNER and then
        // SUBSCRIBER; each runs on its own thread, so the order in which the server gets them is
        // not fixed.
        sendPush(new CommentNotificationRequest(CommentNotificationRequest.Type.OWNER,
                user,
                EveyApp.getInstance().getCurrentUser(),
                survey.getId(),
                survey.getTitle(),
                commentText,
                groupId));
        sendPush(new CommentNotificationRequest(CommentNotificationRequest.Type.SUBSCRIBER,
                user,
                EveyApp.getInstance().getCurrentUser(),
                survey.getId(),
                survey.getTitle(),
                commentText,
                groupId));
    }

    /**
     * send push after survey created
     * @param survey created survey
     */
    public static void sendCreatePush(@NonNull SurveyModel survey) {
        sendPush(new CreateNotificationRequest(EveyApp.getInstance().getCurrentUser(), survey));
    }

    /**
     * send push about a new survey in a group
     */
    public static void newSurveyPush(@Nullable UserModel sender, @NonNull String pushToken, @Nullable SurveyModel survey, @NonNull GroupModel group, @NonNull UserModel recipient) {
        // Unlike most senders here, the sender comes from the caller and may be null, and the
        // recipient is also addressed through an explicit push token.
        sendPush(new NewSurveyNotificationRequest(recipient, survey, pushToken, group, sender));
    }

    /**
     * send push to tell user about his survey new votes
     * @param survey user's survey with new vote
     * @param pushToken push token of the user to tell
     */
    public static void sendNewVotesPush(@NonNull SurveyModel survey, @NonNull String pushToken) {
        // Addresses the recipient only by push token; no sender is passed.
        sendPush(new VoteNotificationRequest(survey, pushToken));
    }

    public static void sendSurveyBroadcast(@NonNull UserModel userModel, @NonNull SurveyModel survey, @NonNull GroupModel group) {
        // The survey broadcast uses the caller's user as sender, while sendGroupBroadcast uses the
        // current user.
        sendPush(new BroadcastNotificationRequest(userModel, survey, group));
    }

    public static void sendGroupBroadcast(@NonNull GroupModel groupModel) {
        sendPush(new BroadcastNotificationRequest(EveyApp.getInstance().getCurrentUser(), groupModel));
    }

    public static void sendCloseSurveyPush(@NonNull UserModel userModel, @NonNull SurveyModel survey, @NonNull String pushToken) {
        sendPush(new CloseSurveyNotificationRequest(userModel, survey, pushToken));
    }

    public static void sendGroupInvitationPush(@NonNull GroupModel group, @Nullable UserModel owner, @NonNull List<UserModel> users) {
        // An empty list sends nothing; with two users, one INVITATION request carries both of
        // them.
        if (users.size() == 0) return;

        UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        sendPush(new GroupNotificationRequest(GroupNotificationRequest.Type.INVITATION,
                group,
                currentUser,
                users));
        // The owner notice is skipped when the owner is null or equals the current user, so an
        // owner who adds members is not told about their own change.
        if (owner != null && !owner.equals(currentUser)) {
            sendPush(new GroupOwnerNotificationRequest(GroupOwnerNotificationRequest.Type.NEW_MEMBERS,
                    group,
                    owner,
                    currentUser,
                    users)
            );
        }
    }

    public static void sendGroupJoinPush(@NonNull GroupModel group, @Nullable UserModel owner) {
        // The owner is passed through unchecked and may be null; there is no member list for a
        // join, so null goes in its place.
        sendPush(new GroupOwnerNotificationRequest(GroupOwnerNotificationRequest.Type.MEMBER_JOIN, group, owner, EveyApp.getInstance().getCurrentUser(), null));
    }

    public static void inviteJoinGroupPush(@Nullable UserModel user, @NonNull String invitedUserToken, @NonNull GroupModel group){
        sendPush(new InviteJoinGroupNotificationRequest(user,invitedUserToken,group));
    }

    public static void sendGroupLeavePush(@NonNull GroupModel group, @Nullable UserModel owner) {
        // Built like the join request, with MEMBER_LEAVE as the type and no member list.
        sendPush(new GroupOwnerNotificationRequest(GroupOwnerNotificationRequest.Type.MEMBER_LEAVE, group, owner, EveyApp.getInstance().getCurrentUser(), null));
    }

    public static void sendGroupRevokedPush(@NonNull GroupModel group, @Nullable UserModel owner, @NonNull List<UserModel> subscribers) {
        // An empty subscriber list returns before any request is built.
        if (subscribers.size() == 0) return;

        sendPush(new GroupNotificationRequest(GroupNotificationRequest.Type.REVOKED, group, EveyApp.getInstance().getCurrentUser(), subscribers));
    }

    /**
     * interact with EveyApi to send http request to the server
     *
     * @param request request to send
     */
    private static void sendPush(@NonNull final NotificationRequest request) {
        // Each call starts its own thread. The callback only logs, so callers get no result and a
        // failed send is not retried.
        new Thread() {
            @Override
            public void run() {
                ApiManager.getEveyApi().sendPush(request, new Callback<NotificationResponse>() {
                    @Override
                    public void success(NotificationResponse notificationResponse, Response response) {
                        Timber.d("sendPush success: %s", response.getStatus());
                        Timber.d("Body: %s", response.getBody().toString());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Timber.e(error, "sendPush failure");
                    }
                });
            }
        }.start();
    }

    public static void subscribeToMainTopic() {
        // The shared "all" topic goes through the same path as any other topic, so it is recorded
        // on the user as well.
        subscribeToTopic("all");
    }

    /**
     * subscribe device to topic.
     * subscription will happen only if global switch is on
     * @param topic topic to subscribe to
     */
    public static void subscribeToTopic(@NonNull String topic) {
        Timber.d("subscribeToTopic: %s", topic);
        try {
            // Only the Firebase subscription depends on the saved switch. The topic is recorded on
            // the user either way, so subscribeToUserTopics can subscribe it later when
            // registerPushNotifications runs.
            if (SharedPreferencesUtil.isPushNotificationsEnabled()) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }

            UserModel user = EveyApp.getInstance().getCurrentUser();
            // A null topic list or a missing topic triggers the add and both saves; a topic that
            // is already present leaves the local and remote records untouched.
            if (user.getTopics() == null || !user.getTopics().contains(topic)) {
                user.addTopic(topic);
                EveyApp.getInstance().saveUser(user);

                // Writes the whole topic list under users/<uid>/topics and replaces what was
                // there.
                FirebaseDatabase.getInstance().getReference().child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(user.getUid())
                    .child("topics")
                    .setValue(user.getTopics());
            }
        } catch (Exception e) {
            // Any exception from subscribing or saving is logged and swallowed, so callers never
            // see a failure.
            Timber.e(e, "subscribeToTopic failure");
        }
    }

    /**
     * subscribe to all topics the user wanted
     */
    private static void subscribeToUserTopics(UserModel user) {
        // This gate reads EveyApp.isPushNotificationEnabled, not the SharedPreferencesUtil switch
        // checked in subscribeToTopic.
        if (!EveyApp.getInstance().isPushNotificationEnabled()) {
            Timber.d("PN disabled");
            return;
        }

        if (user == null || user.getTopics() == null) {
            return;
        }

        // Null entries are skipped, and each subscription has its own try, so one failing topic
        // does not stop the rest.
        for (String topic : user.getTopics()) {
            if (topic == null) {
                continue;
            }

            try {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            } catch (Exception e) {
                Timber.e(e, "subscribeToTopic '%s' failure", topic);
            }
        }
    }

    /**
     * unsubscribe from all topics the user wanted
     */
    private static void unsubscribeFromUserTopics(UserModel user) {
        // The same gate guards unsubscribing, so the switch is saved off only after unregistering.
        if (!EveyApp.getInstance().isPushNotificationEnabled()) {
            Timber.d("PN disabled");
            return;
        }

        if (user == null || user.getTopics() == null) {
            return;
        }

        // Mirrors the subscribe loop: null topics are skipped and each failure is logged without
        // stopping the loop.
        for (String topic : user.getTopics()) {
            if (topic == null) {
                continue;
            }

            try {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            } catch (Exception e) {
                Timber.e(e, "unsubscribeFromTopic '%s' failure", topic);
            }
        }
    }

    /**
     * allow push notifications to this user
     */
    public static void registerPushNotifications() {
        UserModel user = EveyApp.getInstance().getCurrentUser();
        // Topics are resubscribed first, even when no device token is stored yet.
        subscribeToUserTopics(user);

        // With no "currentToken" in the preferences, nothing beyond the topic subscriptions
        // changes.
        String currentToken = EveyApp.getInstance().getPreferences().getString("currentToken", null);
        if (currentToken != null) {
            Gson gson = new Gson();
            List<String> tokens = new ArrayList<>();

            if (!TextUtils.isEmpty(user.getPushToken())) {
                // A value wrapped in "[" and "]" is parsed as a JSON list; any other non-empty
                // value counts as a single token. For example, stored "abc" with current token
                // "xyz" becomes ["abc","xyz"].
                if (user.getPushToken().startsWith("[") && user.getPushToken().endsWith("]")) {
                    tokens = gson.fromJson(user.getPushToken(), new TypeToken<List<String>>(){}.getType());
                } else {
                    tokens.add(user.getPushToken());
                }
            }

            // Keeps the list free of duplicates, so registering twice leaves it the same.
            if (!tokens.contains(currentToken)) {
                tokens.add(currentToken);
            }

            // Always rewritten as a JSON array, so a bare single token is converted to list form
            // even when nothing was added.
            user.setPushToken(gson.toJson(tokens));
            EveyApp.getInstance().saveUser(user);

            // Replaces users/<uid>/pushToken with the serialized list.
            FirebaseDatabase.getInstance().getReference().child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(user.getUid())
                    .child("pushToken")
                    .setValue(user.getPushToken());
        }
    }

    /**
     * disallow push notifications to this user
     */
    public static void unregisterPushNotifications() {
        UserModel user = EveyApp.getInstance().getCurrentUser();
        // Topics are unsubscribed before the token is removed, while the push gate still reads as
        // enabled.
        unsubscribeFromUserTopics(user);

        String currentToken = EveyApp.getInstance().getPreferences().getString("currentToken", null);
        if (currentToken != null) {
            Gson gson = new Gson();
            List<String> tokens = new ArrayList<>();

            if (!TextUtils.isEmpty(user.getPushToken())) {
                if (user.getPushToken().startsWith("[") && user.getPushToken().endsWith("]")) {
                    tokens = gson.fromJson(user.getPushToken(), new TypeToken<List<String>>() {
                    }.getType());
                } else {
                    tokens.add(user.getPushToken());
                }
            }

            // remove(Object) drops only the first match. For example, ["abc","xyz"] minus "xyz"
            // gives ["abc"], and removing the last token stores "[]"; an absent token leaves the
            // list as it was, but it is still rewritten.
            tokens.remove(currentToken);
            user.setPushToken(gson.toJson(tokens));
            EveyApp.getInstance().saveUser(user);

            FirebaseDatabase.getInstance().getReference().child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(user.getUid())
                    .child("pushToken")
                    .setValue(user.getPushToken());
        }
    }

    /**
     * Read-only check with the same parsing rules: a bare stored "xyz" with current token "xyz"
     * gives true, and no current token gives false. Nothing is saved.
     */
    public static boolean isRegisteredToPushNotifications() {
        UserModel user = EveyApp.getInstance().getCurrentUser();
        String currentToken = EveyApp.getInstance().getPreferences().getString("currentToken", null);

        if (currentToken != null) {
            Gson gson = new Gson();
            List<String> tokens = new ArrayList<>();

            if (!TextUtils.isEmpty(user.getPushToken())) {
                if (user.getPushToken().startsWith("[") && user.getPushToken().endsWith("]")) {
                    tokens = gson.fromJson(user.getPushToken(), new TypeToken<List<String>>() {
                    }.getType());
                } else {
                    tokens.add(user.getPushToken());
                }
            }

            return tokens.contains(currentToken);
        }

        return false;
    }
}
