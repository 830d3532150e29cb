package com.solvelia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solvelia.activity.CreateGroupActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.SelectGroupUsersActivity;
import com.solvelia.activity.SurveyCreateActivity;
import com.solvelia.adapter.GroupsAdapter;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the group job tests: groups made through the create screen, lists, dialogs and the database. */
public abstract class GroupJobs extends JobTest {

    private static final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void forgetOpenedScreens() {
        opened.clear();
    }

    /** Closes the screens the last user left open, as signing out does. */
    static void closeAll() {
        for (ActivityController<?> c : opened) c.pause().stop().destroy();
        opened.clear();
        idle();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    static MainActivity home() {
        return open(MainActivity.class, new Intent(app(), MainActivity.class));
    }

    protected static UserModel member(String email, UserModel.UserType type) {
        closeAll();
        return JobTest.member(email, type);
    }

    static DatabaseReference ref(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    static Object value(String path) {
        return read(path).getValue();
    }

    static GroupModel group(String id) {
        return read("groups/" + id).getValue(GroupModel.class);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(30);
        }
        assertTrue(done.getAsBoolean());
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void yes() {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the open password dialog, presses join and answers the field's error. */
    static CharSequence password(String text) {
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.passwordInputView)).setText(text);
        yes();
        return ((TextInputLayout) d.findViewById(R.id.passwordInputLayout)).getError();
    }

    static android.view.MenuItem item(Activity activity, int id) {
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    static void menu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The home screen's group list, laid out so its rows can be clicked. */
    static RecyclerView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) {
                RecyclerView rv = f.getView().findViewById(R.id.recyclerView);
                return layout(rv);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static RecyclerView layout(RecyclerView rv) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    static List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (GroupModel g : ((GroupsAdapter) rv.getAdapter()).getItems()) names.add(g.getName());
        return names;
    }

    static View row(RecyclerView rv, String name) {
        List<String> names = names(layout(rv));
        return rv.findViewHolderForAdapterPosition(names.indexOf(name)).itemView;
    }

    /** Signs in again as an account made earlier. */
    static UserModel signIn(String email) {
        closeAll();
        app().clearUser();
        com.solvelia.activity.AuthActivity auth = start(com.solvelia.activity.AuthActivity.class);
        type(auth, R.id.emailEditText, email);
        type(auth, R.id.passwordEditText, "secret1");
        click(auth, R.id.signInButton);
        shadowOf(app()).clearNextStartedActivities();
        return app().getCurrentUser();
    }

    /** Opens the create screen from the home FAB sheet, as the super admin does. */
    static CreateGroupActivity createScreen() {
        click(home(), R.id.fab_sheet_item_group);
        return next(CreateGroupActivity.class);
    }

    /** Creates a group through the create screen; mode is a radio button id, extra its password or code count. */
    static GroupModel create(String name, int mode, String extra) {
        CreateGroupActivity c = createScreen();
        fill(c, name, mode, extra);
        menu(c, R.id.menu_action_create);
        yes();
        return byName(name);
    }

    static void fill(CreateGroupActivity c, String name, int mode, String extra) {
        type(c, R.id.nameEditText, name);
        c.findViewById(mode).performClick();
        if (mode == R.id.passwordRadioButton) type(c, R.id.passwordInputView, extra);
        if (mode == R.id.randomRadioButton) type(c, R.id.randomCountEditText, extra);
    }

    static List<String> codes(GroupModel group) {
        List<String> codes = new ArrayList<>();
        for (DataSnapshot s : read("group_passwords/" + group.getId()).getChildren()) codes.add(s.getKey());
        return codes;
    }

    static CharSequence text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText();
    }

    static GroupModel byName(String name) {
        for (String node : new String[]{"groups", "groups_archive"}) {
            for (DataSnapshot s : read(node).getChildren()) {
                GroupModel g = s.getValue(GroupModel.class);
                if (name.equals(g.getName())) return g;
            }
        }
        return null;
    }

    /** The group page as a list row click opens it. */
    static GroupPreviewActivity preview(GroupModel group) {
        Intent i = new Intent(app(), GroupPreviewActivity.class);
        i.putExtra("group_id", group.getId());
        i.putExtra("group_name", group.getName());
        i.putExtra("owner_id", group.getOwnerId());
        i.putExtra("group_is_archived", group.isArchived());
        return open(GroupPreviewActivity.class, i);
    }

    /** Answers the activity's last request for a result (scanner, gallery, user picker). */
    static void answer(Activity activity, Intent result) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (shadowOf(app()).peekNextStartedActivity() == request.intent) shadowOf(app()).getNextStartedActivity();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
    }

    static void scan(Activity activity, String contents) {
        answer(activity, new Intent().putExtra("SCAN_RESULT", contents));
    }

    /** The gallery's answer to the photo pop-up's "choose" item (request code 201 in both group screens). */
    static Intent galleryPhoto() throws Exception {
        File file = new File(app().getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Writes a survey into the group through the page's create-survey button. */
    static String survey(GroupPreviewActivity page, String title) {
        click(page, R.id.createSurveyButton);
        SurveyCreateActivity s = next(SurveyCreateActivity.class);
        type(s, R.id.contentEditText, title);
        ViewGroup options = s.findViewById(R.id.layoutContentContainer);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i).findViewById(R.id.optionEditText);
            if (option != null) ((EditText) option).setText("Option " + i);
        }
        menu(s, R.id.menu_action_create);
        yes();
        return read("group_surveys/" + page.getGroup().getId()).getChildren().iterator().next().getKey();
    }

    /** Picks users by name in the user picker that activity opened, and hands the choice back. */
    static void pickUsers(Activity activity, String... names) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SelectGroupUsersActivity picker = start(SelectGroupUsersActivity.class, request.intent);
        for (String name : names) {
            pick(picker, name);
        }
        click(picker, R.id.confirmButton);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        idle();
    }

    /** Types a name at the end of the picker's field, as the keyboard does, and picks the first user it lists. */
    static void pick(SelectGroupUsersActivity picker, String name) {
        ((EditText) picker.findViewById(R.id.chipsEditText)).append(name);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(700));
        idle();
        RecyclerView.ViewHolder row = layout((RecyclerView) picker.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(0);
        assertNotNull(name + " is not offered", row);
        row.itemView.performClick();
        idle();
    }

    /**
     * Opens the home screen and resumes it once more, taps the named row of a list tab and leaves
     * the screen before the join is written. The list holds one listener while shown, none after.
     */
    static void joinAndLeaveBeforeItIsDone(Class<? extends Fragment> tab, String name) {
        int before = listenersOf(ChildEventListener.class, tab);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        home.pause().resume();
        idle();
        assertEquals(before + 1, listenersOf(ChildEventListener.class, tab));
        row(list(home.get(), tab), name).performClick();
        home.pause().stop().destroy();
        idle();
        assertEquals(before, listenersOf(ChildEventListener.class, tab));
    }
}
