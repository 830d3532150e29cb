/*
 * Robolectric tests of browsing, creating, joining and searching groups. Each test drives the real
 * activities and fragments through helpers inherited from GroupJobs, then reads the database back
 * to check group fields, member lists and users' groupIds. A typical test creates groups under a
 * super administrator and edits database fields directly. It then switches to a plain user and
 * acts through the home list, the create screen, the QR scanner or the search screen. photoMenu
 * and refuseGroupPhotos are package-visible static steps that GroupPageJobsTest reuses; tap and
 * publicGroupInviting serve only this class.
 */
package com.solvelia;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ListView;

import com.solvelia.activity.CreateGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.GovernorateActivity;
import com.solvelia.activity.GroupSearchActivity;
import com.solvelia.activity.LocationsActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.fragment.GroupsFragment;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.solvelia.model.UserModel.UserType.SUPER_ADMIN;
import static com.solvelia.model.UserModel.UserType.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The groups. */
public class GroupJobsTest extends GroupJobs {

    @Test
    public void browseListsVisibleGroupsOfTheUsersArea() {
        // Visibility depends on the viewer. The super administrator must see all three groups,
        // including the hidden one and the one in another municipality, while the plain user sees
        // only Alpha.
        member("sa@x.tn", SUPER_ADMIN);
        create("Alpha", R.id.publicRadioButton, null);
        GroupModel beta = create("Beta", R.id.publicRadioButton, null);
        GroupModel gamma = create("Gamma", R.id.publicRadioButton, null);
        // as an administrator would: Beta hidden, Gamma moved to another municipality
        ref("groups/" + beta.getId() + "/visible").setValue(false);
        ref("groups/" + gamma.getId() + "/municipality").setValue("7");
        // The database writes above reach the app's listeners only after the pending work is run,
        // so the lists are read after idle.
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma")),
                new HashSet<>(names(list(home(), GroupsFragment.class))));
        member("u@x.tn", USER);
        MainActivity main = home();
        // Beta is out because it is hidden, and Gamma is out because its municipality no longer
        // matches the user's area.
        assertEquals(Collections.singletonList("Alpha"), names(list(main, GroupsFragment.class)));
        ref("groups/" + gamma.getId() + "/name").setValue("Gamma 2"); // a change keeps it out too
        idle();
        assertEquals(Collections.singletonList("Alpha"), names(list(main, GroupsFragment.class)));
    }

    @Test
    public void signUpJoinsTheGroupsOfTheHomeMunicipality() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel local = create("Quartier", R.id.publicRadioButton, null);
        GroupModel other = create("Ailleurs", R.id.publicRadioButton, null);
        // as an administrator would: the first group belongs to Béja, the other to another municipality
        ref("groups/" + local.getId() + "/municipality").setValue("Béja");
        ref("groups/" + other.getId() + "/municipality").setValue("Nefza");
        // Closing every screen before sign-up means the governorate and locations screens start
        // fresh rather than on top of the super administrator's screens.
        closeAll();
        UserModel u = signUp("u@x.tn");
        GovernorateActivity governorate = start(GovernorateActivity.class);
        // Spinner positions are picked by index. The assertions below hold only if this
        // governorate, municipality 1 and district 2 lead to the municipality stored on the local
        // group.
        StartJobsTest.select(governorate, R.id.governorateSpinner, 1);
        click(governorate, R.id.validateFab);
        LocationsActivity locations = next(LocationsActivity.class);
        StartJobsTest.select(locations, R.id.municipalityHomeSpinner, 1);
        StartJobsTest.select(locations, R.id.districtHomeSpinner, 2);
        click(locations, R.id.validateFab);
        // Completing the locations screen must join the user to the group of the home municipality
        // in both directions: the user's groupIds and the group's memberIds. The group of the
        // other municipality stays empty.
        assertEquals(Collections.singletonList(local.getId()), value("users/" + u.getUid() + "/groupIds"));
        assertEquals(Collections.singletonList(u.getUid()), group(local.getId()).getMemberIds());
        assertTrue(group(other.getId()).getMemberIds().isEmpty());
    }

    @Test
    public void createAGroupWithOneTimeCodes() {
        member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = createScreen();
        // A count of 0 one-time codes is refused with the count error on the random input field,
        // and no group is written.
        fill(c, "Codes", R.id.randomRadioButton, "0");
        menu(c, R.id.menu_action_create);
        assertEquals(c.getString(R.string.group_random_count_error), ((TextInputLayout) c.findViewById(R.id.randomInputLayout)).getError());
        // With a valid count of 3 the create menu asks for confirmation, which yes() accepts.
        fill(c, "Codes", R.id.randomRadioButton, "3");
        menu(c, R.id.menu_action_create);
        yes();
        GroupModel g = byName("Codes");
        assertTrue(g.hasGeneratedPasswords());
        assertEquals(3, codes(g).size());
        // Every generated code is stored under group_passwords with the value false.
        // joinWithAOneTimeCode shows that a code flips to true once used.
        assertEquals(Collections.singleton(false), new HashSet<>(((java.util.Map<?, ?>) value("group_passwords/" + g.getId())).values()));
    }

    @Test
    public void createAPasswordGroupWithPhotoAndInvitee() throws Exception {
        UserModel bob = member("bob@x.tn", USER);
        UserModel sa = member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = createScreen();
        // Both a one-letter name and a three-letter password are invalid, and both fields show
        // their errors at once, so validation does not stop at the first bad field.
        fill(c, "C", R.id.passwordRadioButton, "abc");
        menu(c, R.id.menu_action_create);
        assertEquals(c.getString(R.string.group_name_input_invalid), ((TextInputLayout) c.findViewById(R.id.nameInputLayout)).getError());
        assertEquals(c.getString(R.string.group_password_error), ((TextInputLayout) c.findViewById(R.id.passwordInputLayout)).getError());
        fill(c, "Club", R.id.passwordRadioButton, "secret9");
        click(c, R.id.inviteUsersButton);
        pickUsers(c, "bob");
        // Feeds the create screen a gallery result directly instead of going through the photo
        // menu.
        c.onActivityResult(201, Activity.RESULT_OK, galleryPhoto());
        menu(c, R.id.menu_action_create);
        yes();
        // The photo reaches the stored group later than the rest of the group, so the test waits
        // until an image is set before reading it.
        waitFor(() -> byName("Club").getImage() != null);
        GroupModel club = byName("Club");
        assertEquals("secret9", club.getPassword());
        // The group's memberIds hold only the invitee, while the creator's groupIds still gain the
        // new group, as the next two assertions check.
        assertEquals(Collections.singletonList(bob.getUid()), club.getMemberIds());
        assertEquals(Collections.singletonList(club.getId()), value("users/" + bob.getUid() + "/groupIds"));
        assertEquals(Collections.singletonList(club.getId()), value("users/" + sa.getUid() + "/groupIds"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void tappingAnInviteesChipRemovesThatInviteeAlone() {
        UserModel bob = member("bob@x.tn", USER);
        member("cid@x.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = publicGroupInviting("Club", "bob", "cid");
        TextView chips = c.findViewById(R.id.chipsTextView);
        // Each chip is the user's name followed by one space, so "bob " spans offsets 0 to 3 and
        // "cid " starts at offset 4.
        assertEquals("bob cid ", chips.getText().toString());
        // A tap beside the last chip, past the end of the text, takes no chip
        tap(chips, chips.length(), 30);
        assertEquals("bob cid ", chips.getText().toString());
        // A tap on the left edge of the second chip takes that chip
        tap(chips, 4, 5);
        assertEquals("bob ", chips.getText().toString());
        menu(c, R.id.menu_action_create);
        yes();
        // Only bob's invitation survives the chip removal, so the created group lists him alone.
        assertEquals(Collections.singletonList(bob.getUid()), byName("Club").getMemberIds());
    }
    /** Taps the chips dx pixels right of where the given text offset is drawn. */
    private static void tap(TextView chips, int offset, int dx) {
        // The TextView has no layout until it is measured and laid out. A fixed width of 1080
        // pixels with unbounded height gives getLayout() a layout whose positions can be read.
        chips.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        chips.layout(0, 0, 1080, chips.getMeasuredHeight());
        Layout layout = chips.getLayout();
        // Layout positions are relative to the text area, so the total left and top padding are
        // added to turn them into view coordinates. y is the middle of the first line.
        float x = layout.getPrimaryHorizontal(offset) + dx + chips.getTotalPaddingLeft();
        float y = (layout.getLineTop(0) + layout.getLineBottom(0)) / 2f + chips.getTotalPaddingTop();
        // A down event at time 0 and an up event at time 10, at the same point, make a tap; idle
        // then lets the tap's handling finish.
        chips.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        chips.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void openAGroupFromTheList() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel alpha = create("Alpha", R.id.publicRadioButton, null);
        GroupModel beta = create("Beta", R.id.publicRadioButton, null);
        ref("groups/" + beta.getId() + "/visible").setValue(false);
        member("u@x.tn", USER);
        // A plain user tapping the visible Alpha row opens its page, with the group's id in the
        // group_id extra.
        row(list(home(), GroupsFragment.class), "Alpha").performClick();
        assertEquals(alpha.getId(), next(GroupPreviewActivity.class).getIntent().getStringExtra("group_id"));
        UserModel sa2 = member("sa2@x.tn", SUPER_ADMIN);
        // For a second super administrator, tapping the hidden Beta row adds them to Beta's
        // members and then opens Beta's page.
        row(list(home(), GroupsFragment.class), "Beta").performClick();
        idle();
        assertEquals(Collections.singletonList(sa2.getUid()), group(beta.getId()).getMemberIds());
        assertEquals(beta.getId(), next(GroupPreviewActivity.class).getIntent().getStringExtra("group_id"));
    }

    @Test
    public void joinAPublicGroupWithTheRowButton() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel alpha = create("Alpha", R.id.publicRadioButton, null);
        UserModel u = member("u@x.tn", USER);
        RecyclerView rv = list(home(), GroupsFragment.class);
        Button join = row(rv, "Alpha").findViewById(R.id.actionButton);
        // The row's action button reads "join" for a public group the user is not in. After a
        // confirmed join it is hidden on the refreshed row.
        assertEquals(app().getString(R.string.join), join.getText());
        join.performClick();
        yes();
        assertEquals(Collections.singletonList(u.getUid()), group(alpha.getId()).getMemberIds());
        assertEquals(Collections.singletonList(alpha.getId()), value("users/" + u.getUid() + "/groupIds"));
        assertEquals(View.GONE, row(rv, "Alpha").findViewById(R.id.actionButton).getVisibility());
    }

    @Test
    public void joinAPasswordGroup() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel pw = create("Pw", R.id.passwordRadioButton, "secret9");
        UserModel u = member("u@x.tn", USER);
        View row = row(list(home(), GroupsFragment.class), "Pw");
        // A password group offers no join button on its row; tapping the row leads to a password
        // prompt instead.
        assertEquals(View.GONE, row.findViewById(R.id.actionButton).getVisibility());
        row.performClick();
        idle();
        // password returns the error shown for what was typed. "abc" fails the format check, while
        // "wrong99" passes the format but does not match, giving a different error.
        assertEquals(app().getString(R.string.group_password_error), password("abc"));
        assertEquals(app().getString(R.string.group_password_wrong), password("wrong99"));
        password("secret9");
        assertEquals(Collections.singletonList(u.getUid()), group(pw.getId()).getMemberIds());
        next(GroupPreviewActivity.class);
    }

    @Test
    public void joinWithAOneTimeCode() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel g = create("Codes", R.id.randomRadioButton, "2");
        String code = codes(g).get(0);
        UserModel u = member("u@x.tn", USER);
        row(list(home(), GroupsFragment.class), "Codes").performClick();
        idle();
        // An empty entry and "/" fail the format check. "ab.cd12" passes the format and is then
        // reported as wrong.
        assertEquals(app().getString(R.string.group_password_error), password(""));
        assertEquals(app().getString(R.string.group_password_wrong), password("ab.cd12"));
        assertEquals(app().getString(R.string.group_password_error), password("/"));
        password(code);
        assertEquals(Collections.singletonList(u.getUid()), group(g.getId()).getMemberIds());
        // Using a code marks it true under group_passwords, so a second user entering the same
        // code gets the used-code error.
        assertEquals(true, value("group_passwords/" + g.getId() + "/" + code));
        next(GroupPreviewActivity.class);
        member("v@x.tn", USER);
        row(list(home(), GroupsFragment.class), "Codes").performClick();
        idle();
        assertEquals(app().getString(R.string.group_used_password), password(code));
    }

    @Test
    public void joinByScanningTheGroupsQrCode() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel alpha = create("Alpha", R.id.publicRadioButton, null);
        GroupModel codes = create("Codes", R.id.randomRadioButton, "1");
        UserModel u = member("u@x.tn", USER);
        MainActivity main = home();
        click(main, R.id.fab_sheet_item_group_qr_code);
        // Scanning a public group's id joins the user after confirmation and opens that group's
        // page.
        scan(main, alpha.getId());
        yes();
        assertEquals(Collections.singletonList(u.getUid()), group(alpha.getId()).getMemberIds());
        assertEquals(alpha.getId(), next(GroupPreviewActivity.class).getIntent().getStringExtra("group_id"));
        click(main, R.id.fab_sheet_item_group_qr_code);
        scan(main, codes.getId());
        yes();
        // A group with one-time codes cannot be joined by scanning, so a refusal toast is shown
        // and its members stay empty.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous ne pouvez pas rejoindre ce groupe"));
        assertTrue(group(codes.getId()).getMemberIds().isEmpty());
        click(main, R.id.fab_sheet_item_group_qr_code);
        scan(main, "https://solvelia.app.link/x1"); // not a group code
        // A scanned value that is not a group code gets the join-failure message.
        assertEquals(app().getString(R.string.group_join_msg_failure), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchGroupsByName() {
        member("sa@x.tn", SUPER_ADMIN);
        create("Alpha", R.id.publicRadioButton, null);
        create("Beta", R.id.publicRadioButton, null);
        member("u@x.tn", USER);
        MainActivity main = home();
        click(main, R.id.fab_sheet_item_group_search);
        GroupSearchActivity search = next(GroupSearchActivity.class);
        ((SearchView) item(search, R.id.action_search).getActionView()).setQuery("ALP", false);
        idle();
        RecyclerView rv = search.findViewById(R.id.recyclerView);
        assertEquals(Collections.singletonList("Alpha"), names(rv));
        row(rv, "Alpha").performClick();
        next(GroupPreviewActivity.class);
        // Opening a result finishes the search screen behind the group page.
        assertTrue(search.isFinishing());
    }

    @Test
    public void joinAHiddenGroupAndLeaveTheHomeScreenBeforeItIsDone() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel beta = create("Beta", R.id.publicRadioButton, null);
        ref("groups/" + beta.getId() + "/visible").setValue(false);
        UserModel sa2 = member("sa2@x.tn", SUPER_ADMIN);
        // The shared GroupJobs step joins the hidden group from the home list and leaves before
        // the join completes; the membership must still be written.
        joinAndLeaveBeforeItIsDone(GroupsFragment.class, "Beta");
        assertEquals(Collections.singletonList(sa2.getUid()), group(beta.getId()).getMemberIds());
    }
    /** Taps the group photo and picks an entry of its pop-up menu (0 take a photo, 1 choose one). */
    static void photoMenu(Activity screen, int position) {
        // Each step is followed by idle, so the pop-up exists before it is searched and the item
        // click is handled before returning.
        screen.findViewById(R.id.photoImageView).performClick();
        idle();
        ListView menu = AnnouncementJobsTest.find(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
        // performItemClick needs the row view of that position, so it is built from the adapter.
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, 0);
        idle();
    }

    /** Opens the create screen filled in for a public group with those users invited. */
    private static CreateGroupActivity publicGroupInviting(String name, String... invitees) {
        CreateGroupActivity c = createScreen();
        fill(c, name, R.id.publicRadioButton, null);
        click(c, R.id.inviteUsersButton);
        pickUsers(c, invitees);
        return c;
    }

    /** The storage refuses group photos while the returned file stands where their folder goes; delete it after. */
    static File refuseGroupPhotos() throws Exception {
        // A plain file placed where the storage keeps its groups folder stops group photos from
        // being written there. mkdirs creates the parent folders first.
        File photos = new File(app().getFilesDir(), "firebase-storage/groups");
        photos.getParentFile().mkdirs();
        // createNewFile returns false if the path already exists, which fails the test rather than
        // leaving an unknown file in place.
        assertTrue(photos.createNewFile());
        return photos;
    }

    @Test
    public void theCameraAsksToWriteItsFileAndCancellingItStillCreatesTheGroup() throws Exception {
        UserModel bob = member("bob@x.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = publicGroupInviting("Club", "bob");
        // Only read permission is granted first, so choosing to take a photo must ask for write
        // permission before the camera starts.
        AnnouncementJobsTest.cameraApp();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        photoMenu(c, 0);
        shadowOf(c).getNextStartedActivityForResult(); // the storage permission prompt
        assertTrue(Arrays.asList(shadowOf(c).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        photoMenu(c, 0);
        // With both permissions granted the camera capture starts. Answering it with a cancel must
        // not stop the group from being created.
        ShadowActivity.IntentForResult capture = shadowOf(c).getNextStartedActivityForResult();
        shadowOf(c).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        menu(c, R.id.menu_action_create);
        yes();
        waitFor(c::isFinishing);
        // Completion is shown by the invitee's groupIds holding the new group after the screen
        // finishes.
        assertEquals(Collections.singletonList(byName("Club").getId()), value("users/" + bob.getUid() + "/groupIds"));
    }

    @Test
    public void aGroupWhosePhotoCannotBeSentIsStillCompleted() throws Exception {
        UserModel bob = member("bob@x.tn", USER);
        member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = publicGroupInviting("Club", "bob");
        // the gallery answers with a photo that has since been deleted
        c.onActivityResult(201, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app().getFilesDir(), "deleted.png"))));
        menu(c, R.id.menu_action_create);
        yes();
        waitFor(c::isFinishing);
        assertEquals(Collections.singletonList(byName("Club").getId()), value("users/" + bob.getUid() + "/groupIds"));

        // The second group's photo is valid, but the storage refuses it. The file is deleted in
        // finally so later tests can store photos again.
        File refused = refuseGroupPhotos();
        try {
            c = publicGroupInviting("Team", "bob");
            c.onActivityResult(201, Activity.RESULT_OK, galleryPhoto());
            menu(c, R.id.menu_action_create);
            yes();
            waitFor(c::isFinishing);
        } finally {
            refused.delete();
        }
        assertEquals(c.getString(R.string.unable_upload_photo), ShadowToast.getTextOfLatestToast());
        // Both groups are completed despite their photo problems, and the invitee's groupIds list
        // them in creation order.
        assertEquals(Arrays.asList(byName("Club").getId(), byName("Team").getId()), value("users/" + bob.getUid() + "/groupIds"));
    }

    @Test
    public void searchShowsNoStaleRowsNorStaleGroupsAndLetsGo() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel alpha = create("Alpha", R.id.publicRadioButton, null);
        member("u@x.tn", USER);
        click(home(), R.id.fab_sheet_item_group_search);
        // Counts the database listeners before the search screen starts, so any listener it leaves
        // behind after closing shows as a difference.
        int before = listeners();
        GroupSearchActivity search = next(GroupSearchActivity.class);
        SearchView view = (SearchView) item(search, R.id.action_search).getActionView();
        RecyclerView rv = layout((RecyclerView) search.findViewById(R.id.recyclerView));
        // With an empty query the search lists the one existing group, and "zzz" lists none.
        assertEquals(1, rv.getChildCount());
        view.setQuery("zzz", false);
        idle();
        assertEquals(0, layout(rv).getChildCount());
        view.setQuery("", false);
        ref("groups/" + alpha.getId() + "/name").setValue("Alpha Club");
        idle();
        // After the query is cleared, a rename in the database shows up in the list, so rows
        // follow live data rather than a stale copy.
        assertEquals(Collections.singletonList("Alpha Club"), names(rv));
        leave(search);
        assertEquals(before, listeners());
    }

}
