package com.solvelia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.solvelia.activity.LocationsActivity;
import com.solvelia.activity.ProfileActivity;
import com.solvelia.model.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 52-57: the profile screen of a user who signed up and chose a home address (Béja, Béja Nord). */
public class ProfileJobsTest extends JobTest {

    private UserModel user;

    /** Spinners tell their listener on the next layout, as on a device, not inside setSelection. */
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private ProfileActivity profile() {
        user = signUp("amal@evey.tn");
        LocationsActivity locations = start(LocationsActivity.class);
        StartJobsTest.select(locations, R.id.municipalityHomeSpinner, 1);
        StartJobsTest.select(locations, R.id.districtHomeSpinner, 1);
        click(locations, R.id.validateFab);
        shadowOf(app()).clearNextStartedActivities();
        return start(ProfileActivity.class);
    }

    private Object stored(String field) {
        return read(app().getString(R.string.API_USERS) + "/" + user.getUid() + "/" + field).getValue();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static void ok() {
        StartJobsTest.clickDialog(BUTTON_POSITIVE);
    }

    private static void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    private static boolean signsIn(String email, String password) {
        Task<?> task = FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
        return task.isSuccessful();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheUserAndItsQrCode() {
        ProfileActivity profile = profile();
        assertEquals("amal", text(profile, R.id.fullNameTextView));
        assertEquals("amal@evey.tn", text(profile, R.id.emailTextView));
        assertEquals("Béja Nord ,Béja", text(profile, R.id.homeAddressTextView));
        assertEquals(app().getString(R.string.not_specified), text(profile, R.id.officeAddressTextView));
        click(profile, R.id.generateQrCodeImageView);
        assertEquals("amal", ((TextView) dialog().findViewById(R.id.titleTextView)).getText().toString());
        assertNotNull(((ImageView) dialog().findViewById(R.id.qrCodeImageView)).getDrawable());
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndStored() throws Exception {
        ProfileActivity profile = profile();
        Intent pick = new Intent(Intent.ACTION_PICK).setType("image/*");
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new android.content.pm.ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(pick, gallery);
        click(profile, R.id.avatarImageView);
        ListView menu = dialog().findViewById(R.id.listView);
        menu.performItemClick(null, 1, 1);
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, request.getAction());

        File photo = new File(app().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        for (int i = 0; i < 50 && stored("avatarUrl") == null; i++) {
            Thread.sleep(100);
        }
        assertEquals(app().getString(R.string.update_photo_success), ShadowToast.getTextOfLatestToast());
        assertEquals(stored("avatarUrl"), app().getCurrentUser().getAvatarUrl());
    }

    @Test
    public void nameGenderAndBirthDateAreSaved() {
        ProfileActivity profile = profile();
        click(profile, R.id.fullNameEditTextView);
        fill(R.id.fullNameEditText, "");
        ok();
        assertEquals("amal", stored("displayName"));
        click(profile, R.id.fullNameEditTextView);
        fill(R.id.fullNameEditText, "Amal Ben Salah");
        ok();
        assertEquals("Amal Ben Salah", stored("displayName"));
        assertEquals("Amal Ben Salah", text(profile, R.id.fullNameTextView));

        click(profile, R.id.genderEdit);
        ((RadioButton) dialog().findViewById(R.id.radioGenderFemale)).setChecked(true);
        ok();
        assertEquals(app().getString(R.string.woman), stored("gender"));

        click(profile, R.id.birthDateEdit);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        picker.updateDate(1985, 4, 20);
        picker.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985-05-20", stored("dateOfBirth"));
        assertEquals("1985-05-20", app().getCurrentUser().getDateOfBirth());
    }

    private static void changeEmail(ProfileActivity profile, String email, String password) {
        click(profile, R.id.emailEdit);
        fill(R.id.emailEditText, email);
        fill(R.id.passwordEditText, password);
        ok();
    }

    private static void changePassword(ProfileActivity profile, String old, String password, String confirmation) {
        click(profile, R.id.passwordChange);
        fill(R.id.oldPasswordEditText, old);
        fill(R.id.newPasswordEditText, password);
        fill(R.id.confirmPasswordEditText, confirmation);
        ok();
    }

    @Test
    public void emailChangeNeedsTheCurrentPassword() {
        ProfileActivity profile = profile();
        changeEmail(profile, "amal.bs@evey.tn", "123");
        assertEquals(app().getString(R.string.required_password), ShadowToast.getTextOfLatestToast());
        changeEmail(profile, "amal.bs@evey.tn", "wrong12");
        assertEquals(app().getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
        changeEmail(profile, "amal.bs@evey.tn", "secret1");
        assertEquals("amal.bs@evey.tn", stored("email"));
        assertEquals("amal.bs@evey.tn", text(profile, R.id.emailTextView));
        assertTrue(signsIn("amal.bs@evey.tn", "secret1"));
    }

    @Test
    public void passwordChangeChecksTheNewPairAndTheOldPassword() {
        ProfileActivity profile = profile();
        changePassword(profile, "secret1", "nouveau1", "nouveau2");
        assertEquals(app().getString(R.string.new_password_text), ShadowToast.getTextOfLatestToast());
        changePassword(profile, "wrong12", "nouveau1", "nouveau1");
        assertEquals(app().getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
        changePassword(profile, "secret1", "nouveau1", "nouveau1");
        assertEquals(app().getString(R.string.updating_password_success), ShadowToast.getTextOfLatestToast());
        assertFalse(signsIn("amal@evey.tn", "secret1"));
        assertTrue(signsIn("amal@evey.tn", "nouveau1"));
    }

    @Test
    public void homeAndOfficeAddressesReplaceTheirTopics() {
        ProfileActivity profile = profile();
        click(profile, R.id.homeAddressEdit);
        ((Spinner) dialog().findViewById(R.id.municipalitySpinner)).setSelection(3);
        idle();
        ((Spinner) dialog().findViewById(R.id.districtSpinner)).setSelection(2);
        idle();
        ok();
        assertEquals("Téboursouk", stored("homeMunicipality"));
        assertEquals("Dougga ,Téboursouk", text(profile, R.id.homeAddressTextView));
        List<?> topics = (List<?>) stored("topics");
        assertTrue(topics.containsAll(Arrays.asList("m_3", "c_3_2")));
        assertFalse(topics.contains("m_1") || topics.contains("c_1_1"));

        click(profile, R.id.officeAddressEdit);
        ((Spinner) dialog().findViewById(R.id.municipalitySpinner)).setSelection(2);
        idle();
        ok();
        assertEquals("Medjez el-Bab", stored("officeMunicipality"));
        assertEquals("Medjez el-Bab", text(profile, R.id.officeAddressTextView));
        assertTrue(((List<?>) stored("topics")).containsAll(Arrays.asList("m_3", "c_3_2", "m_2")));
    }
}
