package com.solvelia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.solvelia.activity.CreateAnnouncementActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.model.AnnouncementModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.solvelia.VoteJobsTest.read;
import static com.solvelia.VoteJobsTest.texts;
import static com.solvelia.VoteJobsTest.pause;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 50-51: read announcements, open their link, support one; create one with a photo and a link. */
public class AnnouncementJobsTest extends JobTest {

    static MainActivity announcementsTab() {
        MainActivity home = start(MainActivity.class);
        ((ViewPager) home.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        return home;
    }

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

    /** A super admin writes an announcement on its screen, from the home FAB sheet. */
    static CreateAnnouncementActivity create(String title, String link) {
        click(announcementsTab(), R.id.fab_sheet_item_announcement_create);
        CreateAnnouncementActivity screen = next(CreateAnnouncementActivity.class);
        type(screen, R.id.titleEditText, title);
        type(screen, R.id.messageEditText, "Details");
        if (link != null) {
            click(screen, R.id.addLinkTextView);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            EditText input = find(dialog.getWindow().getDecorView(), EditText.class);
            input.setText("not a link");
            assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
            assertEquals(app().getString(R.string.invalid_url), input.getError().toString());
            input.setText(link);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        return screen;
    }

    @Test
    public void createAnAnnouncementWithAPhotoAndALink() throws IOException {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        CreateAnnouncementActivity screen = create("", "https://example.org/news");
        click(screen, R.id.fabButton);
        assertEquals(app().getString(R.string.check_data), ShadowToast.getTextOfLatestToast());
        type(screen, R.id.titleEditText, "Fair");

        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "Gallery";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_PICK).setType("image/*"), gallery);
        click(screen, R.id.fab);
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, 1);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File photo = new File(app().getFilesDir(), "fair.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        click(screen, R.id.fabButton);
        for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
            android.os.SystemClock.sleep(50); // the photo is decoded off the main thread
            idle();
        }
        assertTrue(screen.isFinishing());
        AnnouncementModel announcement = read("announcements").getChildren().iterator().next().getValue(AnnouncementModel.class);
        assertEquals("Fair", announcement.getTitle());
        assertEquals("https://example.org/news", announcement.getLink());
        assertTrue(announcement.getImage(), announcement.getImage().contains("announcements"));
    }

    @Test
    public void readAnnouncementsOpenTheLinkAndSupportOne() {
        member("admin@x.com", UserModel.UserType.SUPER_ADMIN);
        click(create("Fair", "https://example.org/news"), R.id.fabButton);
        pause(10);
        click(create("Closed", null), R.id.fabButton);
        UserModel reader = member("reader@x.com", UserModel.UserType.USER);
        RecyclerView list = announcementsTab().findViewById(R.id.announcementRecyclerView);
        assertEquals(2, list.getChildCount());
        View fair = null;
        for (int i = 0; i < 2; i++) {
            String row = texts(list.getChildAt(i));
            assertTrue(row, row.contains("admin|") && row.contains("Details|"));
            if (row.contains("Fair|")) fair = list.getChildAt(i);
        }
        fair.findViewById(R.id.linkTextView).performClick();
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://example.org/news", link.getDataString());

        fair.findViewById(R.id.supportImageView).performClick();
        idle();
        fair.findViewById(R.id.supportImageView).performClick();
        idle();
        String key = null;
        for (DataSnapshot child : read("announcements").getChildren()) {
            if ("Fair".equals(child.getValue(AnnouncementModel.class).getTitle())) key = child.getKey();
        }
        assertEquals(java.util.Collections.singletonList(reader.getUid()), read("announcements/" + key).getValue(AnnouncementModel.class).getSupportIds());
    }
}
