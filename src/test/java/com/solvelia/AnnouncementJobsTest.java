/*
 * Drives the announcement screens under Robolectric as signed-in members. A super admin creates
 * announcements from the home FAB sheet and the create form, and a plain reader lists them, opens
 * a link and supports one. The camera tests register a fake camera app, write the photo file that
 * the capture intent names, and poll the main looper while the photo is decoded and sent off the
 * main thread in real time. Results are checked by reading database nodes back as
 * AnnouncementModel and by counting the fragment's registered listeners.
 */
package com.solvelia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.solvelia.activity.CreateAnnouncementActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.fragment.AnnouncementsFragment;
import com.solvelia.model.AnnouncementModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static com.solvelia.VoteJobsTest.read;
import static com.solvelia.VoteJobsTest.texts;
import static com.solvelia.VoteJobsTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Read announcements, open their link, support one; create one with a photo and a link. */
public class AnnouncementJobsTest extends JobTest {

    /**
     * Starts the home screen and moves its pager to page 1, the announcements tab, then idles so
     * the fragment can load its rows before callers look up views.
     */
    static MainActivity announcementsTab() {
        MainActivity home = start(MainActivity.class);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        return home;
    }

    /**
     * Depth-first search of the view tree. It returns root itself when root has the type,
     * otherwise the first match among the children in order, or null when nothing matches. This
     * reaches dialog widgets that have no known id.
     */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The support icon of the list's row with the given title. */
    private static ImageView supportIcon(RecyclerView list, String title) {
        // A row matches when its joined texts contain the title followed by the '|' separator, so
        // "Fair" is matched as a whole entry and not as the start of a longer text.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title + "|")) return list.getChildAt(i).findViewById(R.id.supportImageView);
        }
        // Reached only when no laid-out row shows the title, so a missing row fails the test at
        // once rather than as a null view later.
        throw new AssertionError("no row " + title);
    }

    /** The colour the support icon's shape is tinted with. */
    private static int tint(Drawable icon) {
        // Reads the tint through the drawable's private gradient-state fields. The icon must
        // therefore be a gradient drawable that carries a tint list, and the list's default colour
        // is the value the assertions compare.
        return ReflectionHelpers.<ColorStateList>getField(ReflectionHelpers.getField(icon, "mGradientState"), "mTint").getDefaultColor();
    }

    static void link(CreateAnnouncementActivity screen, String link) {
        // Opens the link dialog. It first checks that text which is not a URL disables the
        // positive button and shows the invalid_url error, then enters the real link and confirms.
        click(screen, R.id.addLinkTextView);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
        input.setText("not a link");
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        assertEquals(app().getString(R.string.invalid_url), input.getError().toString());
        input.setText(link);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** A super admin writes an announcement on its screen, from the home FAB sheet. */
    static void create(String title, String link) {
        // Each call reopens the home screen, so create can run several times in one test. A null
        // link skips the dialog, which leaves the announcement without a link.
        click(announcementsTab(), R.id.fab_sheet_item_announcement_create);
        CreateAnnouncementActivity screen = next(CreateAnnouncementActivity.class);
        type(screen, R.id.titleEditText, title);
        type(screen, R.id.messageEditText, "Details");
        if (link != null) link(screen, link);
        click(screen, R.id.fabButton);
    }

    @Test
    public void createAnAnnouncementWithAPhotoAndALink() throws Exception {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        ActivityController<CreateAnnouncementActivity> form = openForm();
        CreateAnnouncementActivity screen = form.get();
        // Submitting before anything is typed must be refused with the check_data toast.
        click(screen, R.id.fabButton);
        assertEquals(app().getString(R.string.check_data), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.titleEditText, "Fair");
        type(screen, R.id.messageEditText, "Details");

        cameraApp();
        // Both storage permissions are granted in advance, so tapping the camera entry sends the
        // capture request instead of asking for permission.
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        Intent capture = takePhoto(screen);
        // The capture intent carries the output Uri. The test acts as the camera by writing a 40
        // by 40 PNG under the external storage root, named after the Uri's last path segment.
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Environment.getExternalStorageDirectory().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), output.getLastPathSegment()))) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        screen = form.recreate().get(); // the system dropped the form while the camera ran
        // The result is delivered to the recreated instance, not to the one that started the
        // camera, yet the assertions below still expect the photo to be uploaded.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
        link(screen, "https://example.org/news");
        click(screen, R.id.fabButton);
        waitForFinish(screen);
        // Reads the first child of announcements back as the model and compares its title, its
        // link and its stored image.
        AnnouncementModel announcement = read("announcements").getChildren().iterator().next().getValue(AnnouncementModel.class);
        assertEquals("Fair", announcement.getTitle());
        assertEquals("https://example.org/news", announcement.getLink());
        // The stored image value must contain "announcements", the storage folder the photo is
        // sent to. The value is used as the assertion message so that a failure shows it.
        assertTrue(String.valueOf(announcement.getImage()), announcement.getImage().contains("announcements"));
    }

    @Test
    public void readAnnouncementsOpenTheLinkAndSupportOne() {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        create("Fair", "https://example.org/news");
        pause(10);
        create("Closed", null);
        // The reader's uid is the value that the support clicks below must record.
        UserModel reader = member("reader@x.com", UserModel.UserType.USER);
        RecyclerView list = announcementsTab().findViewById(R.id.announcementRecyclerView);
        // Both announcements are on screen as rows. Their order is not asserted, so the loop finds
        // the Fair row by its text and checks that every row shows the author and the message.
        assertEquals(2, list.getChildCount());
        View fair = null;
        for (int i = 0; i < 2; i++) {
            String row = texts(list.getChildAt(i));
            assertTrue(row, row.contains("admin|") && row.contains("Details|"));
            if (row.contains("Fair|")) fair = list.getChildAt(i);
        }
        fair.findViewById(R.id.linkTextView).performClick();
        // Clicking the link starts an ACTION_VIEW intent whose data is the stored URL.
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/news", link.getDataString());

        // Two clicks, each followed by an idle. The final list holds only the reader, so the
        // second click neither adds a duplicate nor removes the first support.
        fair.findViewById(R.id.supportImageView).performClick();
        idle();
        fair.findViewById(R.id.supportImageView).performClick();
        idle();
        String key = null;
        // The key is looked up by title because the test does not know the keys the app generated.
        for (DataSnapshot child : read("announcements").getChildren()) {
            if ("Fair".equals(child.getValue(AnnouncementModel.class).getTitle())) key = child.getKey();
        }
        assertEquals(java.util.Collections.singletonList(reader.getUid()), read("announcements/" + key).getValue(AnnouncementModel.class).getSupportIds());

        // the supported row shows its icon once, in the accent colour, and the other keeps its own colour
        ImageView supported = supportIcon(list, "Fair");
        // A supported icon has no background, and its drawable carries the accent tint. The
        // unsupported Closed row keeps its tint on the background.
        assertNull(supported.getBackground());
        assertEquals(app().getResources().getColor(R.color.colorAccent), tint(supported.getDrawable()));
        assertEquals(app().getResources().getColor(R.color.colorPrimaryDarker), tint(supportIcon(list, "Closed").getBackground()));
    }

    @Test
    public void supportAsAnotherUserDoesAndLeaveBeforeTheReply() {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        create("Fair", null);
        UserModel reader = member("reader@x.com", UserModel.UserType.USER);
        // Counts the ChildEventListeners the fragment holds before the screen opens, so the end
        // can check that leaving released the one it added.
        int before = listenersOf(ChildEventListener.class, AnnouncementsFragment.class);
        MainActivity home = announcementsTab();
        String key = read("announcements").getChildren().iterator().next().getKey();
        ((RecyclerView) home.findViewById(R.id.announcementRecyclerView)).getChildAt(0).findViewById(R.id.supportImageView).performClick();
        // another user's support reaches the database first
        FirebaseDatabase.getInstance().getReference("announcements/" + key + "/supportIds").setValue(Collections.singletonList("other"));
        // Closes the home screen straight after the click and the competing write, before the
        // support's database reply comes back.
        leave(home);
        // The reader's support is appended after the other user's entry instead of overwriting it,
        // so the list ends as "other" followed by the reader's uid.
        assertEquals(Arrays.asList("other", reader.getUid()), read("announcements/" + key).getValue(AnnouncementModel.class).getSupportIds());
        assertEquals(before, listenersOf(ChildEventListener.class, AnnouncementsFragment.class));
    }

    /** A device with a camera and an app that takes pictures. */
    static void cameraApp() {
        // the FileProvider keeps the storage folders of the test that used it first
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Declares a camera feature and registers a fake activity that answers
        // ACTION_IMAGE_CAPTURE, so the form finds an app to send the capture request to.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** Opens the create screen from the announcements tab, keeping its controller to recreate or pause it. */
    private static ActivityController<CreateAnnouncementActivity> openForm() {
        click(announcementsTab(), R.id.fab_sheet_item_announcement_create);
        // Builds the form from the intent the FAB sheet started, instead of using next(), so the
        // test keeps the controller it needs to recreate, pause and stop the form.
        return Robolectric.buildActivity(CreateAnnouncementActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
    }

    /** Taps the photo menu's camera entry: the capture request, or null when none started. */
    private static Intent takePhoto(CreateAnnouncementActivity screen) {
        click(screen, R.id.fab);
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Position 0 of the photo dialog's list is the camera entry. Its view is built from the
        // adapter because the dialog list is never laid out.
        menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
        ShadowActivity.IntentForResult capture = shadowOf(screen).getNextStartedActivityForResult();
        // A null result means the form asked for permissions instead of starting the camera.
        return capture == null ? null : capture.intent;
    }

    private static void waitForFinish(Activity screen) throws InterruptedException {
        // Polls at most 200 times at 50 ms intervals, about 10 seconds, idling after each sleep so
        // that callbacks posted by the background work run. It fails if the screen has not
        // finished by then.
        for (int i = 0; i < 200 && !screen.isFinishing(); i++) {
            Thread.sleep(50); // the photo is decoded off the main thread, in real time
            idle();
        }
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theCameraAsksToWriteItsFileAndCancellingItKeepsTheGalleryPhoto() throws Exception {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        click(announcementsTab(), R.id.fab_sheet_item_announcement_create);
        CreateAnnouncementActivity screen = next(CreateAnnouncementActivity.class);
        type(screen, R.id.titleEditText, "Fair");
        type(screen, R.id.messageEditText, "Details");
        cameraApp();
        // Only read permission is granted, so the camera entry must ask for WRITE_EXTERNAL_STORAGE
        // instead of starting the capture.
        shadowOf(app()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        takePhoto(screen);
        assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions)
                .contains("android.permission.WRITE_EXTERNAL_STORAGE"));

        // A gallery result for request code 201 sets a photo first. After write access is granted,
        // a camera request is started and cancelled, and the upload must still carry the gallery
        // photo.
        screen.onActivityResult(201, Activity.RESULT_OK, GroupJobs.galleryPhoto());
        shadowOf(app()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        shadowOf(screen).receiveResult(takePhoto(screen), Activity.RESULT_CANCELED, null);
        click(screen, R.id.fabButton);
        waitForFinish(screen);
        AnnouncementModel announcement = read("announcements").getChildren().iterator().next().getValue(AnnouncementModel.class);
        assertTrue(String.valueOf(announcement.getImage()), announcement.getImage().contains("announcements"));
    }

    @Test
    public void anUploadEndingWhileTheAppIsInTheBackgroundStillWritesTheAnnouncement() throws Exception {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        ActivityController<CreateAnnouncementActivity> form = openForm();
        CreateAnnouncementActivity screen = form.get();
        type(screen, R.id.titleEditText, "Fair");
        type(screen, R.id.messageEditText, "Details");
        screen.onActivityResult(201, Activity.RESULT_OK, GroupJobs.galleryPhoto());
        screen.findViewById(R.id.fabButton).performClick();
        // Photos that have been sent appear as files in this folder. The count taken before the
        // wait is the baseline for spotting the new upload.
        File uploads = new File(app().getFilesDir(), "firebase-storage/announcements");
        int sent = uploads.list() == null ? 0 : uploads.list().length;
        // Runs a single main-looper task every 10 ms, up to 1000 times, until one new file
        // appears. This way the test backgrounds the form while the upload chain is still under
        // way, instead of idling it to the end.
        for (int i = 0; i < 1000 && (uploads.list() == null ? 0 : uploads.list().length) == sent; i++) {
            Thread.sleep(10); // the photo is decoded off the main thread, then sent, in real time
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(sent + 1, uploads.list().length);
        form.pause().stop(); // the user switches to another app while the photo is sent
        idle();
        // The announcement must be written and the form must finish even though the upload ended
        // while the form was stopped.
        form.start().resume();
        idle();
        assertTrue(screen.isFinishing());
        assertEquals("Fair", read("announcements").getChildren().iterator().next().getValue(AnnouncementModel.class).getTitle());
    }
}
