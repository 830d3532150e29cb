package com.solvelia;

import android.app.Activity;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Button;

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
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import static com.solvelia.model.UserModel.UserType.SUPER_ADMIN;
import static com.solvelia.model.UserModel.UserType.USER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 10-28: the groups. */
public class GroupJobsTest extends GroupJobs {

    @Test
    public void browseListsVisibleGroupsOfTheUsersArea() {
        member("sa@x.tn", SUPER_ADMIN);
        create("Alpha", R.id.publicRadioButton, null);
        GroupModel beta = create("Beta", R.id.publicRadioButton, null);
        GroupModel gamma = create("Gamma", R.id.publicRadioButton, null);
        // as an administrator would: Beta hidden, Gamma moved to another municipality
        ref("groups/" + beta.getId() + "/visible").setValue(false);
        ref("groups/" + gamma.getId() + "/municipality").setValue("7");
        idle();
        assertEquals(new HashSet<>(Arrays.asList("Alpha", "Beta", "Gamma")),
                new HashSet<>(names(list(home(), GroupsFragment.class))));
        member("u@x.tn", USER);
        assertEquals(Collections.singletonList("Alpha"), names(list(home(), GroupsFragment.class)));
    }

    @Test
    public void signUpJoinsTheGroupsOfTheHomeMunicipality() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel local = create("Quartier", R.id.publicRadioButton, null);
        GroupModel other = create("Ailleurs", R.id.publicRadioButton, null);
        // as an administrator would: the first group belongs to Béja, the other to another municipality
        ref("groups/" + local.getId() + "/municipality").setValue("Béja");
        ref("groups/" + other.getId() + "/municipality").setValue("Nefza");
        closeAll();
        UserModel u = signUp("u@x.tn");
        GovernorateActivity governorate = start(GovernorateActivity.class);
        StartJobsTest.select(governorate, R.id.governorateSpinner, 1);
        click(governorate, R.id.validateFab);
        LocationsActivity locations = next(LocationsActivity.class);
        StartJobsTest.select(locations, R.id.municipalityHomeSpinner, 1);
        StartJobsTest.select(locations, R.id.districtHomeSpinner, 2);
        click(locations, R.id.validateFab);
        assertEquals(Collections.singletonList(local.getId()), value("users/" + u.getUid() + "/groupIds"));
        assertEquals(Collections.singletonList(u.getUid()), group(local.getId()).getMemberIds());
        assertTrue(group(other.getId()).getMemberIds().isEmpty());
    }

    @Test
    public void createAGroupWithOneTimeCodes() {
        member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = createScreen();
        fill(c, "Codes", R.id.randomRadioButton, "0");
        menu(c, R.id.menu_action_create);
        assertEquals(c.getString(R.string.group_random_count_error), ((TextInputLayout) c.findViewById(R.id.randomInputLayout)).getError());
        fill(c, "Codes", R.id.randomRadioButton, "3");
        menu(c, R.id.menu_action_create);
        yes();
        GroupModel g = byName("Codes");
        assertTrue(g.hasGeneratedPasswords());
        assertEquals(3, codes(g).size());
        assertEquals(Collections.singleton(false), new HashSet<>(((java.util.Map<?, ?>) value("group_passwords/" + g.getId())).values()));
    }

    @Test
    public void createAPasswordGroupWithPhotoAndInvitee() throws Exception {
        UserModel bob = member("bob@x.tn", USER);
        UserModel sa = member("sa@x.tn", SUPER_ADMIN);
        CreateGroupActivity c = createScreen();
        fill(c, "C", R.id.passwordRadioButton, "abc");
        menu(c, R.id.menu_action_create);
        assertEquals(c.getString(R.string.group_name_input_invalid), ((TextInputLayout) c.findViewById(R.id.nameInputLayout)).getError());
        assertEquals(c.getString(R.string.group_password_error), ((TextInputLayout) c.findViewById(R.id.passwordInputLayout)).getError());
        fill(c, "Club", R.id.passwordRadioButton, "secret9");
        click(c, R.id.inviteUsersButton);
        pickUsers(c, "bob");
        c.onActivityResult(201, Activity.RESULT_OK, galleryPhoto());
        menu(c, R.id.menu_action_create);
        yes();
        waitFor(() -> byName("Club").getImage() != null);
        GroupModel club = byName("Club");
        assertEquals("secret9", club.getPassword());
        assertEquals(Collections.singletonList(bob.getUid()), club.getMemberIds());
        assertEquals(Collections.singletonList(club.getId()), value("users/" + bob.getUid() + "/groupIds"));
        assertEquals(Collections.singletonList(club.getId()), value("users/" + sa.getUid() + "/groupIds"));
        assertTrue(c.isFinishing());
    }

    @Test
    public void openAGroupFromTheList() {
        member("sa@x.tn", SUPER_ADMIN);
        GroupModel alpha = create("Alpha", R.id.publicRadioButton, null);
        GroupModel beta = create("Beta", R.id.publicRadioButton, null);
        ref("groups/" + beta.getId() + "/visible").setValue(false);
        member("u@x.tn", USER);
        row(list(home(), GroupsFragment.class), "Alpha").performClick();
        assertEquals(alpha.getId(), next(GroupPreviewActivity.class).getIntent().getStringExtra("group_id"));
        UserModel sa2 = member("sa2@x.tn", SUPER_ADMIN);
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
        assertEquals(View.GONE, row.findViewById(R.id.actionButton).getVisibility());
        row.performClick();
        idle();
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
        password(code);
        assertEquals(Collections.singletonList(u.getUid()), group(g.getId()).getMemberIds());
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
        scan(main, alpha.getId());
        yes();
        assertEquals(Collections.singletonList(u.getUid()), group(alpha.getId()).getMemberIds());
        assertEquals(alpha.getId(), next(GroupPreviewActivity.class).getIntent().getStringExtra("group_id"));
        click(main, R.id.fab_sheet_item_group_qr_code);
        scan(main, codes.getId());
        yes();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Vous ne pouvez pas rejoindre ce groupe"));
        assertTrue(group(codes.getId()).getMemberIds().isEmpty());
        click(main, R.id.fab_sheet_item_group_qr_code);
        scan(main, "https://solvelia.app.link/x1"); // not a group code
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
        assertTrue(search.isFinishing());
    }

}
