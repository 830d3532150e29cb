/*
 * Robolectric tests that walk the app's start and home flows through real screens: launcher
 * routing to the intro and sign-in, the sign-up steps, log out, the minimum-version check,
 * role-dependent home tabs and action sheet, drawer items, a featured-survey dialog and kiosk
 * mode. The helpers at the top wrap spinner selection, list-row clicks, dialog buttons and drawer
 * items, and each one idles the main looper afterwards so the handlers it triggers have run before
 * the next assertion. Tests move from screen to screen by taking the next started activity, so
 * each step relies on the previous one having queued the screen it names.
 */
package com.solvelia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.solvelia.activity.AppIntroActivity;
import com.solvelia.activity.AuthActivity;
import com.solvelia.activity.GovernorateActivity;
import com.solvelia.activity.GroupPreviewActivity;
import com.solvelia.activity.GroupSearchActivity;
import com.solvelia.activity.LauncherActivity;
import com.solvelia.activity.LocationsActivity;
import com.solvelia.activity.MainActivity;
import com.solvelia.activity.ProfileActivity;
import com.solvelia.activity.SettingsActivity;
import com.solvelia.activity.UserPersonalInfoStep1;
import com.solvelia.activity.UserPersonalInfoStep2;
import com.solvelia.activity.UserPersonalInfoStep3;
import com.solvelia.activity.VoteActivity;
import com.solvelia.helper.RxBus;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and sign-up routing, log out, forced upgrade, the home screen and kiosk mode. */
public class StartJobsTest extends JobTest {

    static void launch() {
        // Builds and sets up the launcher, then advances the main looper's virtual clock in 100 ms
        // steps, up to 50 times, until the launcher finishes; delayed posts run without real
        // sleeping, and there is no assertion if it never finishes.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 0; i < 50 && !launcher.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    static void select(android.app.Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /**
     * Clicks the row's item view; `findViewHolderForAdapterPosition` returns null when that
     * position is not laid out, so only rows already shown on screen can be clicked.
     */
    static void clickRow(android.app.Activity activity, int position) {
        ((RecyclerView) activity.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    static void nav(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    static int fabSheetItem(MainActivity main, int id) {
        // Returns a `View` visibility constant such as `VISIBLE` or `GONE`, not a boolean.
        return main.findViewById(id).getVisibility();
    }

    static boolean kioskItemShown(MainActivity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_enable_isoloir).isVisible();
    }

    @Test
    public void launchShowsIntroThenSignInWhereAWrongPasswordStays() {
        // Signs up, then clears both the Firebase session and the app's stored user so the
        // launcher treats the next start as signed out.
        signUp("amal@evey.tn");
        FirebaseAuth.getInstance().signOut();
        app().clearUser();
        launch();
        click(next(AppIntroActivity.class), R.id.startButton);
        AuthActivity auth = next(AuthActivity.class);
        type(auth, R.id.emailEditText, "amal@evey.tn");
        type(auth, R.id.passwordEditText, "wrong12");
        click(auth, R.id.signInButton);
        // A wrong password must show the wrong-credentials error on the password field and start
        // no screen.
        assertEquals(auth.getString(R.string.wrong_credentials),
                ((TextInputLayout) auth.findViewById(R.id.passwordInputLayout)).getError());
        assertNull(shadowOf(app()).getNextStartedActivity());
        type(auth, R.id.passwordEditText, "secret1");
        click(auth, R.id.signInButton);
        // A correct sign-in for a member whose sign-up is unfinished leads to the governorate step
        // rather than home.
        next(GovernorateActivity.class);
        // A second launch goes through sign-in and back to the governorate step.
        launch();
        next(AuthActivity.class);
        next(GovernorateActivity.class);
        // An intro opened with the deeplink flag and a group id queues the sign-in screen and then
        // the group page for "g1".
        Intent link = new Intent(app(), AppIntroActivity.class).putExtra("key_deeplink", true).putExtra("group_id", "g1");
        click(start(AppIntroActivity.class, link), R.id.startButton);
        next(AuthActivity.class);
        Intent group = shadowOf(app()).getNextStartedActivity();
        assertEquals(GroupPreviewActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("g1", group.getStringExtra("group_id"));
    }

    @Test
    public void signUpStepsSaveAddressAndProfileThenOpenHome() {
        UserModel user = signUp("amal@evey.tn");
        GovernorateActivity other = start(GovernorateActivity.class);
        // Governorate position 0 shows the unavailable text and starts nothing; position 1
        // continues to the locations step.
        select(other, R.id.governorateSpinner, 0);
        click(other, R.id.validateFab);
        assertEquals(View.VISIBLE, other.findViewById(R.id.unavailableText).getVisibility());
        assertNull(shadowOf(app()).getNextStartedActivity());
        GovernorateActivity beja = start(GovernorateActivity.class);
        select(beja, R.id.governorateSpinner, 1);
        click(beja, R.id.validateFab);
        LocationsActivity locations = next(LocationsActivity.class);
        // Validating with nothing selected must start no screen.
        click(locations, R.id.validateFab);
        assertNull(shadowOf(app()).getNextStartedActivity());
        select(locations, R.id.municipalityHomeSpinner, 1);
        select(locations, R.id.districtHomeSpinner, 2);
        select(locations, R.id.municipalityOfficeSpinner, 2);
        select(locations, R.id.districtOfficeSpinner, 1);
        // Setting the office municipality back to position 0 drops the office address, which the
        // empty `officeDistrict` check below confirms.
        select(locations, R.id.municipalityOfficeSpinner, 0); // no office address after all
        click(locations, R.id.validateFab);
        UserPersonalInfoStep1 step1 = next(UserPersonalInfoStep1.class);
        assertNull(shadowOf(app()).getNextStartedActivity());
        String path = app().getString(R.string.API_USERS) + "/" + user.getUid();
        assertEquals("Béja Sud", read(path + "/homeDistrict").getValue());
        // The topics list must contain both of these entries after the location step; other
        // entries may also be present.
        assertTrue(((java.util.List<?>) read(path + "/topics").getValue()).containsAll(Arrays.asList("m_1", "c_1_2")));
        assertEquals("", read(path + "/officeDistrict").getValue());

        click(step1, R.id.validateFab);
        // Validating step 1 with no gender chosen only shows a toast.
        assertEquals(app().getString(R.string.step_gender_required), ShadowToast.getTextOfLatestToast());
        ((RadioButton) step1.findViewById(R.id.radioGenderFemale)).setChecked(true);
        click(step1, R.id.validateFab);
        UserPersonalInfoStep2 step2 = next(UserPersonalInfoStep2.class);
        // Selecting rows 0 and 1 gives the two interests checked at the end; the single row picked
        // on step 3 provides the job.
        clickRow(step2, 0);
        clickRow(step2, 1);
        click(step2, R.id.validateFab);
        UserPersonalInfoStep3 step3 = next(UserPersonalInfoStep3.class);
        clickRow(step3, 1);
        click(step3, R.id.validateFab);
        next(MainActivity.class);
        assertEquals(app().getString(R.string.woman), read(path + "/gender").getValue());
        // No birth date is entered in this test, yet this stored value is expected.
        assertEquals("1990-01-01", read(path + "/dateOfBirth").getValue());
        assertEquals(2, ((java.util.List<?>) read(path + "/interests").getValue()).size());
        assertNotNull(read(path + "/job").getValue());
    }

    @Test
    public void logOutAfterConfirmationReturnsToSignIn() {
        member("amal@evey.tn", UserModel.UserType.USER);
        MainActivity main = start(MainActivity.class);
        nav(main, R.id.nav_logout);
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // Both the app's user and the Firebase user must be null once the log-out dialog is
        // confirmed.
        assertNull(app().getCurrentUser());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        next(AuthActivity.class);
    }

    @Test
    public void aMinimumAboveTheAppsVersionInTheDatabaseBlocksWithTheUpgradeDialog() {
        DatabaseReference minimum = FirebaseDatabase.getInstance().getReference(app().getString(R.string.API_MIN_SUPPORTED_VERSION));
        // Minimum 1 lets the intro show with no end-of-life dialog, while minimum 2 blocks, so the
        // app's version is expected to be at least 1 and below 2.
        minimum.setValue(1);
        launch();
        assertNull(next(AppIntroActivity.class).getSupportFragmentManager().findFragmentByTag("end_of_life"));

        minimum.setValue(2);
        launch();
        AppIntroActivity intro = next(AppIntroActivity.class);
        DialogFragment dialog = (DialogFragment) intro.getSupportFragmentManager().findFragmentByTag("end_of_life");
        // The blocking dialog cannot be cancelled; its upgrade text opens a VIEW intent on the
        // market URL resource.
        assertFalse(dialog.isCancelable());
        dialog.getDialog().findViewById(R.id.upgradeTextView).performClick();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app().getString(R.string.url_app_market), store.getDataString());
    }

    @Test
    public void homeTabsAndFabSheetFollowTheRole() {
        member("amal@evey.tn", UserModel.UserType.USER);
        MainActivity main = start(MainActivity.class);
        ViewPager pager = main.findViewById(R.id.viewpager);
        // A plain user gets two home pages, no create-group item but the QR-code item, and no
        // floating button on page 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.GONE, fabSheetItem(main, R.id.fab_sheet_item_group));
        assertEquals(View.VISIBLE, fabSheetItem(main, R.id.fab_sheet_item_group_qr_code));
        click(main, R.id.fab_sheet_item_group_search);
        next(GroupSearchActivity.class);
        pager.setCurrentItem(1);
        idle();
        assertFalse(main.findViewById(R.id.fab).isShown());

        member("sami@evey.tn", UserModel.UserType.SUPER_ADMIN);
        main = start(MainActivity.class);
        pager = main.findViewById(R.id.viewpager);
        // A super admin gets a third page and the create-group item, and page 1 offers the
        // announcement-create item.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, fabSheetItem(main, R.id.fab_sheet_item_group));
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.VISIBLE, fabSheetItem(main, R.id.fab_sheet_item_announcement_create));
    }

    /** How many subscribers the app's event bus holds. */
    private static int busSubscribers() {
        // Reads private fields by reflection (`bus`, then `actual`, then `state`) and counts the
        // subscriber array, so renaming those fields breaks this helper.
        Object subject = ReflectionHelpers.getField(ReflectionHelpers.getField(RxBus.getInstance(), "bus"), "actual");
        return ((Object[]) ReflectionHelpers.<AtomicReference<?>>getField(subject, "state").get()).length;
    }

    @Test
    public void drawerHeaderShowsTheUserAndOpensTheProfile() {
        UserModel user = member("amal@evey.tn", UserModel.UserType.USER);
        // The count is taken before the home screen starts, so the final check shows that leaving
        // home removes every subscription it added.
        int subscribers = busSubscribers();
        MainActivity main = start(MainActivity.class);
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("amal@evey.tn", ((TextView) header.findViewById(R.id.emailTextView)).getText().toString());
        assertEquals("amal", ((TextView) header.findViewById(R.id.userNameTextView)).getText().toString());
        // Both the header tap and the drawer's profile item must open the profile screen.
        header.performClick();
        next(ProfileActivity.class);
        nav(main, R.id.nav_profile);
        next(ProfileActivity.class);
        leave(main);
        assertEquals(subscribers, busSubscribers());
    }

    @Test
    public void drawerOpensSupportChatShareAndSettingsWhoseFirstTabIsRestored() {
        member("amal@evey.tn", UserModel.UserType.USER);
        MainActivity main = start(MainActivity.class);
        // The chat item starts the support chat's conversation activity.
        nav(main, R.id.nav_chat);
        assertEquals(io.smooch.ui.ConversationActivity.class.getName(),
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        nav(main, R.id.nav_share);
        Intent share = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // Sharing wraps a text intent in a chooser, and that text must contain the web URL
        // resource.
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(app().getString(R.string.url_app_web)));
        nav(main, R.id.nav_settings);
        SettingsActivity settings = next(SettingsActivity.class);
        // The spinner position is the enum's ordinal, and a new home screen is expected to open on
        // page 1 after settings finishes.
        select(settings, R.id.firstTabSpinner, com.solvelia.helper.Enums.HomeTabs.ANNOUNCEMENTS.ordinal());
        settings.finish();
        idle();
        ViewPager pager = start(MainActivity.class).findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void featuredSurveyPopsUpOnHomeAndOpensTheVote() {
        member("amal@evey.tn", UserModel.UserType.USER);
        SurveyModel survey = new SurveyModel();
        survey.setId("s1");
        survey.setGroupId("g1");
        survey.setTitle("Nouvelle piscine ?");
        survey.setState(SurveyModel.SurveyState.OPEN.toString());
        // Writes an open survey with id "s1" before the featured id is entered.
        com.solvelia.helper.FirebaseHelper.setSurvey(survey);
        idle();
        org.robolectric.android.controller.ActivityController<SettingsActivity> settings =
                Robolectric.buildActivity(SettingsActivity.class).setup();
        type(settings.get(), R.id.featuredSurveyIdEditText, "s1");
        // The settings screen is only paused here, and the home screen started next is expected to
        // show the featured dialog for the typed id.
        settings.pause();
        MainActivity main = start(MainActivity.class);
        DialogFragment featured = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FeaturedSurveyDialogFragment");
        assertNotNull(featured);
        View view = featured.getView();
        assertEquals("Nouvelle piscine ?", ((TextView) view.findViewById(R.id.voteText)).getText().toString());
        // Tapping vote in the dialog starts the vote screen with the survey model whose id is
        // "s1".
        view.findViewById(R.id.voteTextView).performClick();
        Intent vote = shadowOf(app()).getNextStartedActivity();
        assertEquals(VoteActivity.class.getName(), vote.getComponent().getClassName());
        assertEquals("s1", ((SurveyModel) vote.getSerializableExtra("key_survey")).getId());
    }

    @Test
    public void adminTurnsKioskModeOnAndSevenTapsTurnItOff() {
        member("sami@evey.tn", UserModel.UserType.USER);
        // A plain user never sees the kiosk menu item, while an admin does.
        assertFalse(kioskItemShown(start(MainActivity.class)));
        member("amal@evey.tn", UserModel.UserType.ADMIN);
        MainActivity main = start(MainActivity.class);
        assertTrue(kioskItemShown(main));
        shadowOf(main).clickMenuItem(R.id.menu_enable_isoloir);
        // Confirming turns kiosk mode on and restarts home with the floating button hidden and the
        // drawer locked closed.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app().isKioskModeEnabled());
        MainActivity kiosk = next(MainActivity.class);
        assertFalse(kiosk.findViewById(R.id.fab).isShown());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) kiosk.findViewById(R.id.drawer_layout)).getDrawerLockMode(android.view.Gravity.START));
        TabLayout tabs = kiosk.findViewById(R.id.tabs);
        // Selecting the first tab seven times in a row turns kiosk mode off and restarts the home
        // screen.
        for (int i = 0; i < 7; i++) {
            tabs.getTabAt(0).select();
        }
        assertFalse(app().isKioskModeEnabled());
        next(MainActivity.class);
    }
}
