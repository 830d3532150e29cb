/*
 * Robolectric tests of push handling that build real groups, surveys and votes by driving the
 * app's own screens, then read the written models back from the database. The helpers chain:
 * `group` creates a group, `survey` needs that group and a super admin, and `vote` needs that
 * survey, so callers run them in that order for the right signed-in member. `receive` hands a
 * key/value data map to the messaging service and returns the intent stored in the notification it
 * posts, which `opens` checks against a target screen. A second test follows the stored push token
 * and topics through log out, sign in and the push switch, and a third polls a local send server
 * for the message a vote produces.
 */
package com.solvelia;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.solvelia.activity.AuthActivity;
import com.solvelia.activity.CommentSurveyActivity;
import com.solvelia.activity.CreateGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.SettingsActivity;
import com.solvelia.activity.SurveyActivity;
import com.solvelia.activity.SurveyCreateActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.service.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Received pushes open their screens, the token and topics, pushes sent on events. */
public class PushJobsTest extends JobTest {


    /**
     * `which` is a `DialogInterface.BUTTON_*` constant; the cast assumes the latest dialog is a
     * support `AlertDialog`, and the idle lets the click's listeners run before the caller checks
     * anything.
     */
    static void dialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    static void waitFor(Activity screen) throws InterruptedException {
        // Waits up to 50 rounds of 100 ms, about 5 seconds, idling each round so posted work can
        // run; if the screen still has not finished, the assertion fails.
        for (int i = 0; i < 50 && !screen.isFinishing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(screen.isFinishing());
    }

    /** A group the signed-in user makes on the new-group screen, with one-time codes when codes > 0. */
    static GroupModel group(String name, int codes) {
        CreateGroupActivity screen = start(CreateGroupActivity.class);
        type(screen, R.id.nameEditText, name);
        ((Spinner) screen.findViewById(R.id.municipalitySpinner)).setSelection(1);
        if (codes > 0) {
            // Only with `codes > 0` is the random-code option picked and its count typed as text;
            // for example, 5 becomes "5".
            screen.findViewById(R.id.randomRadioButton).performClick();
            type(screen, R.id.randomCountEditText, "" + codes);
        }
        shadowOf(screen).clickMenuItem(R.id.menu_action_create);
        // The create menu item opens a confirmation dialog, and the group is only written after
        // its positive button is pressed.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Scans every group and returns the first whose name matches, so names must be unique
        // within a test for the right group to come back.
        for (DataSnapshot child : read("groups").getChildren()) {
            GroupModel group = child.getValue(GroupModel.class);
            if (name.equals(group.getName())) return group;
        }
        throw new AssertionError("group not written: " + name);
    }

    /** The group page as the groups list opens it. */
    static GroupPreviewActivity openGroup(GroupModel group) {
        Intent intent = new Intent(app(), GroupPreviewActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("owner_id", group.getOwnerId());
        // The archived flag travels with the intent, so the page learns a group's archived state
        // from the extras rather than from a separate read.
        intent.putExtra("group_is_archived", group.isArchived());
        return start(GroupPreviewActivity.class, intent);
    }

    /** A two-option survey a super admin creates from the group page. */
    static SurveyModel survey(GroupModel group, String title) throws InterruptedException {
        // Needs a group page that shows the create-survey button for the current member, which is
        // why the callers sign in as a super admin first.
        click(openGroup(group), R.id.createSurveyButton);
        SurveyCreateActivity screen = next(SurveyCreateActivity.class);
        type(screen, R.id.contentEditText, title);
        // Fills the first two option rows, so the container must already hold at least two of them
        // when the screen opens.
        android.view.ViewGroup options = screen.findViewById(R.id.layoutContentContainer);
        ((EditText) options.getChildAt(0).findViewById(R.id.optionEditText)).setText("Oui");
        ((EditText) options.getChildAt(1).findViewById(R.id.optionEditText)).setText("Non");
        shadowOf(screen).clickMenuItem(R.id.menu_action_create);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Waits until the screen has finished before reading, so the survey is looked up only
        // after the create flow has completed.
        waitFor(screen);
        // Drops any activities queued during creation so that a later `next(...)` sees only what
        // the test itself starts.
        shadowOf(app()).clearNextStartedActivities();
        // Surveys are read under `group_surveys/<groupId>`, and the first one with a matching
        // title is returned.
        for (DataSnapshot child : read("group_surveys/" + group.getId()).getChildren()) {
            SurveyModel survey = child.getValue(SurveyModel.class);
            if (title.equals(survey.getTitle())) return survey;
        }
        throw new AssertionError("survey not written: " + title);
    }

    /** The survey page as a group's survey list opens it. */
    static VoteActivity openSurvey(SurveyModel survey) {
        Intent intent = new Intent(app(), VoteActivity.class);
        // The whole survey model goes in as the `key_survey` extra instead of just its id.
        intent.putExtra("key_survey", survey);
        return start(VoteActivity.class, intent);
    }

    /** The signed-in user opens the survey and votes for one option. */
    static VoteActivity vote(SurveyModel survey, int option) {
        VoteActivity screen = openSurvey(survey);
        android.view.ViewGroup buttons = screen.findViewById(R.id.buttonsLayout);
        // `option` is the child index inside `buttonsLayout`, so 0 is the first option ("Oui" for
        // surveys made by `survey`) and 1 the second.
        buttons.getChildAt(option).findViewById(R.id.button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        return screen;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Hands a message to the app as Firebase does, and returns what tapping its notification (keyed by tag) opens. */
    private static Intent receive(String tag, String... data) {
        Map<String, String> map = new HashMap<>();
        // `data` alternates key and value, so ("type","vote","survey_id","s1") becomes {type=vote,
        // survey_id=s1}; an odd count throws `ArrayIndexOutOfBoundsException`.
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("fcm", map, "Solvelia", "message"));
        // The notification is looked up by tag and id 0; null means nothing was posted, and
        // `receive` then returns null.
        android.app.Notification shown = notifications().getNotification(tag, 0);
        // Returns the intent saved in the notification's content `PendingIntent`, which is what a
        // tap would start.
        return shown == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
    }

    private static void pushSwitch(boolean on) {
        // Opens settings and flips the push switch, idling so that the switch's listener has run
        // before the caller's next step.
        SettingsActivity settings = start(SettingsActivity.class);
        ((SwitchCompat) settings.findViewById(R.id.pushNotificationsSwitch)).setChecked(on);
        idle();
    }

    private static void opens(Class<? extends Activity> screen, Intent intent, String... extras) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // `extras` alternates name and expected string value, and each pair is checked against the
        // intent's string extras.
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        // Starting the screen with the intent must not finish it at once, which shows that the
        // screen accepted those extras.
        assertFalse(screen.getSimpleName(), start(screen, intent).isFinishing());
    }

    @Test
    public void receivedPushOpensTheScreenItsTypeNames() throws Exception {
        UserModel owner = member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        GroupModel north = group("Quartier Nord", 0);
        GroupModel south = group("Quartier Sud", 0);
        SurveyModel survey = survey(north, "Quel jour pour le marché ?");
        GroupPreviewActivity page = openGroup(south);
        // Archives the south group through its menu so that a later push can carry an archived
        // group.
        shadowOf(page).clickMenuItem(R.id.action_archive_group);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Sets up a second member, so pushes from the owner come from someone other than the
        // current user; the self-sent case below expects no notification.
        member("reader@solvelia.tn", UserModel.UserType.USER);
        String sid = survey.getId(), gid = north.getId(), uid = owner.getUid();

        // With the push switch off, a valid vote push posts no notification.
        pushSwitch(false);
        assertNull(receive(sid, "type", "vote", "sender_id", uid, "survey_id", sid, "group_id", gid));
        pushSwitch(true);
        assertNull(receive(sid, "type", "vote", "sender_id", app().getCurrentUser().getUid(), "survey_id", sid, "group_id", gid));
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("fcm", Collections.singletonMap("survey_id", sid), null, null));
        assertNull(notifications().getNotification(sid, 0)); // data alone shows nothing

        // Each of these three types is expected to carry the survey deeplink action and open the
        // vote screen with the survey and group ids.
        for (String type : Arrays.asList("vote", "new_survey_notification", "invite_vote_notification")) {
            Intent target = receive(sid, "type", type, "sender_id", uid, "survey_id", sid, "group_id", gid);
            assertEquals("firebase.DEEPLINK_SURVEY", target.getAction());
            opens(VoteActivity.class, target, "survey_id", sid, "group_id", gid);
        }
        // Result-type pushes are sent without a sender id and lead to the survey results screen.
        for (String type : Arrays.asList("vote_results", "close_survey_notification")) {
            Intent target = receive(sid, "type", type, "survey_id", sid, "group_id", gid);
            assertEquals("firebase.DEEPLINK_RESULTS", target.getAction());
            opens(SurveyActivity.class, target, "survey_id", sid, "group_id", gid);
        }
        opens(CommentSurveyActivity.class, receive(sid, "type", "comment", "sender_id", uid, "survey_id", sid, "group_id", gid), "survey_id", sid);
        opens(MainActivity.class, receive(sid, "type", "survey", "survey_id", sid));
        // A revoke push opens the home screen and passes the push type along as an extra.
        opens(MainActivity.class, receive(gid, "type", "group_revoke_notification", "group_id", gid), "type", "group_revoke_notification");

        opens(GroupPreviewActivity.class, receive(gid, "type", "group_invite_notification", "sender_id", uid,
                "group_id", gid, "group_name", north.getName(), "owner_id", uid), "group_id", gid);
        Intent southTarget = receive(south.getId(), "type", "group_owner_notification", "sender_id", uid,
                "group_id", south.getId(), "group_name", south.getName(), "owner_id", uid);
        assertEquals(south.getId(), southTarget.getStringExtra("group_id"));
        // The string data value "true" for `is_archived` must come out as the boolean extra
        // `group_is_archived`.
        Intent archived = receive(south.getId(), "type", "invite_join_group_notification", "group_id", south.getId(),
                "group_name", south.getName(), "owner_id", uid, "is_archived", "true");
        assertTrue(archived.getBooleanExtra("group_is_archived", false));
        opens(GroupPreviewActivity.class, archived, "group_name", south.getName());
    }

    @Test
    public void tokenRefreshIsStoredAndTopicsFollowTheUser() {
        UserModel user = member("token@solvelia.tn", UserModel.UserType.USER);
        // One device token serves the whole test, so every member who signs in stores the same
        // token.
        String token = FirebaseInstanceId.getInstance().getToken();
        // The database keeps tokens as a JSON array string; for example, token abc is stored as
        // ["abc"].
        String tokens = "[\"" + token + "\"]";
        assertEquals(token, app().getPreferences().getString("currentToken", null));
        assertEquals(tokens, read("users/" + user.getUid() + "/pushToken").getValue(String.class));
        assertTrue(topics().contains("all"));

        MainActivity main = start(MainActivity.class);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Logging out empties the stored array to "[]" and leaves the "all" topic.
        assertEquals("[]", read("users/" + user.getUid() + "/pushToken").getValue(String.class));
        assertFalse(topics().contains("all"));

        AuthActivity auth = next(AuthActivity.class);
        type(auth, R.id.emailEditText, "token@solvelia.tn");
        type(auth, R.id.passwordEditText, "secret1");
        // Signing in again must restore the token array and resubscribe to exactly the topic list
        // ["all"].
        click(auth, R.id.signInButton);
        assertEquals(tokens, read("users/" + user.getUid() + "/pushToken").getValue(String.class));
        assertEquals(Arrays.asList("all"), app().getCurrentUser().getTopics());
        assertTrue(topics().contains("all"));

        // Turning pushes off clears every topic and empties the stored token array, even while the
        // member stays signed in.
        pushSwitch(false);
        assertTrue(topics().isEmpty());
        assertEquals("[]", read("users/" + user.getUid() + "/pushToken").getValue(String.class));
    }

    @Test
    public void aVoteSendsAPushToTheSurveyOwner() throws Exception {
        // A local send server on port 18089 records the messages the app posts; it is stopped in
        // `finally` so the port is released even when an assertion fails.
        fcm.SendServer server = new fcm.SendServer(18089);
        try {
            UserModel owner = member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
            SurveyModel survey = survey(group("Quartier Nord", 0), "Quel jour pour le marché ?");
            UserModel voter = member("voter@solvelia.tn", UserModel.UserType.USER);
            vote(survey, 1);

            JsonObject push = null;
            // Polls up to 50 times at 100 ms, scanning every recorded message each round for a
            // "vote" push about this survey.
            for (int i = 0; i < 50 && push == null; i++) {
                Thread.sleep(100);
                idle();
                for (JsonObject message : server.messages()) {
                    JsonObject data = message.getAsJsonObject("data");
                    if (data.get("type").getAsString().equals("vote") && data.get("survey_id").getAsString().equals(survey.getId())) push = message;
                }
            }
            // The push goes to the survey owner's token; it equals the current device token
            // because all members share one token here.
            assertEquals("[\"" + FirebaseInstanceId.getInstance().getToken() + "\"]", push.get("registration_ids").toString());
            JsonObject data = push.getAsJsonObject("data");
            assertEquals(survey.getId(), data.get("survey_id").getAsString());
            assertEquals(survey.getGroupId(), data.get("group_id").getAsString());
            assertEquals(owner.getUid(), data.get("owner_id").getAsString());
            assertEquals(voter.getUid(), data.get("sender_id").getAsString());
            // The click action matches the survey deeplink action that the receive side maps to
            // the vote screen.
            assertEquals("firebase.DEEPLINK_SURVEY", push.getAsJsonObject("notification").get("click_action").getAsString());
            assertEquals("#0d47a1", push.getAsJsonObject("notification").get("color").getAsString());
        } finally {
            server.stop();
        }
    }
}
