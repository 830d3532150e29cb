/*
 * Robolectric tests of the group page and the screens and dialogs it opens: joining, editing,
 * deleting, hiding, archiving, leaving, QR codes, invitations through the user picker, the members
 * dialog, broadcasting, sharing and the page's survey list. Each test sets up users and groups
 * with GroupJobs helpers, acts on GroupPreviewActivity or the screen it starts, then checks the
 * database, views, toasts or dialogs. Some tests compare listener counts before and after a screen
 * closes to show that database listeners are released. The photo-failure test reuses
 * GroupJobsTest.photoMenu and refuseGroupPhotos. photos counts chips whose ImageSpan bitmap
 * contains the AVATAR colour.
 */
package com.solvelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.Manifest;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.database.ValueEventListener;
import com.solvelia.activity.EditGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.SelectGroupUsersActivity;
import com.solvelia.fragment.GroupSurveysFragment;
import com.solvelia.fragment.GroupsArchiveFragment;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import fcm.SendServer;

import static com.solvelia.model.UserModel.UserType.ADMIN;
import static com.solvelia.model.UserModel.UserType.SUPER_ADMIN;
import static com.solvelia.model.UserModel.UserType.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group page and its menu. */
public class GroupPageJobsTest extends GroupJobs {

    @Test
    public void viewAndJoinFromTheGroupPage() {
        member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        member("mia@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        assertEquals("owner", text(page, R.id.ownerNameTextView).toString());
        // The count reads one before the plain user joins and two after, since the owner is
        // already counted.
        assertEquals(page.getString(R.string.group_members_count_one, 1), text(page, R.id.membersCountTextView).toString());
        // The share button is hidden from a non-member. On a page opened after joining it is
        // visible, while the create-survey button stays hidden for a plain user.
        assertEquals(View.GONE, page.findViewById(R.id.shareButton).getVisibility());
        assertTrue(item(page, R.id.action_join_group).isVisible());
        menu(page, R.id.action_join_group);
        yes();
        assertEquals(page.getString(R.string.group_members_count, 2), text(page, R.id.membersCountTextView).toString());
        assertTrue(item(page, R.id.action_leave_group).isVisible());
        page = preview(g);
        assertEquals(View.VISIBLE, page.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.createSurveyButton).getVisibility());
        // A page whose group id matches no stored group finishes itself.
        g.setId("missing");
        assertTrue(preview(g).isFinishing());
    }

    @Test
    public void editAGroup() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.passwordRadioButton, "secret9");
        GroupPreviewActivity page = preview(g);
        assertTrue(item(page, R.id.action_edit_group).isVisible());
        menu(page, R.id.action_edit_group);
        EditGroupActivity edit = next(EditGroupActivity.class);
        type(edit, R.id.nameEditText, "C");
        menu(edit, R.id.menu_action_update);
        // A one-letter name is refused on the edit screen as on the create screen.
        assertEquals(edit.getString(R.string.group_name_input_invalid), ((android.support.design.widget.TextInputLayout) edit.findViewById(R.id.nameInputLayout)).getError());
        type(edit, R.id.nameEditText, "Club 2");
        menu(edit, R.id.menu_action_update);
        yes();
        assertEquals("Club 2", group(g.getId()).getName());
        // A rename keeps the group's password unchanged.
        assertEquals("secret9", group(g.getId()).getPassword());
        assertTrue(edit.isFinishing());
    }

    private static EditGroupActivity editScreen(GroupModel g) {
        // Opens the group page, chooses edit from its menu and returns the edit screen that this
        // started.
        menu(preview(g), R.id.action_edit_group);
        return next(EditGroupActivity.class);
    }

    @Test
    public void editAGroupWhosePhotoIsLostOrCannotBeSent() throws Exception {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        AnnouncementJobsTest.cameraApp();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EditGroupActivity edit = editScreen(g);
        // First case: the camera capture is started and then cancelled. The rename must still be
        // saved.
        GroupJobsTest.photoMenu(edit, 0);
        ShadowActivity.IntentForResult capture = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        type(edit, R.id.nameEditText, "Club 2");
        menu(edit, R.id.menu_action_update);
        yes();
        waitFor(edit::isFinishing);
        assertEquals("Club 2", group(g.getId()).getName());

        edit = editScreen(g);
        // the gallery answers with a photo that has since been deleted
        edit.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getFilesDir(), "deleted.png"))));
        type(edit, R.id.nameEditText, "Club 3");
        menu(edit, R.id.menu_action_update);
        yes();
        waitFor(edit::isFinishing);
        assertEquals("Club 3", group(g.getId()).getName());

        // Third case: the storage refuses the photo. The edit still finishes, the upload error
        // toast is shown, and the blocking file is removed in finally.
        File refused = GroupJobsTest.refuseGroupPhotos();
        try {
            edit = editScreen(g);
            edit.onActivityResult(201, Activity.RESULT_OK, galleryPhoto());
            menu(edit, R.id.menu_action_update);
            yes();
            waitFor(edit::isFinishing);
        } finally {
            refused.delete();
        }
        assertEquals(edit.getString(R.string.unable_upload_photo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAGroupWithItsSurveys() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        String sid = survey(preview(g), "Q1");
        // A vote and a comment are written under the survey's id so that deletion can be shown to
        // remove them too.
        ref("votes/" + sid + "/v1/userId").setValue("x");
        ref("comments/" + sid + "/c1/text").setValue("hello");
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_edit_group);
        EditGroupActivity edit = next(EditGroupActivity.class);
        assertFalse(item(edit, R.id.menu_action_delete).isVisible());
        menu(edit, R.id.menu_action_delete);
        yes();
        // Deleting removes the group together with its group_surveys entry and the votes and
        // comments of its survey.
        assertNull(byName("Club"));
        assertNull(value("group_surveys/" + g.getId()));
        assertNull(value("votes/" + sid));
        assertNull(value("comments/" + sid));
    }

    @Test
    public void hideAndShowAGroup() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        assertTrue(item(page, R.id.menu_action_hide).isVisible());
        menu(page, R.id.menu_action_hide);
        yes();
        // Hiding clears the group's visible flag and swaps the menu to offer show; showing sets
        // the flag back.
        assertFalse(group(g.getId()).isVisible());
        assertTrue(item(page, R.id.menu_action_show).isVisible());
        menu(page, R.id.menu_action_show);
        yes();
        assertTrue(group(g.getId()).isVisible());
    }

    @Test
    public void archiveAndUnarchiveFromTheGroupPage() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Old", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_archive_group);
        yes();
        // The group is read after a survey change so that the change cannot bring the archived
        // group back into the live groups.
        ref("group_surveys/" + g.getId() + "/s1/title").setValue("Q"); // a survey of the group changes meanwhile
        idle();
        assertNull(group(g.getId()));
        // byName still finds the archived group, now flagged archived, and it is listed in the
        // archive tab rather than the live groups.
        assertTrue(byName("Old").isArchived());
        assertEquals(Collections.singletonList("Old"), names(list(home(), GroupsArchiveFragment.class)));
        row(list(home(), GroupsArchiveFragment.class), "Old").performClick();
        GroupPreviewActivity archived = next(GroupPreviewActivity.class);
        // A page opened from the archive list is told by the group_is_archived extra that its
        // group is archived.
        assertTrue(archived.getIntent().getBooleanExtra("group_is_archived", false));
        leave(archived);
        assertTrue(item(page, R.id.action_unarchive_group).isVisible());
        assertFalse(item(page, R.id.action_archive_group).isVisible());
        menu(page, R.id.menu_action_hide);
        yes();
        // Hiding an archived group must not put it back into the live groups either.
        assertNull(group(g.getId()));
        menu(page, R.id.menu_action_show);
        yes();
        menu(page, R.id.action_unarchive_group);
        yes();
        ref("group_surveys/" + g.getId() + "/s1/title").setValue("R");
        idle();
        // After unarchiving, a survey change is applied again. The archive entry must be gone and
        // the live group must not be marked archived.
        assertNull(value("groups_archive/" + g.getId()));
        assertFalse(group(g.getId()).isArchived());
        assertTrue(item(page, R.id.action_archive_group).isVisible());
    }

    @Test
    public void joinAnArchivedGroupAndLeaveTheHomeScreenBeforeItIsDone() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupPreviewActivity page = preview(create("Old", R.id.publicRadioButton, null));
        menu(page, R.id.action_archive_group);
        yes();
        menu(page, R.id.menu_action_hide);
        yes();
        UserModel sa2 = member("sa2@x.tn", SUPER_ADMIN);
        // The group is both archived and hidden before the second super administrator joins it
        // from the archive list and leaves before the join completes.
        joinAndLeaveBeforeItIsDone(GroupsArchiveFragment.class, "Old");
        assertEquals(Collections.singletonList(sa2.getUid()), byName("Old").getMemberIds());
    }

    @Test
    public void leaveAGroup() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        UserModel u = member("u@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_join_group);
        yes();
        // Leaving needs no confirmation: the membership is removed at once, and the user's
        // groupIds vanish entirely once their only group is gone.
        menu(page, R.id.action_leave_group);
        assertTrue(group(g.getId()).getMemberIds().isEmpty());
        assertNull(value("users/" + u.getUid() + "/groupIds"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void showTheGroupsQrCode() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        assertTrue(item(page, R.id.menu_action_qr_code_show).isVisible());
        menu(page, R.id.menu_action_qr_code_show);
        Dialog d = dialog();
        assertEquals("Club", ((TextView) d.findViewById(R.id.titleTextView)).getText().toString());
        assertNotNull(((ImageView) d.findViewById(R.id.qrCodeImageView)).getDrawable());
        // A group with one-time codes offers no QR code to show.
        assertFalse(item(preview(create("Codes", R.id.randomRadioButton, "1")), R.id.menu_action_qr_code_show).isVisible());
    }

    @Test
    public void addAMemberByScanningTheirQrCode() {
        UserModel u = member("mia@x.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.menu_action_qr_code_scan);
        scan(page, "https://solvelia.app.link/x1"); // not a user code
        // A link that is not a user code and an id of no user both end in the same
        // invitation-problem toast.
        assertEquals("Problème lors de l'invitation de l'utilisateur au groupe", ShadowToast.getTextOfLatestToast());
        menu(page, R.id.menu_action_qr_code_scan);
        scan(page, "nobody");
        assertEquals("Problème lors de l'invitation de l'utilisateur au groupe", ShadowToast.getTextOfLatestToast());
        menu(page, R.id.menu_action_qr_code_scan);
        scan(page, u.getUid());
        Dialog d = dialog();
        assertEquals("mia", ((TextView) d.findViewById(R.id.titleTextView)).getText().toString());
        // Scanning a real user's id shows a dialog titled with their name, and only its OK button
        // adds them to the group and the group to their groupIds.
        d.findViewById(R.id.okButton).performClick();
        idle();
        assertEquals(Collections.singletonList(u.getUid()), group(g.getId()).getMemberIds());
        assertEquals(Collections.singletonList(g.getId()), value("users/" + u.getUid() + "/groupIds"));
        assertEquals(page.getString(R.string.group_members_count, 2), text(page, R.id.membersCountTextView).toString());
    }

    @Test
    public void inviteMembersWithTheUserPicker() {
        UserModel bob = member("bob@x.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        assertEquals(View.GONE, page.findViewById(R.id.addMembersButton).getVisibility());
        click(page, R.id.addMembersButton);
        // The picker's confirmed selection adds the picked user to the group and the group to
        // their groupIds.
        pickUsers(page, "bob");
        assertEquals(Collections.singletonList(bob.getUid()), group(g.getId()).getMemberIds());
        assertEquals(Collections.singletonList(g.getId()), value("users/" + bob.getUid() + "/groupIds"));
    }

    @Test
    public void thePickersChipsFollowTheKeyboard() {
        UserModel bob = member("bob@x.tn", USER);
        UserModel cid = member("cid@x.tn", USER);
        member("sam@x.tn", USER);
        member("sam@y.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        click(page, R.id.addMembersButton);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        SelectGroupUsersActivity picker = start(SelectGroupUsersActivity.class, request.intent);
        EditText chips = picker.findViewById(R.id.chipsEditText);
        pick(picker, "bob");
        pick(picker, "cid");
        // Backspace on the space after a chip takes that chip, whichever of the two comes first
        chips.getText().delete(3, 4);
        assertEquals("cid ", chips.getText().toString());
        pick(picker, "bob");
        chips.getText().delete(3, 4);
        assertEquals("bob ", chips.getText().toString());
        // Selecting all and deleting drops every chip, and each dropped user can be picked again
        pick(picker, "cid");
        // Deleting the whole text drops both chips, and bob can then be picked again on an empty
        // field.
        chips.getText().delete(0, chips.length());
        pick(picker, "bob");
        assertEquals("bob ", chips.getText().toString());
        // Of two users with the same name, backspace after the second chip takes that chip alone
        pick(picker, "sam");
        pick(picker, "sam");
        // With "bob sam sam ", removing the last space drops only the second sam, leaving "bob sam
        // ".
        chips.getText().delete(chips.length() - 1, chips.length());
        assertEquals("bob sam ", chips.getText().toString());
        click(picker, R.id.confirmButton);
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        List<String> members = group(g.getId()).getMemberIds();
        // The confirmed result holds bob and one of the two users with the same name, and cid is
        // not among them.
        assertEquals(2, members.size());
        assertTrue(members.contains(bob.getUid()));
        assertFalse(members.contains(cid.getUid()));
    }

    @Test
    public void manageMembersDropsTheUserWhoseChipIsDeleted() {
        member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        UserModel admin = member("adm@x.tn", ADMIN);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_join_group);
        yes();
        // The admin joins through the page first, so the picker opens with the admin's own chip
        // already present.
        assertTrue(group(g.getId()).getMemberIds().contains(admin.getUid()));
        click(page, R.id.addMembersButton);
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        int before = listeners();
        SelectGroupUsersActivity picker = start(SelectGroupUsersActivity.class, request.intent);
        EditText chips = picker.findViewById(R.id.chipsEditText);
        ClickableSpan[] chip = chips.getText().getSpans(0, chips.length(), ClickableSpan.class);
        assertEquals(1, chip.length); // the admin's own
        // Clicking the chip's ClickableSpan removes that user from the selection.
        chip[0].onClick(chips);
        idle();
        click(picker, R.id.confirmButton);
        leave(picker);
        // Once the picker is confirmed and closed, the listener count is back to where it was
        // before the picker started.
        assertEquals(before, listeners());
        shadowOf(page).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
        // The picker's result, passed back to the page, removes the admin from the group.
        assertFalse(group(g.getId()).getMemberIds().contains(admin.getUid()));
    }

    @Test
    public void broadcastAGroupToEveryone() throws Exception {
        // A local SendServer records the messages the app sends. It is stopped in finally so its
        // port is released even if an assertion fails.
        SendServer server = new SendServer(18089);
        try {
            member("sa@x.tn", SUPER_ADMIN);
            GroupModel g = create("Club", R.id.publicRadioButton, null);
            menu(preview(g), R.id.action_broadcast);
            waitFor(() -> server.messages().toString().contains("/topics/all"));
            String message = server.messages().stream().map(Object::toString).filter(m -> m.contains("/topics/all")).findFirst().get();
            // The broadcast goes to the /topics/all topic and carries the group-invite
            // notification type and the group's id.
            assertTrue(message, message.contains("group_invite_notification") && message.contains(g.getId()));
        } finally {
            server.stop();
        }
    }

    @Test
    public void countUsedOneTimeCodes() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Codes", R.id.randomRadioButton, "2");
        member("u@x.tn", USER);
        preview(g);
        // A plain user spends the second of the two codes before the super administrator signs
        // back in.
        password(codes(g).get(1));
        signIn("sa@x.tn");
        GroupPreviewActivity page = preview(g);
        assertTrue(item(page, R.id.menu_see_number_used_password).isVisible());
        menu(page, R.id.menu_see_number_used_password);
        // The dialog reports used over total codes, here one of two as "1/2".
        assertEquals(page.getString(R.string.number_used_password_message, "1/2"),
                ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void membersDialogFromTheMembersCount() {
        UserModel owner = member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        member("mia@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_join_group);
        yes();
        click(page, R.id.membersCountTextView);
        android.support.v4.app.DialogFragment members = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("GroupMembersDialogFragment");
        String chips = ((TextView) members.getView().findViewById(R.id.chipsTextView)).getText().toString();
        assertTrue(chips, chips.contains("owner") && chips.contains("mia"));
        members.dismiss();
        // Removing the owner's user record makes the members dialog leave the owner out the next
        // time it opens.
        ref("users/" + owner.getUid()).removeValue(); // as an administrator deleting the owner's account would
        idle();
        click(page, R.id.membersCountTextView);
        members = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("GroupMembersDialogFragment");
        chips = ((TextView) members.getView().findViewById(R.id.chipsTextView)).getText().toString();
        assertTrue(chips, chips.contains("mia") && !chips.contains("owner"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // a chip that shows its photo is told by its pixels
    public void membersDialogKeepsOneSpaceBetweenChipsOnceTheirPhotosLoad() throws Exception {
        member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        List<String> members = new ArrayList<>();
        for (String email : new String[]{"mia@x.tn", "zed@x.tn"}) {
            members.add(member(email, USER).getUid());
            menu(preview(g), R.id.action_join_group);
            yes();
        }
        // A unique file name per run keeps an earlier avatar file from being loaded instead of
        // this one.
        File photo = new File(app().getFilesDir(), "avatar" + System.nanoTime() + ".png");
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        // The 40 by 40 avatar is filled with the AVATAR colour, which PNG stores losslessly, so
        // photos can find the exact pixel value in a chip.
        bitmap.eraseColor(AVATAR);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (String uid : members) ref("users/" + uid + "/avatarUrl").setValue(Uri.fromFile(photo).toString());
        idle();
        GroupPreviewActivity page = preview(g);
        click(page, R.id.membersCountTextView);
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("GroupMembersDialogFragment");
        TextView chips = dialog.getView().findViewById(R.id.chipsTextView);
        // Only the two joined users have avatars, so the wait ends when both of their chips draw
        // the photo.
        waitFor(() -> photos(chips) == 2);
        String text = chips.getText().toString();
        // The text must be three words, each followed by exactly one space, so loaded photos add
        // no extra spaces between chips.
        assertTrue(text, text.matches("(\\w+ ){3}"));
        assertEquals(new HashSet<>(Arrays.asList("owner", "mia", "zed")), new HashSet<>(Arrays.asList(text.split(" "))));
    }

    /**
     * Colour of the test avatar. photos compares chip pixels to it exactly.
     */
    private static final int AVATAR = Color.rgb(18, 52, 86);

    /** How many chips draw the avatar photo. */
    private static int photos(TextView chips) {
        int count = 0;
        Spanned text = (Spanned) chips.getText();
        // Each ImageSpan is one chip. Its drawable is taken as a BitmapDrawable so that its pixels
        // can be read.
        for (ImageSpan span : text.getSpans(0, text.length(), ImageSpan.class)) {
            Bitmap chip = ((BitmapDrawable) span.getDrawable()).getBitmap();
            int[] pixels = new int[chip.getWidth() * chip.getHeight()];
            chip.getPixels(pixels, 0, chip.getWidth(), 0, 0, chip.getWidth(), chip.getHeight());
            for (int pixel : pixels) {
                if (pixel == AVATAR) {
                    count++;
                    // A chip counts once at its first matching pixel, so the result is the number
                    // of chips drawing the avatar, not the number of pixels.
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void shareAGroupLink() throws Exception {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        click(page, R.id.shareButton);
        // The shared text is produced later than the click, so the test waits until the chooser
        // activity has been started.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The text to share starts with the group's name on its own line and contains the group's
        // id.
        assertTrue(text, text.startsWith("Club\n") && text.contains(g.getId()));
    }

    @Test
    public void theSurveyListOfAGroupPageLetsGoOfTheDatabase() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        int before = listenersOf(ValueEventListener.class, GroupSurveysFragment.class);
        survey(preview(g), "Lunch?");
        // The page's survey list adds exactly one ValueEventListener. Closing every screen must
        // bring the count back to its starting value.
        assertEquals(before + 1, listenersOf(ValueEventListener.class, GroupSurveysFragment.class));
        closeAll();
        assertEquals(before, listenersOf(ValueEventListener.class, GroupSurveysFragment.class));
    }
}
