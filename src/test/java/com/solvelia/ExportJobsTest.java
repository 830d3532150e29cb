/*
 * Exercises the CSV exports of the survey and group screens as signed-in members, using helpers
 * from PushJobsTest to create groups, surveys and votes. The exports run off the main thread, so
 * each test sleeps and idles in a loop until a toast or the open/share menu appears. The written
 * file is then read back from files/exports, using the name taken from the FileProvider Uri.
 * Deleting user records checks that a survey export skips a voter who is gone and reports failure
 * when the owner is gone.
 */
package com.solvelia;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ListView;

import com.google.firebase.database.FirebaseDatabase;
import com.solvelia.fragment.GroupsFragment;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Scanner;

import static com.solvelia.PushJobsTest.dialogButton;
import static com.solvelia.PushJobsTest.group;
import static com.solvelia.PushJobsTest.openGroup;
import static com.solvelia.PushJobsTest.openSurvey;
import static com.solvelia.PushJobsTest.read;
import static com.solvelia.PushJobsTest.survey;
import static com.solvelia.PushJobsTest.vote;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A survey's votes, a group's members and its one-time codes to CSV; counter upkeep. */
public class ExportJobsTest extends JobTest {

    /** FileProvider caches the files folder of an earlier test. */
    @Before
    public void deviceReady() {
        // Puts an empty map in place of FileProvider's static path cache before each test, so the
        // provider resolves the exports folder of this test's files directory.
        org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.FileProvider.class, "sCache", new java.util.HashMap<>());
    }

    /** Runs the export menu item, allows storage when asked, waits for the open/share menu, picks one and reads the file it hands on. */
    private static String export(Activity screen, int item, boolean share) throws Exception {
        shadowOf(screen).clickMenuItem(item);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // When the menu item asked for a permission, the test grants it and replays a granted
        // result so the export can go on.
        if (asked != null) {
            shadowOf(app()).grantPermissions(asked.requestedPermissions);
            screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        Dialog menu = null;
        // Polls up to 50 times at 100 ms intervals for a showing dialog that contains
        // R.id.listView, the open/share chooser. Other dialogs are passed over.
        for (int i = 0; i < 50 && menu == null; i++) {
            Thread.sleep(100);
            idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest.isShowing() && latest.findViewById(R.id.listView) != null) menu = latest;
        }
        ListView choices = menu.findViewById(R.id.listView);
        // Position 1 shares the file and position 0 opens it.
        shadowOf(choices).performItemClick(share ? 1 : 0);
        Intent started = shadowOf(screen).getNextStartedActivity();
        // For share, the started intent wraps the send intent, whose EXTRA_STREAM holds the file.
        // For open, the file Uri is the intent's data.
        Uri file = share ? started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).<Uri>getParcelableExtra(Intent.EXTRA_STREAM) : started.getData();
        assertEquals("com.solvelia.provider", file.getAuthority());
        // Clears the dialog record so the next export's poll cannot find this chooser.
        ShadowDialog.reset();
        try (Scanner in = new Scanner(new java.io.File(app().getFilesDir(), "exports/" + file.getLastPathSegment()), "UTF-8")) {
            // With the \A delimiter, next() returns the whole file as one token.
            return in.useDelimiter("\\A").next();
        }
    }

    @Test
    public void surveyVotesToCsv() throws Exception {
        UserModel owner = member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        SurveyModel survey = survey(group("Quartier Nord", 0), "Quel jour pour le marché ?");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no votes yet the export fails. The loop waits up to 5 seconds for any toast, and
        // that toast must be the failure message.
        shadowOf(openSurvey(survey)).clickMenuItem(R.id.menu_export_csv);
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Failed generating CSV file for current survey", ShadowToast.getTextOfLatestToast());

        member("ali@solvelia.tn", UserModel.UserType.USER);
        vote(survey, 0);
        UserModel sara = member("sara@solvelia.tn", UserModel.UserType.USER);
        vote(survey, 1);
        member("admin@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        String csv = export(openSurvey(survey), R.id.menu_export_csv, true);
        assertTrue(csv, csv.contains("Quel jour pour le marché ?"));
        assertTrue(csv, csv.contains("owner@solvelia.tn"));
        // Two voters on two options give one vote each, 50 percent per option, so the rows read
        // "Oui,1,50" and "Non,1,50".
        assertTrue(csv, csv.contains("Oui,1,50") && csv.contains("Non,1,50"));
        assertTrue(csv, csv.contains("ali@solvelia.tn") && csv.contains("sara@solvelia.tn"));

        // A voter whose user record is gone: the export still ends, with the other voter's row
        FirebaseDatabase.getInstance().getReference("users/" + sara.getUid()).removeValue();
        csv = export(openSurvey(survey), R.id.menu_export_csv, false);
        assertTrue(csv, csv.contains("ali@solvelia.tn") && !csv.contains("sara@solvelia.tn"));

        // An owner whose user record is gone: the export reports its failure
        FirebaseDatabase.getInstance().getReference("users/" + owner.getUid()).removeValue();
        // The reset makes the poll wait for this run's toast instead of finding the earlier one.
        ShadowToast.reset();
        shadowOf(openSurvey(survey)).clickMenuItem(R.id.menu_export_csv);
        for (int i = 0; i < 50 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals("Failed generating CSV file for current survey", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void groupMembersToCsv() throws Exception {
        member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        GroupModel group = group("Quartier Nord", 0);
        String csv = export(openGroup(group), R.id.menu_export_csv, false);
        assertTrue(csv, csv.contains("Quartier Nord") && csv.contains("owner@solvelia.tn") && csv.contains("memberId"));

        for (String email : new String[]{"ali@solvelia.tn", "sara@solvelia.tn"}) {
            member(email, UserModel.UserType.USER);
            // Each user opens the group, picks the join item and confirms its dialog.
            shadowOf(openGroup(group)).clickMenuItem(R.id.action_join_group);
            dialogButton(DialogInterface.BUTTON_POSITIVE);
        }
        member("admin@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        csv = export(openGroup(group), R.id.menu_export_csv, true);
        assertTrue(csv, csv.contains("ali@solvelia.tn") && csv.contains("sara@solvelia.tn"));
    }

    @Test
    public void groupOneTimeCodesToCsv() throws Exception {
        member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        // The 3 makes the group with three one-time codes, whose keys are read back from
        // group_passwords.
        GroupModel group = group("Quartier Nord", 3);
        List<String> codes = GroupJobs.codes(group);
        member("ali@solvelia.tn", UserModel.UserType.USER);
        GroupJobs.row(GroupJobs.list(GroupJobs.home(), GroupsFragment.class), "Quartier Nord").performClick();
        idle();
        // Ali spends the first code, and the export must still list all three codes.
        GroupJobs.password(codes.get(0));
        member("admin@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        String csv = export(openGroup(group), R.id.action_send_passwords, false);
        // The file starts with the group header row, followed by a row of the group name and its
        // code count.
        assertTrue(csv, csv.startsWith("Nom du Groupe,Nombre Total des Mots de Passe"));
        assertTrue(csv, csv.contains("Quartier Nord,3"));
        for (String code : codes) {
            assertTrue(csv, csv.contains(code));
        }

        // A group whose codes are all gone exports its group row alone
        FirebaseDatabase.getInstance().getReference("group_passwords/" + group.getId()).removeValue();
        csv = export(openGroup(group), R.id.action_send_passwords, false);
        // With its codes gone, the group row's count reads 0.
        assertTrue(csv, csv.contains("Quartier Nord,0"));
    }

    @Test
    public void viewingKeepsTheCountersUpToDate() throws Exception {
        member("owner@solvelia.tn", UserModel.UserType.SUPER_ADMIN);
        GroupModel group = group("Quartier Nord", 0);
        SurveyModel survey = survey(group, "Quel jour pour le marché ?");
        member("ali@solvelia.tn", UserModel.UserType.USER);
        vote(survey, 0);
        openSurvey(survey);
        String path = "group_surveys/" + group.getId() + "/" + survey.getId() + "/";
        // Read back after one vote and one opening of the survey, the counters are totalViews 2
        // and totalVotes 1. Opening the group afterwards shows totalSurveys 1.
        assertEquals(2L, (long) read(path + "totalViews").getValue(Long.class));
        assertEquals(1L, (long) read(path + "totalVotes").getValue(Long.class));
        openGroup(group);
        assertEquals(1L, (long) read("groups/" + group.getId() + "/totalSurveys").getValue(Long.class));
    }
}
