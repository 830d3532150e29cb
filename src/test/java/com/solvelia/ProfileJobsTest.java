/*
 * Exercises the profile screen of a freshly signed-up user. Each test builds the user through
 * signUp and the locations screen, then edits one part of the profile through its dialogs and
 * checks both the screen and the stored user node. stored reads a single field back from the
 * database, and signsIn checks credentials against the auth service. The photo tests poll with
 * short sleeps and looper runs, since the upload and Glide's image load finish off the main
 * thread. Spinner tests need the real-selection mode set before each test and cleared after it.
 */
package com.solvelia;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.solvelia.activity.LocationsActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.ProfileActivity;
import com.solvelia.model.UserModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile screen of a user who signed up and chose a home address (Béja, Béja Nord). */
public class ProfileJobsTest extends JobTest {

    /**
     * The user made by profile(); stored builds its paths from this user's uid, so profile() must
     * run first.
     */
    private UserModel user;

    /** Spinners tell their listener on the next layout, as on a device, not inside setSelection. */
    @Before
    public void realSpinnerSelection() {
        // Each setSelection below is therefore followed by idle, so the listener has run before
        // the next step.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @After
    public void defaultSpinnerSelection() {
        // Cleared so later tests get the default spinner behaviour back.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    private ProfileActivity profile() {
        user = signUp("amal@evey.tn");
        LocationsActivity locations = start(LocationsActivity.class);
        // Index 1 in both spinners gives the home address Béja Nord, Béja that the checks below
        // expect, and the topics m_1 and c_1_1.
        StartJobsTest.select(locations, R.id.municipalityHomeSpinner, 1);
        StartJobsTest.select(locations, R.id.districtHomeSpinner, 1);
        click(locations, R.id.validateFab);
        // Validating starts another screen; dropping it keeps later checks of started screens from
        // seeing it.
        shadowOf(app()).clearNextStartedActivities();
        return start(ProfileActivity.class);
    }

    private Object stored(String field) {
        // One read per call, so each check sees what the database holds at that moment; a field
        // never written reads back as null, as the gender check expects.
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
        // Signs in afresh; after idle the task is taken as finished, and one still pending would
        // count as a failure.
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
        // The district comes first, then " ," and the municipality.
        assertEquals("Béja Nord ,Béja", text(profile, R.id.homeAddressTextView));
        assertEquals(app().getString(R.string.not_specified), text(profile, R.id.officeAddressTextView));
        click(profile, R.id.generateQrCodeImageView);
        assertEquals("amal", ((TextView) dialog().findViewById(R.id.titleTextView)).getText().toString());
        assertNotNull(((ImageView) dialog().findViewById(R.id.qrCodeImageView)).getDrawable());
    }

    /** A photo file of one colour. */
    private static File photo(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        File photo = new File(dir, name);
        // 40 by 40 matches the size shown() draws into, where the centre pixel alone tells the
        // colour.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the decoded centre pixel keeps the exact colour the test later
            // compares.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return photo;
    }

    /** Picks the avatar menu's item and answers the screen it starts with the photo, then waits for the upload. */
    private void changeAvatar(ProfileActivity profile, int item, Intent result) throws Exception {
        // Kept to tell when the upload has written a new URL.
        Object before = stored("avatarUrl");
        click(profile, R.id.avatarImageView);
        ((ListView) dialog().findViewById(R.id.listView)).performItemClick(null, item, item);
        // The menu item starts a screen for a result; answering that same request hands the photo
        // back to the profile screen.
        Intent request = shadowOf(profile).getNextStartedActivityForResult().intent;
        shadowOf(profile).receiveResult(request, Activity.RESULT_OK, result);
        // Up to 50 rounds of 100 ms, about five seconds, each followed by idle so callbacks posted
        // to the main looper run; the loop stops as soon as the stored URL changes.
        for (int i = 0; i < 50 && Objects.equals(before, stored("avatarUrl")); i++) {
            Thread.sleep(100);
            idle();
        }
        assertEquals(app().getString(R.string.update_photo_success), ShadowToast.getTextOfLatestToast());
        // The user the app keeps must now hold the same URL as the database.
        assertEquals(stored("avatarUrl"), app().getCurrentUser().getAvatarUrl());
    }

    /** The centre colour of what an image view shows, read once Glide has loaded the expected photo or given up. */
    private static int shown(ImageView view, int expected) throws InterruptedException {
        // A new bitmap starts with every pixel 0, so the loop draws at least once unless the
        // expected colour is 0 too.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 50 && bitmap.getPixel(20, 20) != expected; i++) {
            Thread.sleep(100);
            idle();
            // Fetched and drawn again each round, because the shown drawable can change once the
            // photo arrives; after 50 rounds the last colour is returned and the caller's assert
            // decides.
            Drawable drawable = view.getDrawable();
            drawable.setBounds(0, 0, 40, 40);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap.getPixel(20, 20);
    }

    /** What the drawer header of a newly opened home screen shows. */
    private static int header(int expected) throws InterruptedException {
        MainActivity main = start(MainActivity.class);
        // Header 0 of the drawer holds the avatar view of the newly started home screen.
        return shown(((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.avatarImageView), expected);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the shown photo is told by its pixels
    public void aSecondAvatarReplacesTheFirstInTheHeaderAndTheProfile() throws Exception {
        ProfileActivity profile = profile();
        // Registering a handler for ACTION_PICK on images lets the pick intent resolve, so menu
        // item 1 can start its screen.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new android.content.pm.ActivityInfo();
        handler.activityInfo.packageName = "photos";
        handler.activityInfo.name = "Photos";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), handler);
        // Item 1 is answered with a file URI to a red photo.
        changeAvatar(profile, 1, new Intent().setData(Uri.fromFile(photo(app().getFilesDir(), "photo.png", Color.RED))));

        assertEquals(Color.RED, header(Color.RED));
        profile = start(ProfileActivity.class);
        assertEquals(Color.RED, shown((ImageView) profile.findViewById(R.id.avatarImageView), Color.RED));

        // The camera feature, a capture handler and both permissions are set before item 0 is
        // picked, so the screen can start the capture.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), handler);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Item 0 is answered with a null intent, so the blue photo is written to the file the app
        // reads the captured picture from.
        photo(Environment.getExternalStorageDirectory(), "PICTURE.jpg", Color.BLUE);
        changeAvatar(profile, 0, null);

        assertEquals(Color.BLUE, header(Color.BLUE));
        assertEquals(Color.BLUE, shown((ImageView) start(ProfileActivity.class).findViewById(R.id.avatarImageView), Color.BLUE));
    }

    @Test
    public void nameGenderAndBirthDateAreSaved() {
        ProfileActivity profile = profile();
        click(profile, R.id.fullNameEditTextView);
        // An empty name is refused, and the stored name stays "amal".
        fill(R.id.fullNameEditText, "");
        ok();
        assertEquals("amal", stored("displayName"));
        click(profile, R.id.fullNameEditTextView);
        fill(R.id.fullNameEditText, "Amal Ben Salah");
        ok();
        assertEquals("Amal Ben Salah", stored("displayName"));
        assertEquals("Amal Ben Salah", text(profile, R.id.fullNameTextView));

        click(profile, R.id.genderEdit);
        ok(); // no gender saved yet and none chosen: nothing to save
        assertNull(stored("gender"));
        click(profile, R.id.genderEdit);
        ((RadioButton) dialog().findViewById(R.id.radioGenderFemale)).setChecked(true);
        ok();
        assertEquals(app().getString(R.string.woman), stored("gender"));

        click(profile, R.id.birthDateEdit);
        DatePickerDialog picker = (DatePickerDialog) dialog();
        // Months count from 0 here, so 4 is May and the stored date reads 1985-05-20.
        picker.updateDate(1985, 4, 20);
        picker.getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("1985-05-20", stored("dateOfBirth"));
        // The user the app keeps must match the database, not only the stored node.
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
        // A 3-character password is answered with required_password, while the 7-character wrong12
        // gets as far as the credentials check.
        assertEquals(app().getString(R.string.required_password), ShadowToast.getTextOfLatestToast());
        changeEmail(profile, "amal.bs@evey.tn", "wrong12");
        assertEquals(app().getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
        changeEmail(profile, "amal.bs@evey.tn", "secret1");
        assertEquals("amal.bs@evey.tn", stored("email"));
        assertEquals("amal.bs@evey.tn", text(profile, R.id.emailTextView));
        // The new email signs in with the unchanged password.
        assertTrue(signsIn("amal.bs@evey.tn", "secret1"));
    }

    @Test
    public void passwordChangeChecksTheNewPairAndTheOldPassword() {
        ProfileActivity profile = profile();
        // A new password that differs from its confirmation is refused with new_password_text,
        // even with the right old password.
        changePassword(profile, "secret1", "nouveau1", "nouveau2");
        assertEquals(app().getString(R.string.new_password_text), ShadowToast.getTextOfLatestToast());
        changePassword(profile, "wrong12", "nouveau1", "nouveau1");
        assertEquals(app().getString(R.string.wrong_credentials), ShadowToast.getTextOfLatestToast());
        changePassword(profile, "secret1", "nouveau1", "nouveau1");
        assertEquals(app().getString(R.string.updating_password_success), ShadowToast.getTextOfLatestToast());
        // After the change only the new password signs in.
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
        // Topics follow the choices: m_3 for municipality 3 and c_3_2 for its district 2, while
        // sign-up's m_1 and c_1_1 must be gone.
        assertTrue(topics.containsAll(Arrays.asList("m_3", "c_3_2")));
        assertFalse(topics.contains("m_1") || topics.contains("c_1_1"));
        // Reopened with an address already set, then cancelled without saving.
        click(profile, R.id.homeAddressEdit); // opened again, left unchanged
        idle();
        StartJobsTest.clickDialog(BUTTON_NEGATIVE);

        click(profile, R.id.officeAddressEdit);
        ((Spinner) dialog().findViewById(R.id.municipalitySpinner)).setSelection(2);
        idle();
        ok();
        assertEquals("Medjez el-Bab", stored("officeMunicipality"));
        // With no district chosen, the office text is the municipality alone.
        assertEquals("Medjez el-Bab", text(profile, R.id.officeAddressTextView));
        assertTrue(((List<?>) stored("topics")).containsAll(Arrays.asList("m_3", "c_3_2", "m_2")));
    }
}
