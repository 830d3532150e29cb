/*
 * Robolectric tests that drive the survey screens through their own widgets and check what reaches
 * the database and the screen. Fixtures are built the way a user would build them: group() has a
 * super admin create a group, and survey() fills in and submits the create form, then reads the
 * result back from group_surveys. join, open and vote then walk VoteActivity through its dialogs.
 * The helpers click whatever dialog ShadowDialog shows last, so each answer has to follow the step
 * that raised that dialog. The database and the signed-in user carry over between helper calls,
 * and after member or join the tests read the current user as the one just added. Several tests
 * end by leaving screens and checking that the count of listeners held for a given class falls to
 * zero.
 */
package com.solvelia;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.gson.Gson;
import com.solvelia.activity.CommentSurveyActivity;
import com.solvelia.activity.CreateGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.SettingsActivity;
import com.solvelia.activity.SurveyActivity;
import com.solvelia.activity.UserVotesActivity;
import com.solvelia.activity.ViewVotesActivity;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.activity.SurveyCreateActivity;
import com.solvelia.activity.VoteActivity;
import com.solvelia.model.CommentModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.solvelia.viewholder.CommentViewHolder;
import com.solvelia.viewholder.UserVoteViewHolder;
import com.solvelia.viewholder.VoteViewHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Open a survey, vote, comments, results, votes, a user's history, the comment prompt. */
public class VoteJobsTest extends JobTest {


    /**
     * Casts the latest dialog to the support AlertDialog and taps the given button. It throws if
     * no dialog has been shown or if the latest one is another dialog type. The idle afterwards
     * lets the click's work, such as a database write or the next dialog, run before the caller
     * goes on.
     */
    static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void pause(int millis) {
        // Robolectric advances the paused main looper's clock by millis and runs what falls due.
        // The 600 ms pauses let a screen's delayed close or next dialog happen, and the first vote
        // test shows the screen is only finishing after that pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** Every TextView text under the view, joined by "|". */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
    static String dialogText() {
        // Reads the decor view, so the title, message and button labels of the dialog all end up
        // in one string.
        return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /** The owner, a super admin, creates a public group on its screen. */
    static GroupModel group() {
        // Registers the owner before the create screen starts, so that screen opens as a super
        // admin. The positive answer confirms the creation prompt.
        member("owner@x.com", UserModel.UserType.SUPER_ADMIN);
        CreateGroupActivity create = start(CreateGroupActivity.class);
        type(create, R.id.nameEditText, "Club");
        shadowOf(create).clickMenuItem(R.id.menu_action_create);
        answer(AlertDialog.BUTTON_POSITIVE);
        // Takes the first child of "groups", so the result is only the new group when this is the
        // test's only group, as in every test here.
        return read("groups").getChildren().iterator().next().getValue(GroupModel.class);
    }

    /** The owner creates a survey in the group, with the given boxes ticked (and a required count). */
    static SurveyModel survey(GroupModel group, String title, int required, int[] boxes, String... options) {
        pause(10);
        // The selected groups travel as a Gson JSON list of one group under KEY_SELECTED_GROUPS,
        // not as a serialized object.
        Intent intent = new Intent(app(), SurveyCreateActivity.class)
                .putExtra(SurveyCreateActivity.KEY_SELECTED_GROUPS, new Gson().toJson(Collections.singletonList(group)));
        SurveyCreateActivity screen = start(SurveyCreateActivity.class, intent);
        type(screen, R.id.contentEditText, title);
        // Assumes the form starts with two option rows and taps once for each further option:
        // three options take one tap. With fewer than two options the fill loop below runs past
        // the end of the array.
        for (int i = 2; i < options.length; i++) {
            click(screen, R.id.addOptionButton);
        }
        ViewGroup container = screen.findViewById(R.id.layoutContentContainer);
        // Children without an optionEditText, such as the title row, are skipped. o counts only
        // the filled rows, so option k lands in the k-th option row.
        for (int i = 0, o = 0; i < container.getChildCount(); i++) {
            EditText option = container.getChildAt(i).findViewById(R.id.optionEditText);
            if (option != null) option.setText(options[o++]);
        }
        // Each id is a view that is clicked once, so it toggles that setting away from its
        // default.
        for (int box : boxes) {
            click(screen, box);
        }
        shadowOf(screen).clickMenuItem(R.id.menu_action_create);
        idle();
        // A positive required count means a multi-choice survey with a fixed number of picks. The
        // screen first asks for that number in inputView, and the pause lets the following dialog
        // appear. The final positive answer is the create confirmation that every survey gets.
        if (required > 0) {
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.inputView)).setText(String.valueOf(required));
            answer(AlertDialog.BUTTON_POSITIVE);
            pause(600);
        }
        answer(AlertDialog.BUTTON_POSITIVE);
        // Looks the survey up by title among the group's surveys, so titles must be unique per
        // group. Otherwise the first match in the database's child order wins, and a missing title
        // ends in an AssertionError.
        for (DataSnapshot child : read("group_surveys/" + group.getId()).getChildren()) {
            SurveyModel survey = child.getValue(SurveyModel.class);
            if (survey.getTitle().equals(title)) return survey;
        }
        throw new AssertionError("no survey " + title);
    }

    static SurveyModel survey(String title, int... boxes) {
        // On the vote screen these two options show in reverse: row 0 is "1)  Pizza", stored as
        // option id 1, and row 1 is Salad.
        return survey(group(), title, 0, boxes, "Salad", "Pizza");
    }

    /** Opens the survey as its card does. */
    static VoteActivity open(SurveyModel survey) {
        // Carries the whole survey under "key_survey", whereas the push intent in the first test
        // carries only survey and group ids for the screen to load.
        return start(VoteActivity.class, new Intent(app(), VoteActivity.class).putExtra("key_survey", survey));
    }

    /** A voter who joins the survey's group on the survey screen. */
    static VoteActivity join(String email, SurveyModel survey) {
        // The user is added before the screen opens, so the screen sees a non-member and shows the
        // join prompt that the positive answer accepts.
        member(email, UserModel.UserType.USER);
        VoteActivity screen = open(survey);
        answer(AlertDialog.BUTTON_POSITIVE);
        return screen;
    }

    static ViewGroup options(VoteActivity screen) {
        return screen.findViewById(R.id.buttonsLayout);
    }

    /** Taps the option (in the screen's order), confirms, and lets the screen close. */
    static void vote(VoteActivity screen, int option) {
        // option is a row index on screen, not an option id: in the two-option surveys, row 0 is
        // Pizza, id 1.
        options(screen).getChildAt(option).findViewById(R.id.button).performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        // Without this pause the screen has not yet closed, as the single-choice test checks.
        pause(600);
    }

    static String message(VoteActivity screen) {
        return ((TextView) screen.findViewById(R.id.messageTextView)).getText().toString();
    }

    static DataSnapshot surveyNode(SurveyModel survey, String field) {
        // Counters such as totalViews, totalVotes and totalComments come back from Firebase as
        // Long, hence the 1L and 2L in the checks.
        return read("group_surveys/" + survey.getGroupId() + "/" + survey.getId() + "/" + field);
    }
    /** The user renames themself, as the profile screen writes it. */
    private static void rename(String uid, String name) {
        // Writes straight to the user node, bypassing every screen, so only listeners on that
        // user's node see the change once idle delivers it.
        FirebaseDatabase.getInstance().getReference("users/" + uid + "/displayName").setValue(name);
        idle();
    }

    /** The texts of the list's row that shows the given text. */
    private static String row(RecyclerView list, String text) {
        // Searches only the RecyclerView's laid-out children, not every adapter item, and returns
        // the first row whose joined texts contain the text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) return texts(list.getChildAt(i));
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    @Test
    public void openASurveyThroughItsGates() {
        GroupModel group = group();
        // Ticking defaultStateCheckbox makes this survey one that VoteActivity refuses with
        // survey_disabled_msg.
        SurveyModel draft = survey(group, "Draft", 0, new int[]{R.id.defaultStateCheckbox}, "A", "B");
        SurveyModel lunch = survey(group, "Lunch?", 0, new int[0], "Salad", "Pizza");
        UserModel voter = member("voter@x.com", UserModel.UserType.USER);
        // A push-style intent with ids only, so the screen has to load the survey itself.
        Intent push = new Intent(app(), VoteActivity.class).putExtra("survey_id", draft.getId()).putExtra("group_id", group.getId());
        VoteActivity screen = start(VoteActivity.class, push);
        assertTrue(dialogText().contains(app().getString(R.string.survey_disabled_msg)));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());

        screen = start(VoteActivity.class, new Intent(push).putExtra("survey_id", lunch.getId()));
        answer(AlertDialog.BUTTON_NEGATIVE); // not now
        assertTrue(screen.isFinishing());
        screen = start(VoteActivity.class, new Intent(push).putExtra("survey_id", lunch.getId()));
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(app().getCurrentUser().getGroupIds().contains(group.getId()));
        assertEquals(2, options(screen).getChildCount());
        assertTrue(texts(options(screen)).contains("1)  Pizza"));
        // Both opens of lunch count, including the one where joining was refused: 2 views. The
        // draft's refused open is kept on its own survey node.
        assertEquals(2L, surveyNode(lunch, "totalViews").getValue());
    }

    @Test
    public void voteOnASingleChoiceSurvey() {
        SurveyModel survey = survey("Lunch?");
        VoteActivity screen = join("voter@x.com", survey);
        options(screen).getChildAt(0).findViewById(R.id.button).performClick(); // "1) Pizza"
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        // The confirmation message naming the choice is on screen before the delayed close.
        assertTrue(message(screen), message(screen).contains("Pizza"));
        VoteModel vote = read("votes/" + survey.getId() + "/" + app().getCurrentUser().getUid()).getValue(VoteModel.class);
        // Row 0, "1) Pizza", is stored as option id 1.
        assertEquals(Collections.singletonList(1), vote.getOptionIds());
        assertEquals(1L, surveyNode(survey, "totalVotes").getValue());
        pause(600);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void voteOnAMultiChoiceSurveyWithARequiredCount() {
        // Ticking both boxes makes the survey multi-choice with a fixed count, and the 2 fills the
        // count dialog.
        SurveyModel survey = survey(group(), "Games?", 2, new int[]{R.id.multiChoiceVotingCheckbox, R.id.multiChoiceFixSelectionCheckbox}, "Chess", "Go", "Poker");
        assertEquals(2, survey.getMultiChoiceOptionsRequired());
        VoteActivity screen = join("voter@x.com", survey);
        Button send = screen.findViewById(R.id.sendVoteButton);
        send.performClick();
        // Sending with nothing ticked only shows a toast: no dialog and no vote.
        assertEquals(app().getString(R.string.no_option_selected), ShadowToast.getTextOfLatestToast());
        CheckBox chess = options(screen).getChildAt(0).findViewById(R.id.checkbox);
        CheckBox poker = options(screen).getChildAt(2).findViewById(R.id.checkbox);
        chess.setChecked(true);
        // The send button shows the ticked count over the required count.
        assertEquals("1 / 2 choix", send.getText().toString());
        poker.setChecked(true);
        // Once two boxes are ticked, the remaining box is disabled so no third can be chosen.
        assertFalse(options(screen).getChildAt(1).findViewById(R.id.checkbox).isEnabled());
        send.performClick();
        idle();
        answer(AlertDialog.BUTTON_POSITIVE);
        VoteModel vote = read("votes/" + survey.getId() + "/" + app().getCurrentUser().getUid()).getValue(VoteModel.class);
        assertEquals(java.util.Arrays.asList(0, 2), vote.getOptionIds());
    }

    @Test
    public void ticksClearedByARebuildOfTheOptionsAreNotVoted() {
        SurveyModel survey = survey(group(), "Games?", 0, new int[]{R.id.multiChoiceVotingCheckbox}, "Chess", "Go", "Poker");
        VoteActivity screen = join("voter@x.com", survey);
        ((CheckBox) options(screen).getChildAt(0).findViewById(R.id.checkbox)).setChecked(true);
        // The vote screen watches the owner's display name, so this write rebuilds the option rows
        // and drops the tick on row 0.
        FirebaseDatabase.getInstance().getReference("users/" + survey.getUserId() + "/displayName").setValue("boss"); // the owner renames
        idle();
        assertFalse(((CheckBox) options(screen).getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        ((CheckBox) options(screen).getChildAt(1).findViewById(R.id.checkbox)).setChecked(true);
        click(screen, R.id.sendVoteButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        VoteModel vote = read("votes/" + survey.getId() + "/" + app().getCurrentUser().getUid()).getValue(VoteModel.class);
        // Only the tick made after the rebuild is sent: row 1, id 1.
        assertEquals(Collections.singletonList(1), vote.getOptionIds());
    }

    @Test
    public void repeatVoteIsBlockedOutsideAdminAndKioskModes() {
        SurveyModel survey = survey("Lunch?");
        vote(join("voter@x.com", survey), 1);
        VoteActivity again = open(survey);
        // A second open by the same user shows the already-voted message and hides every option.
        assertTrue(message(again), message(again).startsWith("Vous avez déjà voté"));
        assertEquals(View.GONE, options(again).getVisibility());

        member("admin@x.com", UserModel.UserType.ADMIN);
        VoteActivity admin = open(survey);
        // An admin who has not voted still sees the options, but disabled.
        assertFalse(options(admin).getChildAt(0).findViewById(R.id.button).isEnabled());
        app().setKioskModeEnabled(true);
        VoteActivity kiosk = open(survey);
        vote(kiosk, 0);
        vote(open(survey), 1);
        // One vote by the voter plus two kiosk votes gives 3 children, so the kiosk votes do not
        // overwrite one another under a single uid.
        assertEquals(3L, read("votes/" + survey.getId()).getChildrenCount());
    }

    @Test
    public void readCommentsPageByPageAndPostOne() {
        SurveyModel survey = survey("Lunch?");
        VoteActivity screen = join("voter@x.com", survey);
        click(screen, R.id.commentButton);
        CommentSurveyActivity comments = next(CommentSurveyActivity.class);
        CommentSurveyActivity voterComments = comments;
        String voter = app().getCurrentUser().getUid();
        click(comments, R.id.sendImageView);
        // Sending an empty comment sets an error on the input and posts nothing.
        assertEquals("Field is empty", ((EditText) comments.findViewById(R.id.commentInput)).getError().toString());
        for (String text : new String[]{"First", "Second", "Third"}) {
            // The pause keeps the comments from sharing one time; comments with equal times
            // compare as equal, as the compareTo check below shows.
            pause(1000);
            type(comments, R.id.commentInput, text);
            click(comments, R.id.sendImageView);
        }
        assertEquals(3L, surveyNode(survey, "totalComments").getValue());

        // With pages of 2, the three comments span two pages, and the reader's list still shows
        // all three.
        SharedPreferencesUtil.setListPageCount(2);
        member("reader@x.com", UserModel.UserType.USER);
        comments = start(CommentSurveyActivity.class, new Intent(app(), CommentSurveyActivity.class).putExtra("key_survey", survey));
        String list = texts(comments.findViewById(R.id.recyclerView)); // pages of 2: the next one loads at the end
        assertTrue(list, list.contains("voter|") && list.contains("Third|") && list.contains("First|"));
        assertEquals(0, new CommentModel("A", "u", 5L, survey.getId()).compareTo(new CommentModel("B", "v", 5L, survey.getId())));

        // a new comment pushes the oldest off the first page, which keeps it on the list; it comes
        // first, so the rows are bound again to other comments
        pause(1000);
        type(comments, R.id.commentInput, "Fourth");
        click(comments, R.id.sendImageView);
        pause(10);
        // The rename comes after the new comment has rebound the rows, so it checks that each row
        // listens to its current author.
        rename(voter, "Val");
        RecyclerView rows = comments.findViewById(R.id.recyclerView);
        assertEquals(4, rows.getAdapter().getItemCount());
        assertTrue(row(rows, "Fourth|"), row(rows, "Fourth|").startsWith("reader|"));
        assertTrue(row(rows, "Second|"), row(rows, "Second|").startsWith("Val|"));
        // One ValueEventListener per bound comment row on both open comment screens, so the total
        // equals their laid-out child counts.
        assertEquals(rows.getChildCount() + voterComments.<RecyclerView>findViewById(R.id.recyclerView).getChildCount(),
                listenersOf(ValueEventListener.class, CommentViewHolder.class));
        assertTrue(listenersOf(Object.class, CommentSurveyActivity.class) > 0);
        leave(comments);
        leave(voterComments);
        // Leaving both screens must release the screen listeners and every row listener.
        assertEquals(0, listenersOf(Object.class, CommentSurveyActivity.class));
        assertEquals(0, listenersOf(ValueEventListener.class, CommentViewHolder.class));
    }

    @Test
    public void resultsChartsCountTheVotes() {
        SurveyModel survey = survey("Lunch?");
        HorizontalBarChart empty = start(SurveyActivity.class, new Intent(app(), SurveyActivity.class).putExtra("key_survey", survey))
                .findViewById(R.id.horizontalBarChart);
        // Before any vote, the chart already has one bar per option, all at zero.
        assertEquals(2, empty.getData().getDataSetByIndex(0).getYVals().size());
        for (BarEntry bar : empty.getData().getDataSetByIndex(0).getYVals()) {
            assertEquals(0f, bar.getVal(), 0f); // no votes yet: empty bars
        }
        vote(join("ann@x.com", survey), 0);
        VoteActivity screen = join("bob@x.com", survey);
        // Both voters take row 0, Pizza, so the labels below read 0 and 2. The labels follow
        // creation order, Salad first, unlike the vote screen.
        vote(screen, 0);
        click(screen, R.id.resultsButton);
        SurveyActivity results = next(SurveyActivity.class);
        assertEquals("2 votes", results.getSupportActionBar().getTitle().toString());
        HorizontalBarChart chart = results.findViewById(R.id.horizontalBarChart);
        assertEquals(java.util.Arrays.asList("Salad (0 Votes)", "Pizza (2 Votes)"), chart.getData().getXVals());
        // The vote button is hidden on the results opened from the vote screen after bob's vote.
        assertEquals(View.GONE, results.findViewById(R.id.voteButton).getVisibility());
        // A results deep link with ids only must give the same counts as opening with the survey
        // object.
        Intent push = new Intent(app(), SurveyActivity.class).setAction("firebase.DEEPLINK_RESULTS").putExtra("key_deeplink", true)
                .putExtra("survey_id", survey.getId()).putExtra("group_id", survey.getGroupId());
        chart = start(SurveyActivity.class, push).findViewById(R.id.horizontalBarChart);
        assertEquals(java.util.Arrays.asList("Salad (0 Votes)", "Pizza (2 Votes)"), chart.getData().getXVals());
    }

    @Test
    public void theSurveyScreenLeavesNoListenerBehind() {
        SurveyModel survey = survey("Lunch?");
        // Counted after the fixture is built, so only listeners added by the vote screen are
        // compared.
        int before = listeners();
        VoteActivity screen = open(survey);
        // Simulates a return from the edit screen with RESULT_OK, which hands the screen a survey
        // again; leaving afterwards must still leave no extra listener.
        screen.onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("key_survey", survey)); // back from its edit screen
        idle();
        leave(screen);
        assertEquals(before, listeners());
    }

    @Test
    public void individualVotesMaskAnonymousOnes() {
        GroupModel group = group();
        SurveyModel open = survey(group, "Open", 0, new int[0], "A", "B");
        // hideVotesCheckbox makes this survey's individual votes anonymous.
        SurveyModel secret = survey(group, "Secret", 0, new int[]{R.id.hideVotesCheckbox}, "A", "B");
        vote(join("ann@x.com", open), 0);
        // ann joined the group through the open survey, so open() shows her no join prompt here,
        // and both votes are hers.
        vote(open(secret), 1);
        for (SurveyModel survey : new SurveyModel[]{open, secret}) {
            pause(10);
            SurveyActivity results = start(SurveyActivity.class, new Intent(app(), SurveyActivity.class).putExtra("key_survey", survey));
            click(results, R.id.detailsTextView);
            ViewVotesActivity votes = next(ViewVotesActivity.class);
            String rows = texts(votes.findViewById(R.id.recyclerView));
            // The same voter shows by name on the open survey and only as "Anonyme" on the hidden
            // one.
            assertTrue(rows, rows.contains(survey == open ? "ann|" : "Anonyme|"));
            assertFalse(rows, rows.contains(survey == open ? "Anonyme|" : "ann|"));
        }
    }

    @Test
    public void votesKeepTheOneANewVotePushesOffTheFirstPage() {
        // Pages of 2, so three votes fill more than the first page before the votes screen opens.
        SharedPreferencesUtil.setListPageCount(2);
        SurveyModel survey = survey("Lunch?");
        for (String voter : new String[]{"ann", "bob", "cat"}) {
            vote(join(voter + "@x.com", survey), 0);
        }
        Intent intent = new Intent(app(), ViewVotesActivity.class).putExtra("key_survey", survey);
        ViewVotesActivity votes = start(ViewVotesActivity.class, intent);
        // dan's vote arrives while the votes screen is open and becomes the newest, pushing one
        // vote off the first page without dropping it from the list.
        vote(join("dan@x.com", survey), 1);
        String rows = texts(votes.findViewById(R.id.recyclerView));
        assertTrue(rows, rows.contains("ann|") && rows.contains("bob|") && rows.contains("cat|") && rows.contains("dan|"));

        // the votes and a voter's history let go of their listeners when left
        UserVotesActivity history = start(UserVotesActivity.class, new Intent(app(), UserVotesActivity.class).putExtra(UserVotesActivity.EXTRA_USER, app().getCurrentUser()));
        assertTrue(listenersOf(Object.class, ViewVotesActivity.class) > 0 && listenersOf(Object.class, UserVotesActivity.class) > 0);
        leave(votes);
        leave(history);
        assertEquals(0, listenersOf(Object.class, ViewVotesActivity.class) + listenersOf(Object.class, UserVotesActivity.class));
    }

    @Test
    public void individualVoteRowsFollowTheirOwnVoter() {
        SurveyModel survey = survey("Lunch?");
        vote(join("ann@x.com", survey), 0); // Pizza
        String ann = app().getCurrentUser().getUid();
        SurveyActivity results = start(SurveyActivity.class, new Intent(app(), SurveyActivity.class).putExtra("key_survey", survey));
        click(results, R.id.detailsTextView);
        ViewVotesActivity votes = next(ViewVotesActivity.class);
        // bob's Salad vote is newest, so it takes the first row, and ann's Pizza vote moves down.
        vote(join("bob@x.com", survey), 1); // comes first, so ann's row is bound again to bob's vote
        rename(ann, "Annie");
        RecyclerView rows = votes.findViewById(R.id.recyclerView);
        assertTrue(row(rows, "Salad|"), row(rows, "Salad|").startsWith("bob|"));
        assertTrue(row(rows, "Pizza|"), row(rows, "Pizza|").startsWith("Annie|"));
        // One name listener per bound vote row: two rows, two listeners.
        assertEquals(2, listenersOf(ValueEventListener.class, VoteViewHolder.class));
        leave(votes);
        assertEquals(0, listenersOf(ValueEventListener.class, VoteViewHolder.class));
    }

    @Test
    public void aUsersVoteHistoryOpensFromTheirName() {
        SurveyModel survey = survey("Lunch?");
        // Run as the owner, the last user added by survey(); this setting lets users' vote
        // histories be opened from their names.
        click(start(SettingsActivity.class), R.id.viewUsersVotesSwitch);
        app().setKioskModeEnabled(true);
        // In kiosk mode, row 1, Salad, is voted without a join prompt, and the history below shows
        // it as "Vote : Salad".
        vote(open(survey), 1);
        app().setKioskModeEnabled(false);
        Intent page = new Intent(app(), GroupPreviewActivity.class).putExtra("group_id", survey.getGroupId())
                .putExtra(GroupPreviewActivity.EXTRA_GROUP_OWNER_ID, survey.getUserId()).putExtra(GroupPreviewActivity.EXTRA_GROUP_NAME, "Club");
        GroupPreviewActivity group = start(GroupPreviewActivity.class, page);
        click(group, R.id.userTextView);
        UserVotesActivity history = next(UserVotesActivity.class);
        String rows = texts(history.findViewById(R.id.recyclerView));
        assertTrue(rows, rows.contains("Lunch?|") && rows.contains("Vote : Salad"));
        ((RecyclerView) history.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        // Tapping a history row starts a screen that carries the voted survey under "key_survey".
        assertEquals(survey.getId(), ((SurveyModel) shadowOf(history).getNextStartedActivity().getSerializableExtra("key_survey")).getId());

        // another vote arrives, so the history's rows are bound again
        FirebaseDatabase.getInstance().getReference("votes/" + survey.getId() + "/other/userId").setValue("other");
        idle();
        // The one history row keeps exactly one ValueEventListener after rebinding.
        assertEquals(1, listenersOf(ValueEventListener.class, UserVoteViewHolder.class));
        leave(history);
        assertEquals(0, listenersOf(ValueEventListener.class, UserVoteViewHolder.class));
        rename(survey.getUserId(), "Boss"); // reaches no row of the closed screen
    }

    @Test
    public void afterAVoteTheResultsOfferToComment() {
        GroupModel group = group();
        SurveyModel open = survey(group, "Open", 0, new int[0], "A", "B");
        // Ticking publicResultVotesCheckbox makes the results private here, so voting opens no
        // results screen, as the assertNull shows.
        SurveyModel closed = survey(group, "Private", 0, new int[]{R.id.publicResultVotesCheckbox}, "A", "B");
        vote(join("ann@x.com", closed), 0);
        assertNull(shadowOf(app()).getNextStartedActivity());
        // ann is already a member, so no join prompt appears. The vote opens the results, which
        // ask whether to comment, and the positive answer closes them and opens the comment screen
        // on the same survey.
        vote(open(open), 0);
        SurveyActivity results = next(SurveyActivity.class);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(results.isFinishing());
        assertEquals(open.getTitle(), ((TextView) next(CommentSurveyActivity.class).findViewById(R.id.titleTextView)).getText());
    }
}
