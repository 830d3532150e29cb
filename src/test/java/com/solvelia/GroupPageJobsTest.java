package com.solvelia;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvelia.activity.EditGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.fragment.GroupsArchiveFragment;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import fcm.SendServer;

import static com.solvelia.model.UserModel.UserType.SUPER_ADMIN;
import static com.solvelia.model.UserModel.UserType.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 16-28: the group page and its menu. */
public class GroupPageJobsTest extends GroupJobs {

    @Test
    public void viewAndJoinFromTheGroupPage() {
        member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        member("mia@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        assertEquals("owner", text(page, R.id.ownerNameTextView).toString());
        assertEquals(page.getString(R.string.group_members_count_one, 1), text(page, R.id.membersCountTextView).toString());
        assertEquals(View.GONE, page.findViewById(R.id.shareButton).getVisibility());
        assertTrue(item(page, R.id.action_join_group).isVisible());
        menu(page, R.id.action_join_group);
        yes();
        assertEquals(page.getString(R.string.group_members_count, 2), text(page, R.id.membersCountTextView).toString());
        assertTrue(item(page, R.id.action_leave_group).isVisible());
        page = preview(g);
        assertEquals(View.VISIBLE, page.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.createSurveyButton).getVisibility());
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
        assertEquals(edit.getString(R.string.group_name_input_invalid), ((android.support.design.widget.TextInputLayout) edit.findViewById(R.id.nameInputLayout)).getError());
        type(edit, R.id.nameEditText, "Club 2");
        menu(edit, R.id.menu_action_update);
        yes();
        assertEquals("Club 2", group(g.getId()).getName());
        assertEquals("secret9", group(g.getId()).getPassword());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void deleteAGroupWithItsSurveys() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        String sid = survey(preview(g), "Q1");
        ref("votes/" + sid + "/v1/userId").setValue("x");
        ref("comments/" + sid + "/c1/text").setValue("hello");
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_edit_group);
        EditGroupActivity edit = next(EditGroupActivity.class);
        assertFalse(item(edit, R.id.menu_action_delete).isVisible());
        menu(edit, R.id.menu_action_delete);
        yes();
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
        assertNull(group(g.getId()));
        assertTrue(byName("Old").isArchived());
        assertEquals(Collections.singletonList("Old"), names(list(home(), GroupsArchiveFragment.class)));
        row(list(home(), GroupsArchiveFragment.class), "Old").performClick();
        assertTrue(next(GroupPreviewActivity.class).getIntent().getBooleanExtra("group_is_archived", false));
        assertTrue(item(page, R.id.action_unarchive_group).isVisible());
        assertFalse(item(page, R.id.action_archive_group).isVisible());
        menu(page, R.id.menu_action_hide);
        yes();
        assertNull(group(g.getId()));
        menu(page, R.id.menu_action_show);
        yes();
        menu(page, R.id.action_unarchive_group);
        yes();
        assertNull(value("groups_archive/" + g.getId()));
        assertFalse(group(g.getId()).isArchived());
        assertTrue(item(page, R.id.action_archive_group).isVisible());
    }

    @Test
    public void leaveAGroup() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        UserModel u = member("u@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_join_group);
        yes();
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
        assertEquals("Problème lors de l'invitation de l'utilisateur au groupe", ShadowToast.getTextOfLatestToast());
        menu(page, R.id.menu_action_qr_code_scan);
        scan(page, "nobody");
        assertEquals("Problème lors de l'invitation de l'utilisateur au groupe", ShadowToast.getTextOfLatestToast());
        menu(page, R.id.menu_action_qr_code_scan);
        scan(page, u.getUid());
        Dialog d = dialog();
        assertEquals("mia", ((TextView) d.findViewById(R.id.titleTextView)).getText().toString());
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
        pickUsers(page, "bob");
        assertEquals(Collections.singletonList(bob.getUid()), group(g.getId()).getMemberIds());
        assertEquals(Collections.singletonList(g.getId()), value("users/" + bob.getUid() + "/groupIds"));
    }

    @Test
    public void broadcastAGroupToEveryone() throws Exception {
        SendServer server = new SendServer(18089);
        try {
            member("sa@x.tn", SUPER_ADMIN);
            GroupModel g = create("Club", R.id.publicRadioButton, null);
            menu(preview(g), R.id.action_broadcast);
            waitFor(() -> server.messages().toString().contains("/topics/all"));
            String message = server.messages().stream().map(Object::toString).filter(m -> m.contains("/topics/all")).findFirst().get();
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
        password(codes(g).get(1));
        signIn("sa@x.tn");
        GroupPreviewActivity page = preview(g);
        assertTrue(item(page, R.id.menu_see_number_used_password).isVisible());
        menu(page, R.id.menu_see_number_used_password);
        assertEquals(page.getString(R.string.number_used_password_message, "1/2"),
                ((TextView) dialog().findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void membersDialogFromTheMembersCount() {
        member("owner@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        member("mia@x.tn", USER);
        GroupPreviewActivity page = preview(g);
        menu(page, R.id.action_join_group);
        yes();
        click(page, R.id.membersCountTextView);
        android.support.v4.app.DialogFragment members = (android.support.v4.app.DialogFragment) page.getSupportFragmentManager().findFragmentByTag("GroupMembersDialogFragment");
        String chips = ((TextView) members.getView().findViewById(R.id.chipsTextView)).getText().toString();
        assertTrue(chips, chips.contains("owner") && chips.contains("mia"));
    }

    @Test
    public void shareAGroupLink() throws Exception {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Club", R.id.publicRadioButton, null);
        GroupPreviewActivity page = preview(g);
        click(page, R.id.shareButton);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Club\n") && text.contains(g.getId()));
    }
}
