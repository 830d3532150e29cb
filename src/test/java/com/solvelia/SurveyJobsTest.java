/*
 * Robolectric tests that drive the survey screens end to end: each test signs a user in, builds
 * groups on the new-group screen and surveys from the group page, then clicks menu items and
 * confirms dialogs before reading the written nodes back from the database. The helpers chain
 * together: group() feeds page() and openGroup(), survey() fills rows with option() and finishes
 * with publish(), and card() lays the list out so that openSurvey() and join() have a row to
 * click. Work the app posts to the main looper or to other threads must be flushed with idle() or
 * settle() before asserting. Tests that count pushes start a SendServer and stop it in a finally
 * block.
 */
package com.solvelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.solvelia.activity.AuthActivity;
import com.solvelia.activity.CreateGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.SelectSurveyGroupsActivity;
import com.solvelia.activity.SurveyCreateActivity;
import com.solvelia.activity.SurveyEditActivity;
import com.solvelia.activity.SurveyPreviewActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.fragment.SurveysFragment;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.SurveyViewHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fcm.SendServer;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Create, browse, edit, hide/publish, close, delete, duplicate, remind, share and view surveys. */
public class SurveyJobsTest extends JobTest {


    /** Waits for work the app hands to other threads (image decoding, pushes). */
    private static void settle() throws InterruptedException {
        // Ten rounds, each sleeping 100 ms of real time so other threads can finish and then
        // advancing the main looper clock by 600 ms so delayed posts run. In total that is about 1
        // s of real waiting and 6 s of looper time, followed each round by a full idle().
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            idle();
        }
    }

    /**
     * Acts on the most recently shown dialog, so it must be called right after the step that opens
     * it. The cast fails if that dialog is not a support AlertDialog. The idle afterwards lets the
     * button's listener finish its work.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Goes through the activity shadow's menu click, so the item is handled even if no toolbar has
     * been drawn. The idle runs whatever the handler posts.
     */
    private static void menu(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        idle();
    }

    /**
     * Only ticks a box. To leave an option off, a test simply does not call this.
     */
    private static void check(Activity screen, int id) {
        ((CheckBox) screen.findViewById(id)).setChecked(true);
    }

    /**
     * The index counts rows inside the options container, so the row must already exist. The two
     * rows of a new survey are filled directly, while index 2 is only used after the add-option
     * button has been clicked.
     */
    private static void option(Activity screen, int index, String text) {
        ViewGroup options = screen.findViewById(R.id.layoutContentContainer);
        ((EditText) options.getChildAt(index).findViewById(R.id.optionEditText)).setText(text);
    }

    /**
     * Clears the stored user first so the sign-in screen does not skip its form. It empties the
     * queue of started activities so a later next() only sees screens the test opens afterwards.
     */
    private static UserModel signIn(String email) {
        app().clearUser();
        AuthActivity auth = start(AuthActivity.class);
        type(auth, R.id.emailEditText, email);
        type(auth, R.id.passwordEditText, "secret1");
        click(auth, R.id.signInButton);
        shadowOf(app()).clearNextStartedActivities();
        return app().getCurrentUser();
    }

    /**
     * Most tests that create surveys begin here, because survey() works as a super admin.
     */
    private static void admin() {
        member("admin@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
    }

    /** A group the signed-in user makes on the new-group screen. */
    private static GroupModel group(String name) {
        // Index 1 of the municipality spinner is chosen so that a real entry is selected rather
        // than the first one. The name is matched by scanning every child under "groups", so with
        // duplicate names the first child returned wins. If no child matches, an AssertionError
        // stops the test.
        CreateGroupActivity screen = start(CreateGroupActivity.class);
        type(screen, R.id.nameEditText, name);
        ((Spinner) screen.findViewById(R.id.municipalitySpinner)).setSelection(1);
        menu(screen, R.id.menu_action_create);
        confirm();
        for (DataSnapshot child : read("groups").getChildren()) {
            GroupModel group = child.getValue(GroupModel.class);
            if (name.equals(group.getName())) return group;
        }
        throw new AssertionError("group not written: " + name);
    }

    /** The group page's intent, as the groups list makes it. */
    private static Intent page(GroupModel group) {
        // These four extras are everything the group page is given. group_is_archived carries the
        // group's archived flag, which matters when an archived group read from "groups_archive"
        // is opened.
        Intent intent = new Intent(app(), GroupPreviewActivity.class);
        intent.putExtra("group_id", group.getId());
        intent.putExtra("group_name", group.getName());
        intent.putExtra("owner_id", group.getOwnerId());
        intent.putExtra("group_is_archived", group.isArchived());
        return intent;
    }

    /** The group page as the groups list opens it. */
    private static GroupPreviewActivity openGroup(GroupModel group) {
        return start(GroupPreviewActivity.class, page(group));
    }

    /** How many listeners the database stand-in holds for survey lists. */
    private static int surveyListListeners() {
        // Reads the database Repo class's static registrations list by reflection and counts
        // entries whose listener is a SurveysFragment. Tests compare this count before and after a
        // page's life to show the fragment removed its listener.
        int count = 0;
        List<?> registrations = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(SurveyJobsTest.class.getClassLoader(), "com.google.firebase.database.Repo"), "registrations");
        for (Object registration : registrations) {
            if (ReflectionHelpers.getField(registration, "listener") instanceof SurveysFragment) count++;
        }
        return count;
    }

    /**
     * Children come in the snapshot's order. Tests that use get(0) have exactly one survey in that
     * group. A node without children gives an empty list.
     */
    private static List<SurveyModel> surveys(String groupId) {
        List<SurveyModel> surveys = new ArrayList<>();
        for (DataSnapshot child : read("group_surveys/" + groupId).getChildren()) {
            surveys.add(child.getValue(SurveyModel.class));
        }
        return surveys;
    }

    /**
     * Returns the first survey with that exact title, or null when none is stored. The delete test
     * relies on that null.
     */
    private static SurveyModel stored(String groupId, String title) {
        for (SurveyModel survey : surveys(groupId)) {
            if (title.equals(survey.getTitle())) return survey;
        }
        return null;
    }

    /**
     * Create opens a confirmation dialog that confirm() accepts. settle() then waits for the image
     * upload and push work started by publishing. The multi-choice path asks an extra question
     * first, so that test drives its dialogs by hand.
     */
    private static void publish(SurveyCreateActivity screen) throws InterruptedException {
        menu(screen, R.id.menu_action_create);
        confirm();
        settle();
    }

    /** A two-option survey the signed-in super admin creates from the group page. */
    private static SurveyModel survey(GroupModel group, String title, boolean pending) throws InterruptedException {
        // A pending value of true ticks defaultStateCheckbox, which the tests show is stored as
        // PENDING. False leaves the survey OPEN. The returned model is re-read from group_surveys
        // by title, not taken from the screen.
        click(openGroup(group), R.id.createSurveyButton);
        SurveyCreateActivity screen = next(SurveyCreateActivity.class);
        type(screen, R.id.contentEditText, title);
        option(screen, 0, "Oui");
        option(screen, 1, "Non");
        ((CheckBox) screen.findViewById(R.id.defaultStateCheckbox)).setChecked(pending);
        publish(screen);
        assertTrue(screen.isFinishing());
        return stored(group.getId(), title);
    }

    /**
     * A RecyclerView creates its rows only after measure and layout. Without this, getChildCount()
     * is 0 and card() finds nothing. The exact 480x4000 size is tall enough for every card of
     * these short lists to be laid out at once.
     */
    private static RecyclerView list(GroupPreviewActivity page) {
        RecyclerView list = page.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** The card of a survey in the group page's list. */
    private static View card(GroupPreviewActivity page, String title) {
        // Rows without a voteText view are passed over by the null check. Only laid-out rows are
        // searched, which is why list() is called first.
        RecyclerView list = list(page);
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            TextView text = card.findViewById(R.id.voteText);
            if (text != null && title.contentEquals(text.getText())) return card;
        }
        throw new AssertionError("no card " + title);
    }

    /** The survey screen opened from its card on the group page. */
    private static VoteActivity openSurvey(GroupModel group, String title) {
        // For users already in the group, clicking a card goes straight to the survey screen, with
        // no dialog.
        card(openGroup(group), title).performClick();
        idle();
        return next(VoteActivity.class);
    }

    /** A user who is not a member opens a survey of the group, joining it when asked. */
    private static VoteActivity join(GroupModel group, String title) {
        // For a non-member, clicking a card first asks whether to join. confirm() accepts, and
        // only then is the survey screen started.
        card(openGroup(group), title).performClick();
        idle();
        confirm();
        return next(VoteActivity.class);
    }

    private static boolean visible(Activity screen, int item) {
        // Reads visibility from the toolbar's own menu, because that is where the survey screen
        // shows or hides its actions.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible();
    }

    private static List<JsonObject> pushes(SendServer server, String type) {
        List<JsonObject> found = new ArrayList<>();
        // Each recorded message must carry a data object with a type string, or the lookup throws.
        for (JsonObject message : server.messages()) {
            if (type.equals(message.getAsJsonObject("data").get("type").getAsString())) found.add(message);
        }
        return found;
    }

    private static Uri photo() throws Exception {
        // Always writes to the same cache file, so each call replaces the last picture: a blank
        // 40x40 PNG.
        File file = new File(app().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void createSurveyFromTheGroupPage() throws Exception {
        admin();
        GroupModel group = group("Quartier Nord");
        click(openGroup(group), R.id.createSurveyButton);
        SurveyCreateActivity screen = next(SurveyCreateActivity.class);

        menu(screen, R.id.menu_action_create);
        // Creating with an empty question is refused with the question toast and nothing is
        // written.
        assertEquals(app().getString(R.string.vote_question_text), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.contentEditText, "Quel jour pour le marché ?");
        option(screen, 0, "Lundi");
        menu(screen, R.id.menu_action_create);
        // With only one option filled, create is refused with the options toast, so a survey needs
        // at least two options.
        assertEquals(app().getString(R.string.vote_options_text), ShadowToast.getTextOfLatestToast());
        option(screen, 1, "Mardi");
        click(screen, R.id.addOptionButton);
        option(screen, 2, "Mercredi");
        click(screen, R.id.importOptionsButton);
        // The import dialog splits its text on commas, so "Jeudi,Vendredi" becomes the fourth and
        // fifth options, five in all.
        Dialog importDialog = ShadowDialog.getLatestDialog();
        ((EditText) importDialog.findViewById(R.id.optionEditText)).setText("Jeudi,Vendredi");
        importDialog.findViewById(R.id.importButton).performClick();
        screen.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(photo())); // the gallery's answer
        check(screen, R.id.defaultStateCheckbox);
        check(screen, R.id.multiChoiceVotingCheckbox);
        check(screen, R.id.multiChoiceFixSelectionCheckbox);
        check(screen, R.id.anonymousVotingCheckbox);
        check(screen, R.id.publicResultVotesCheckbox);

        menu(screen, R.id.menu_action_create);
        // With multi-choice ticked, create first asks for the number of choices a voter must make.
        AlertDialog count = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) count.findViewById(R.id.inputView)).setText("5");
        confirm();
        // A count of 5 is refused and the dialog stays open. A count of 2 is then accepted.
        assertTrue(count.isShowing());
        ((EditText) count.findViewById(R.id.inputView)).setText("2");
        confirm();
        settle();
        // After the count, the usual publish confirmation appears, and the second settle() waits
        // for the image and push work.
        confirm();
        settle();
        assertTrue(screen.isFinishing());

        SurveyModel survey = surveys(group.getId()).get(0);
        assertEquals(group.getId(), survey.getGroupId());
        assertEquals(5, survey.getOptions().size());
        assertEquals("Vendredi", survey.getOptions().get(4).getTitle());
        assertEquals(BaseSurveyModel.SurveyState.PENDING, survey.getStateValue());
        assertEquals(BaseSurveyModel.SurveyType.MULTI_CHOICE, survey.getTypeValue());
        assertEquals(2, survey.getMultiChoiceOptionsRequired());
        assertTrue(survey.isAcceptAnonymousVotes());
        assertFalse(survey.isResultPublic());
        // The image is stored as a file URI whose file exists on disk.
        assertTrue(new File(Uri.parse(survey.getImage()).getPath()).exists());
        // Publishing raised the group's totalSurveys counter from nothing to 1.
        assertEquals(1L, (long) read("groups/" + group.getId() + "/totalSurveys").getValue(Long.class));
    }

    @Test
    public void createSurveyFromASharedImage() throws Exception {
        admin();
        GroupModel group = group("Quartier Sud");
        // A share intent brings an image but no group, so the groups must be picked by hand before
        // publishing.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo());
        SurveyCreateActivity screen = start(SurveyCreateActivity.class, share.setClass(app(), SurveyCreateActivity.class));
        type(screen, R.id.contentEditText, "Faut-il repeindre ce mur ?");
        option(screen, 0, "Oui");
        option(screen, 1, "Non");

        click(screen, R.id.surveyGroupsLayout);
        // Tapping the groups row starts the picker for a result. The test starts that intent
        // itself, then passes the picker's result back through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        int before = listeners();
        SelectSurveyGroupsActivity picker = start(SelectSurveyGroupsActivity.class, pick.intent);
        RecyclerView groups = picker.findViewById(R.id.recyclerView);
        // Unspecified measure specs let the list take its natural size before a 480x800 layout
        // creates its rows.
        groups.measure(0, 0);
        groups.layout(0, 0, 480, 800);
        groups.getChildAt(0).performClick();
        idle();
        picker.findViewById(R.id.menu_action_validate).performClick();
        idle();
        leave(picker);
        // The picker has released every database listener it added once it is left.
        assertEquals(before, listeners());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals(app().getString(R.string.survey_groups_link, group.getName()),
                ((TextView) screen.findViewById(R.id.surveyGroupsTextView)).getText().toString());

        publish(screen);
        SurveyModel survey = stored(group.getId(), "Faut-il repeindre ce mur ?");
        assertEquals(group.getId(), survey.getGroupId());
        assertNotNull(survey.getImage());
        // A survey created from a shared image ends by starting the main screen.
        assertEquals(MainActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void browseAGroupsSurveysJoiningFirst() throws Exception {
        admin();
        GroupModel group = group("Quartier Est");
        SurveyModel park = survey(group, "Un parc ici ?", false);
        // Comparing a survey with itself gives 0, because it has the same time.
        assertEquals(0, park.compareTo(park)); // a survey sorts as equal to one of the same time
        survey(group, "Brouillon", true);
        survey(group, "Une piste cyclable ?", false);
        UserModel neighbour = signUp("voisin@solvelia.tn");

        int cardListeners = listenersOf(ValueEventListener.class, SurveyViewHolder.class);
        GroupPreviewActivity page = openGroup(group);
        // The new user sees only the two open surveys. The pending draft is not listed.
        assertEquals(2, list(page).getAdapter().getItemCount());
        card(page, "Un parc ici ?").performClick();
        idle();
        confirm();
        // The joined survey's counts change, so its cards are bound again.
        settle(); // the joined survey's counts change, so its cards are bound again
        leave(page);
        // Rebinding and leaving the page let go of every ValueEventListener the card holders
        // registered.
        assertEquals(cardListeners, listenersOf(ValueEventListener.class, SurveyViewHolder.class));
        // Joining writes the group id into the user's groupIds and the user's uid into the group's
        // memberIds.
        assertTrue(read("users/" + neighbour.getUid() + "/groupIds").getValue().toString().contains(group.getId()));
        assertTrue(read("groups/" + group.getId() + "/memberIds").getValue().toString().contains(neighbour.getUid()));
        VoteActivity vote = next(VoteActivity.class);
        assertEquals("Un parc ici ?", ((TextView) vote.findViewById(R.id.surveyTitleTextView)).getText().toString());
    }

    @Test
    public void aGroupsSurveyListOutlivesARotationAndLetsGoWhenLeft() throws Exception {
        admin();
        GroupModel group = group("Quartier Est");
        survey(group, "Un parc ici ?", false);
        survey(group, "Une piste cyclable ?", false);
        signUp("voisin@solvelia.tn");
        int before = surveyListListeners();

        // A controller is used here instead of start() so the test can recreate the activity and
        // then walk it through pause, stop and destroy.
        ActivityController<GroupPreviewActivity> page = Robolectric.buildActivity(GroupPreviewActivity.class, page(group)).setup();
        idle();
        assertEquals(2, list(page.get()).getAdapter().getItemCount());
        page.recreate();
        idle();
        assertEquals(2, list(page.get()).getAdapter().getItemCount());
        page.pause().stop().destroy();
        idle();
        // After destroy, the SurveysFragment listener count is back to its value before the page
        // opened, even though recreate built a second fragment.
        assertEquals(before, surveyListListeners());
    }

    @Test
    public void editAPendingSurvey() throws Exception {
        admin();
        GroupModel group = group("Quartier Ouest");
        survey(group, "Horaires piscine", true);
        VoteActivity vote = openSurvey(group, "Horaires piscine");

        menu(vote, R.id.menu_action_edit);
        ShadowActivity.IntentForResult edit = shadowOf(vote).getNextStartedActivityForResult();
        // The edit screen is started from the intent the survey screen asked for, and its result
        // is handed back later through receiveResult.
        SurveyEditActivity screen = start(SurveyEditActivity.class, edit.intent);
        type(screen, R.id.contentEditText, "");
        menu(screen, R.id.menu_action_update);
        // Clearing the question makes update refuse with the same toast as creation.
        assertEquals(app().getString(R.string.vote_question_text), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.contentEditText, "Horaires de la piscine l'été");
        option(screen, 1, "Non, merci");
        menu(screen, R.id.menu_action_update);
        confirm();
        assertTrue(screen.isFinishing());
        shadowOf(vote).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());

        SurveyModel survey = surveys(group.getId()).get(0);
        assertEquals("Horaires de la piscine l'été", survey.getTitle());
        assertEquals("Non, merci", survey.getOptions().get(1).getTitle());
        // Passing the edit result back refreshes the title shown on the still-open survey screen.
        assertEquals(survey.getTitle(), ((TextView) vote.findViewById(R.id.surveyTitleTextView)).getText().toString());
    }

    @Test
    public void publishThenHideASurvey() throws Exception {
        admin();
        GroupModel group = group("Centre");
        survey(group, "Fête du quartier", true);
        VoteActivity vote = openSurvey(group, "Fête du quartier");
        // A pending survey offers show but not hide.
        assertFalse(visible(vote, R.id.menu_action_hide));

        menu(vote, R.id.menu_action_show);
        confirm();
        // Show turns the stored state to OPEN and hides the show action. Hide then returns it to
        // PENDING.
        assertEquals(BaseSurveyModel.SurveyState.OPEN, surveys(group.getId()).get(0).getStateValue());
        assertFalse(visible(vote, R.id.menu_action_show));

        menu(vote, R.id.menu_action_hide);
        confirm();
        assertEquals(BaseSurveyModel.SurveyState.PENDING, surveys(group.getId()).get(0).getStateValue());
        assertTrue(visible(vote, R.id.menu_action_show));
    }

    @Test
    public void closeASurveyTellsTheMembers() throws Exception {
        // The tests point pushes at this local server so the messages can be counted.
        SendServer server = new SendServer(18089);
        try {
            admin();
            GroupModel empty = group("Stade");
            survey(empty, "Pelouse ?", false);
            menu(openSurvey(empty, "Pelouse ?"), R.id.menu_action_close);
            confirm();
            settle();
            // A group with no other members can still close its survey, and as the count of one
            // below shows, that close sends no push.
            assertEquals(BaseSurveyModel.SurveyState.CLOSED, surveys(empty.getId()).get(0).getStateValue());
            GroupModel group = group("Marché");
            survey(group, "Nouveau marché ?", false);
            UserModel neighbour = signUp("voisin@solvelia.tn");
            join(group, "Nouveau marché ?");
            signIn("admin@solvelia.tn");

            VoteActivity vote = openSurvey(group, "Nouveau marché ?");
            menu(vote, R.id.menu_action_close);
            confirm();
            settle();
            assertEquals(BaseSurveyModel.SurveyState.CLOSED, surveys(group.getId()).get(0).getStateValue());
            assertFalse(visible(vote, R.id.menu_action_close));
            List<JsonObject> sent = pushes(server, "close_survey_notification");
            assertEquals(1, sent.size());
            // The stored token is a JSON array string, so brackets and quotes are stripped:
            // ["abc"] becomes abc before it is looked for in registration_ids.
            assertTrue(sent.get(0).get("registration_ids").toString().contains(neighbour.getPushToken().replaceAll("[\\[\\]\"]", "")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void deleteAPendingSurvey() throws Exception {
        admin();
        GroupModel group = group("Gare");
        survey(group, "Parking payant ?", false);
        survey(group, "Abri bus ?", true);
        VoteActivity vote = openSurvey(group, "Abri bus ?");

        menu(vote, R.id.menu_action_delete);
        confirm();
        // Deleting closes the survey screen.
        assertTrue(vote.isFinishing());
        List<SurveyModel> left = surveys(group.getId());
        assertEquals(1, left.size());
        assertEquals("Parking payant ?", left.get(0).getTitle());
        // A freshly opened group page lists only the remaining survey.
        assertEquals(1, list(openGroup(group)).getAdapter().getItemCount());
    }

    @Test
    public void remindCloseAndDeleteTheSurveysOfAnArchivedGroup() throws Exception {
        // The group and its two surveys come from VoteJobsTest's helpers; the second survey is
        // created with defaultStateCheckbox ticked.
        GroupModel group = VoteJobsTest.group();
        VoteJobsTest.survey(group, "Parking payant ?", 0, new int[0], "Oui", "Non");
        VoteJobsTest.survey(group, "Abri bus ?", 0, new int[]{R.id.defaultStateCheckbox}, "Oui", "Non");
        GroupPreviewActivity page = openGroup(group);
        menu(page, R.id.action_archive_group);
        confirm();
        leave(page);
        // Archiving moves the group to groups_archive, while its surveys stay under group_surveys
        // with the same group id.
        GroupModel archived = read("groups_archive/" + group.getId()).getValue(GroupModel.class);

        VoteActivity vote = openSurvey(archived, "Parking payant ?");
        // Broadcasting from an archived group must not stop the close and delete steps that
        // follow.
        menu(vote, R.id.menu_action_broadcast);
        menu(vote, R.id.menu_action_close);
        confirm();
        assertEquals(BaseSurveyModel.SurveyState.CLOSED, stored(group.getId(), "Parking payant ?").getStateValue());
        vote = openSurvey(archived, "Abri bus ?");
        menu(vote, R.id.menu_action_delete);
        confirm();
        assertTrue(vote.isFinishing());
        assertNull(stored(group.getId(), "Abri bus ?"));
    }

    @Test
    public void duplicateASurveyIntoAnotherGroup() throws Exception {
        admin();
        GroupModel from = group("Lycée");
        GroupModel to = group("Collège");
        survey(from, "Cantine bio ?", false);
        VoteActivity vote = openSurvey(from, "Cantine bio ?");

        menu(vote, R.id.menu_action_duplicate);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // The duplicate dialog lists the target group as its first item. Picking it asks for one
        // confirmation.
        assertEquals("Collège", choice.getListView().getAdapter().getItem(0));
        shadowOf(choice.getListView()).performItemClick(0);
        idle();
        confirm();
        assertTrue(vote.isFinishing());

        SurveyModel copy = surveys(to.getId()).get(0);
        assertEquals("Cantine bio ?", copy.getTitle());
        assertEquals(to.getId(), copy.getGroupId());
        // The copy is written as PENDING in the target group, while the source survey stays OPEN.
        assertEquals(BaseSurveyModel.SurveyState.PENDING, copy.getStateValue());
        assertEquals(BaseSurveyModel.SurveyState.OPEN, surveys(from.getId()).get(0).getStateValue());
        // The target group's totalSurveys counter counts the copy.
        assertEquals(1L, (long) read("groups/" + to.getId() + "/totalSurveys").getValue(Long.class));
    }

    @Test
    public void joinsRemindersAndNewSurveysPushInTheSendersName() throws Exception {
        SendServer server = new SendServer(18089);
        try {
            admin();
            GroupModel group = group("Plage");
            survey(group, "Plage sans voitures ?", false);
            signUp("voter@solvelia.tn");
            // The first joiner also votes by tapping the first option and confirming. The second
            // joiner does not vote.
            VoteActivity voted = join(group, "Plage sans voitures ?");
            ViewGroup buttons = voted.findViewById(R.id.buttonsLayout);
            buttons.getChildAt(0).findViewById(R.id.button).performClick();
            idle();
            confirm();
            signUp("late@solvelia.tn");
            join(group, "Plage sans voitures ?");
            signIn("admin@solvelia.tn");

            menu(openSurvey(group, "Plage sans voitures ?"), R.id.menu_action_broadcast);
            settle();
            // Every user here runs on the same device, so the expected registration list is this
            // device's token alone, written as JSON array text to match registration_ids.
            String token = "[\"" + FirebaseInstanceId.getInstance().getToken() + "\"]";
            // Each of the two joins sent the group owner a push.
            assertEquals(2, pushes(server, "group_owner_notification").size());
            List<JsonObject> sent = pushes(server, "invite_vote_notification");
            // Only one invite is sent, and its body names the sender.
            assertEquals(1, sent.size());
            assertEquals(token, sent.get(0).get("registration_ids").toString());
            assertEquals("admin vous invite à voter : Plage sans voitures ?", sent.get(0).getAsJsonObject("notification").get("body").getAsString());

            survey(group, "Douches sur la plage ?", false);
            settle();
            sent = pushes(server, "new_survey_notification");
            // Publishing a new survey sends two new_survey_notification messages, each naming the
            // sender and the group.
            assertEquals(2, sent.size());
            for (JsonObject push : sent) {
                assertEquals("admin a publié dans Plage : Douches sur la plage ?", push.getAsJsonObject("notification").get("body").getAsString());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void shareASurvey() throws Exception {
        admin();
        GroupModel group = group("Médina");
        SurveyModel survey = survey(group, "Rues piétonnes ?", false);
        click(openSurvey(group, "Rues piétonnes ?"), R.id.shareButton);
        settle();

        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent, whose text starts with the title and carries
        // the survey and group ids as query parameters.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("Rues piétonnes ?"));
        assertTrue(text.contains("survey_id=" + survey.getId()));
        assertTrue(text.contains("group_id=" + group.getId()));
    }

    @Test
    public void viewTheSurveyPicture() throws Exception {
        admin();
        GroupModel group = group("Port");
        survey(group, "Sans photo", false);
        click(openGroup(group), R.id.createSurveyButton);
        SurveyCreateActivity screen = next(SurveyCreateActivity.class);
        type(screen, R.id.contentEditText, "Nouvelle fontaine ?");
        option(screen, 0, "Oui");
        option(screen, 1, "Non");
        screen.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(photo()));
        publish(screen);

        click(openSurvey(group, "Sans photo"), R.id.surveyInfosLayout);
        // A survey without a picture starts no screen when its info area is tapped.
        assertNull(shadowOf(app()).getNextStartedActivity());
        click(openSurvey(group, "Nouvelle fontaine ?"), R.id.surveyInfosLayout);
        SurveyPreviewActivity preview = next(SurveyPreviewActivity.class);
        assertEquals("Nouvelle fontaine ?", preview.getSupportActionBar().getTitle());
        Bundle extras = preview.getIntent().getExtras();
        // The preview receives the whole survey under key_survey, including its image.
        assertNotNull(((SurveyModel) extras.getSerializable("key_survey")).getImage());
    }

    @Test
    public void aSharedImageIsNotPublishedWithoutAGroup() throws Exception {
        admin();
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, photo());
        SurveyCreateActivity screen = start(SurveyCreateActivity.class, share.setClass(app(), SurveyCreateActivity.class));
        type(screen, R.id.contentEditText, "Un banc ici ?");
        option(screen, 0, "Oui");
        option(screen, 1, "Non");
        menu(screen, R.id.menu_action_create);
        // Without a group, create is refused with a toast, the screen stays open and group_surveys
        // stays empty.
        assertEquals(app().getString(R.string.survey_select_groups), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertNull(read("group_surveys").getValue());
    }

    @Test
    public void publishInTheChosenCategoryWhenAMemberHasNoAccountAndThePhotoIsLost() throws Exception {
        admin();
        GroupModel group = group("Corniche");
        // the group still lists a member whose account was deleted
        FirebaseDatabase.getInstance().getReference("groups/" + group.getId() + "/memberIds").setValue(Collections.singletonList("deleted-user"));
        idle();
        click(openGroup(group), R.id.createSurveyButton);
        SurveyCreateActivity screen = next(SurveyCreateActivity.class);
        type(screen, R.id.contentEditText, "Une piste de course ?");
        option(screen, 0, "Oui");
        option(screen, 1, "Non");
        ((Spinner) screen.findViewById(R.id.categorySurveySpinner)).setSelection(3);
        // the gallery answers with a photo that has since been deleted
        screen.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "deleted.png"))));
        publish(screen);
        assertTrue(screen.isFinishing());
        SurveyModel survey = stored(group.getId(), "Une piste de course ?");
        assertEquals(BaseSurveyModel.SurveyCategory.EDUCATION, survey.getCategoryValue());
        // A picture whose file no longer exists is stored as an empty image string, and publishing
        // still finishes.
        assertEquals("", survey.getImage());
    }

    @Test
    public void editingASurveyKeepsItsGroupsCountAndEndsWhenThePhotoIsLost() throws Exception {
        admin();
        GroupModel group = group("Souk");
        GroupPreviewActivity page = openGroup(group);
        click(page, R.id.createSurveyButton);
        // The group page is left each time so its listeners do not build up across the loop.
        leave(page);
        SurveyCreateActivity create = next(SurveyCreateActivity.class);
        type(create, R.id.contentEditText, "Horaires du souk");
        option(create, 0, "Matin");
        option(create, 1, "Soir");
        check(create, R.id.defaultStateCheckbox);
        publish(create);
        for (int edit = 0; edit < 2; edit++) {
            page = openGroup(group);
            card(page, "Horaires du souk").performClick();
            idle();
            leave(page);
            VoteActivity vote = next(VoteActivity.class);
            menu(vote, R.id.menu_action_edit);
            SurveyEditActivity screen = start(SurveyEditActivity.class, shadowOf(vote).getNextStartedActivityForResult().intent);
            // Only the second edit picks a deleted picture, so both the plain path and the
            // lost-photo path are shown to end with a result.
            if (edit == 1) {
                // the gallery answers with a photo that has since been deleted
                screen.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getCacheDir(), "deleted.png"))));
            }
            menu(screen, R.id.menu_action_update);
            confirm();
            settle();
            assertTrue(screen.isFinishing());
            assertNotNull(shadowOf(screen).getResultIntent());
        }
        // Two edits leave totalSurveys at 1, so updating does not count as a new survey.
        assertEquals(1L, (long) read("groups/" + group.getId() + "/totalSurveys").getValue(Long.class));
    }
}
