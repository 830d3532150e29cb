/*
 * Runs the home screen: a tabbed pager, a navigation drawer and a floating action button that
 * opens a sheet of create, search and scan actions. In kiosk mode the drawer, the up arrow and the
 * button are hidden. onCreate reads the kiosk flag first, then builds the action bar, button, tabs
 * and drawer in that order, because the tab setup already calls updateFab, which needs both the
 * sheet and the pager adapter. After setup, one database read chain may pop up a featured survey
 * the user has not voted on, and a notification extra can move to the groups tab. A scanned QR
 * code returns through onActivityResult and starts a group join, which notifies the group owner
 * and opens the group preview.
 */
package com.solvelia.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.MainPagerAdapter;
import com.solvelia.fragment.FeaturedSurveyDialogFragment;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Enums;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.SharedPreferencesUtil;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.solvelia.view.CircularImageView;
import com.solvelia.view.Fab;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gordonwong.materialsheetfab.MaterialSheetFab;
import com.gordonwong.materialsheetfab.MaterialSheetFabEventListener;

import rx.Subscription;
import rx.functions.Action1;

import timber.log.Timber;

/**
 * Sheet item clicks arrive in onClick and drawer items in onNavigationItemSelected; the Google API
 * client callbacks at the end only log, or show a toast on failure.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener,
    NavigationView.OnNavigationItemSelectedListener, GoogleApiClient.ConnectionCallbacks,
    GoogleApiClient.OnConnectionFailedListener {
    /**
     * onCreate reads this extra, and only the value "group_revoke_notification" changes the
     * starting tab, to the groups tab.
     */
    public static final String EXTRA_NOTIFICATION_TYPE = "type";
    private DrawerLayout mDrawer;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Created in setupFab. Back presses close its sheet before leaving the activity, and every
     * sheet item click hides the sheet.
     */
    private MaterialSheetFab materialSheetFab;
    private MainPagerAdapter pagerAdapter;
    private ViewPager viewpager;
    /**
     * Read once in onCreate. Changing kiosk mode writes the application's flag and relaunches this
     * activity, so this field is never changed in place.
     */
    private boolean mKioskModeEnabled;
    /**
     * Saved when the sheet opens and restored when it closes. Below Lollipop it holds 0 and
     * setStatusBarColor does nothing, so the saved value has no effect there.
     */
    private int statusBarColor;
    /**
     * Created in setupDrawer during onCreate and ended in onDestroy, so it is set for the whole
     * life of the activity.
     */
    private Subscription userSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        if (getResources().getBoolean(R.bool.is_tablet)) {
            // Lock tablet orientation in portrait mode
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Must be read before the setup calls below, since the action bar, button, tab and drawer
        // setup all branch on it.
        mKioskModeEnabled = EveyApp.getInstance().isKioskModeEnabled();

        // Order matters: setupTabs calls updatePage, which uses the materialSheetFab built by
        // setupFab and the pagerAdapter built in setupTabs itself.
        setupActionBar();
        setupFab();
        setupTabs();
        setupDrawer();

        // The saved featured survey id may be empty or missing. In that case, or with no signed-in
        // user, the check only logs a warning.
        checkIfFeaturedSurveyCanBeShown(SharedPreferencesUtil.getFeaturedSurveyId());

        if (getIntent().getExtras() != null) {
            // pagerAdapter is set by setupTabs above. getTabPosition turns the groups tab value
            // into its pager index.
            if (pagerAdapter != null) {
                String notificationType = getIntent().getExtras().getString(EXTRA_NOTIFICATION_TYPE, null);
                if (notificationType != null) {
                    if (notificationType.equals("group_revoke_notification")) {
                        viewpager.setCurrentItem(pagerAdapter.getTabPosition(Enums.HomeTabs.GROUPS));
                    }
                }
            }
        }
    }

    /**
     * Called from a database callback that can arrive after the activity has saved its state.
     * commitAllowingStateLoss lets the dialog be added then, and any IllegalStateException that
     * still occurs is only logged so the callback does not crash.
     */
    private void showFeaturedSurveyDialogFragment(SurveyModel surveyModel) {
        FeaturedSurveyDialogFragment featuredSurveyDialogFragment =
            FeaturedSurveyDialogFragment.newInstance(surveyModel);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(featuredSurveyDialogFragment,
            FeaturedSurveyDialogFragment.class.getSimpleName());
        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            Timber.e(e);
        }
    }

    /**
     * Runs two single reads in a row. First it reads the vote stored under votes, then the survey
     * id, then the user's generated vote id. Only if that vote is missing does it read the whole
     * group surveys node and search it for the survey, which is then shown as a dialog. Example:
     * survey "s1" with a stored vote whose userId equals the current uid shows nothing. Both read
     * errors are dropped.
     */
    private void checkIfFeaturedSurveyCanBeShown(final String surveyId) {
        final UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        if (!TextUtils.isEmpty(surveyId) && currentUser != null) {
            FirebaseDatabase.getInstance().getReference()
                .child(getString(R.string.API_VOTES))
                .child(surveyId)
                .child(currentUser.generateUserVoteId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override public void onDataChange(DataSnapshot dataSnapshot) {
                        VoteModel voteModel = dataSnapshot.getValue(VoteModel.class);
                        // A vote found under this user's vote id but holding another userId counts
                        // as no vote, so the survey is still offered.
                        if (voteModel == null || !TextUtils.equals(voteModel.getUserId(), currentUser.getUid())) {
                            // No vote exist, survey can be shown
                            FirebaseDatabase.getInstance().getReference()
                                .child(MainActivity.this.getString(R.string.API_GROUP_SURVEYS))
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override public void onDataChange(DataSnapshot dataSnapshot) {
                                        // The whole group surveys node is downloaded in one read,
                                        // and the lookup by id is left to
                                        // FirebaseHelper.findGroupSurvey; a null result is only
                                        // logged.
                                        SurveyModel survey = FirebaseHelper.findGroupSurvey(dataSnapshot, surveyId);
                                        if (survey != null) {
                                            showFeaturedSurveyDialogFragment(survey);
                                        } else {
                                            Timber.e("checkIfFeaturedSurveyCanBeShown: No Survey with this id was found for FeaturedSurvey: %s", surveyId);
                                        }
                                    }

                                    @Override public void onCancelled(DatabaseError databaseError) {
                                    }
                                });
                        }
                    }

                    @Override public void onCancelled(DatabaseError databaseError) {
                    }
                });
        } else {
            Timber.w("checkIfFeaturedSurveyCanBeShown - TextUtils.isEmpty(surveyId) || currentUser == null");
        }
    }

    @Override protected void onDestroy() {
        // userSubscription is always set by setupDrawer in onCreate, so it is non-null here.
        userSubscription.unsubscribe();
        super.onDestroy();
    }

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onBackPressed() {
        // An open sheet takes the back press, so the first press closes it and a second press
        // leaves the activity.
        if (materialSheetFab.isSheetVisible()) {
            materialSheetFab.hideSheet();
        } else {
            super.onBackPressed();
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // In kiosk mode no home arrow is shown, so the android.R.id.home branch in
                // onOptionsItemSelected cannot open the drawer.
                actionBar.setDisplayHomeAsUpEnabled(!mKioskModeEnabled);
            }
        }
    }

    private void setupDrawer() {
        mDrawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (mKioskModeEnabled) {
            // Locking the drawer closed also blocks the edge swipe, since kiosk mode hides the
            // arrow as well.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            // The keyboard is hidden as the drawer opens, so a field being edited on a tab does
            // not keep it over the drawer.
            @Override public void onDrawerOpened(View drawerView) {
                Utils.hideKeyboard(MainActivity.this);
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawer.addDrawerListener(mDrawerToggle);
        // Synced here and again in onPostCreate, so the arrow or hamburger icon matches the drawer
        // state after a restore.
        mDrawerToggle.syncState();

        final NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The first drawer entry is marked checked at start. onNavigationItemSelected returns
        // false, so taps do not move this mark.
        navigationView.getMenu().getItem(0).setChecked(true);
        final View headerView = navigationView.getHeaderView(0);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The drawer is open when its header is tapped, so toggleDrawer closes it before
                // the profile screen opens.
                toggleDrawer();
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
            }
        });
        // Draws the header from the user the application holds now; a null user leaves the header
        // as laid out until a UserModel arrives on the bus.
        setupDrawerHeader(headerView, EveyApp.getInstance().getCurrentUser());
        // Any UserModel sent on the bus redraws the header, and other event types are ignored.
        // The subscription ends in onDestroy; the guard drops any event that still arrives once
        // this activity is destroyed, so the old header views are not touched.
        userSubscription = RxBus.getInstance().toObserverable().subscribe(new Action1<Object>() {
            @Override public void call(Object object) {
                if (isDestroyed()) {
                    return;
                }
                if (object instanceof UserModel) {
                    setupDrawerHeader(headerView, (UserModel) object);
                }
            }
        });
    }

    private void setupDrawerHeader(final View header, UserModel currentUser) {
        if (currentUser == null) {
            return;
        }
        final TextView emailTextView = (TextView) header.findViewById(R.id.emailTextView);
        TextView userNameTextView = (TextView) header.findViewById(R.id.userNameTextView);
        if (currentUser.getEmail() != null && !currentUser.getEmail().isEmpty()) {
            emailTextView.setText(currentUser.getEmail());
            emailTextView.setVisibility(View.VISIBLE);
        } else {
            emailTextView.setVisibility(View.GONE);
        }
        if (currentUser.getDisplayName() != null && !currentUser.getDisplayName().isEmpty()) {
            userNameTextView.setText(currentUser.getDisplayName());
            userNameTextView.setVisibility(View.VISIBLE);
        } else {
            // This reads the email view's visibility set just above, so the email block must run
            // before the name block.
            if (emailTextView.getVisibility() == View.GONE) {
                userNameTextView.setText(getString(R.string.evey_user));
                userNameTextView.setVisibility(View.VISIBLE);
            } else {
                userNameTextView.setVisibility(View.GONE);
            }
        }
        // The avatar is loaded only for a non-null URL. The original download is cached on disk,
        // and the default avatar is shown if the load fails.
        if (currentUser.getAvatarUrl() != null) {
            Glide.with(this)
                .load(currentUser.getAvatarUrl())
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .crossFade()
                .fitCenter()
                .error(R.drawable.default_avatar)
                .into(((CircularImageView) header.findViewById(R.id.avatarImageView)));
        }
    }

    protected void setupTabs() {
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new MainPagerAdapter(this, getSupportFragmentManager());
        viewpager.setAdapter(pagerAdapter);
        // With the limit equal to the page count, every tab's fragment stays alive when the user
        // swipes away from it.
        viewpager.setOffscreenPageLimit(MainPagerAdapter.NUM_ITEMS);
        // onPageSelected does not fire for the page shown at start, so the button and snackbar are
        // set for it here.
        updatePage(viewpager.getCurrentItem());
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewpager);
        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                updatePage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // A hidden way out of kiosk mode: reselecting the tab that is already selected counts up,
        // and the seventh reselect calls toggleKioskMode.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            private int clickCount = 0;

            @Override public void onTabSelected(TabLayout.Tab tab) {
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override public void onTabReselected(TabLayout.Tab tab) {
                // Outside kiosk mode the && stops before ++clickCount, so nothing is counted. In
                // kiosk mode the count is never reset by selecting another tab, so reselects
                // across tabs add up. Example: six reselects on one tab and one on another reach
                // 7.
                if (mKioskModeEnabled && ++clickCount >= 7) {
                    clickCount = 0;
                    toggleKioskMode();
                }
            }
        });

        // Moving to the saved first list waits until the pager has laid out. The listener removes
        // itself first, so this jump runs only once per activity.
        viewpager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                viewpager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                viewpager.setCurrentItem(pagerAdapter.getTabPosition(SharedPreferencesUtil.getFirstVisibleList()));
            }
        });
    }

    private void setupFab() {
        Fab fab = (Fab) findViewById(R.id.fab);
        // Kiosk mode hides the button here, and updateFab also hides it each time the page
        // changes.
        fab.setVisibility(mKioskModeEnabled ? View.GONE : View.VISIBLE);
        View sheetView = findViewById(R.id.fab_sheet);
        View overlay = findViewById(R.id.overlay);
        int sheetColor = ContextCompat.getColor(this, R.color.background_card);
        int fabColor = ContextCompat.getColor(this, R.color.theme_accent);

        // Initialize material sheet FAB
        materialSheetFab = new MaterialSheetFab<>(fab, sheetView, overlay, sheetColor, fabColor);
        materialSheetFab.setEventListener(new MaterialSheetFabEventListener() {
            @Override
            public void onShowSheet() {
                // Save current status bar color
                statusBarColor = getStatusBarColor();
                // Set darker status bar color to match the dim overlay
                setStatusBarColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimaryDarker));
            }

            @Override
            public void onHideSheet() {
                // Restore status bar color
                setStatusBarColor(statusBarColor);
            }
        });

        // Set material sheet item click listeners
        findViewById(R.id.fab_sheet_item_evey).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_group).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_group_search).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_group_qr_code).setOnClickListener(this);
        findViewById(R.id.fab_sheet_item_announcement_create).setOnClickListener(this);
    }

    /**
     * Runs at start and on each page change, so the button, sheet items and snackbar always match
     * the current tab.
     */
    private void updatePage(int position) {
        updateFab(position);
        updateSnackbar(position);
    }

    /**
     * Decides which sheet items each tab offers. Kiosk mode hides the sheet and button and returns
     * before the role checks. Example: on the groups tab a user who is not super admin sees search
     * and QR scan, while group creation stays hidden.
     */
    private void updateFab(int position) {
        if (mKioskModeEnabled) {
            materialSheetFab.hideSheetThenFab();
            return;
        }

        boolean isSuperAdmin = EveyApp.getInstance().isSuperAdminMode();
        boolean isAdminMode = EveyApp.getInstance().isAdminMode();
        // The button is shown first for every tab. The archived tab, and the announcements tab for
        // anyone but a super admin, then hide it again.
        materialSheetFab.showFab();
        Enums.HomeTabs tab = pagerAdapter.getTabValue(position);
        switch (tab) {
            case GROUPS:
                findViewById(R.id.fab_sheet_item_evey).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_group).setVisibility(
                    isSuperAdmin ? View.VISIBLE : View.GONE);
                findViewById(R.id.fab_sheet_item_group_search).setVisibility(View.VISIBLE);
                findViewById(R.id.fab_sheet_item_announcement_create).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_group_qr_code).setVisibility(View.VISIBLE);
                break;
            case ARCHIVED_GROUPS:
                materialSheetFab.hideSheetThenFab();
                break;
            case ANNOUNCEMENTS:
                if (isSuperAdmin) {
                    findViewById(R.id.fab_sheet_item_announcement_create).setVisibility(View.VISIBLE);
                    findViewById(R.id.fab_sheet_item_evey).setVisibility(View.GONE);
                    findViewById(R.id.fab_sheet_item_group).setVisibility(View.GONE);
                    findViewById(R.id.fab_sheet_item_group_search).setVisibility(View.GONE);
                    findViewById(R.id.fab_sheet_item_group_qr_code).setVisibility(View.GONE);
                } else {
                    materialSheetFab.hideSheetThenFab();
                }
                break;
            // Other tabs keep the button shown from above but hide each of its sheet items.
            default:
                findViewById(R.id.fab_sheet_item_evey).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_group).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_group_search).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_announcement_create).setVisibility(View.GONE);
                findViewById(R.id.fab_sheet_item_group_qr_code).setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The item that turns on kiosk mode appears only for an admin while kiosk mode is off.
        MenuItem enableKiosksModeMenuItem = menu.findItem(R.id.menu_enable_isoloir);
        enableKiosksModeMenuItem.setVisible(
            EveyApp.getInstance().isAdminMode() && !EveyApp.getInstance().isKioskModeEnabled());
        return true;
    }

    /**
     * On every tab, both branches leave the snackbar view hidden.
     */
    private void updateSnackbar(int position) {
        View snackbar = findViewById(R.id.snackbar);
        Enums.HomeTabs tab = pagerAdapter.getTabValue(position);
        switch (tab) {
            case GROUPS:
                snackbar.setVisibility(View.GONE);
                break;
            default:
                snackbar.setVisibility(View.GONE);
                break;
        }
    }

    private void toggleDrawer() {
        // Only the start-side drawer is checked and moved; a partly open drawer counts as visible
        // and is closed.
        if (mDrawer.isDrawerVisible(GravityCompat.START)) {
            mDrawer.closeDrawer(GravityCompat.START);
        } else {
            mDrawer.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onClick(View v) {
        // The QR code item starts the scanner, and its result comes back through onActivityResult.
        // Any id not listed here only hides the sheet below.
        switch (v.getId()) {
            case R.id.fab_sheet_item_group:
                startActivity(new Intent(this, CreateGroupActivity.class));
                break;
            case R.id.fab_sheet_item_evey:
                startActivity(new Intent(this, SurveyCreateActivity.class));
                break;
            case R.id.fab_sheet_item_group_search:
                startActivity(new Intent(this, GroupSearchActivity.class));
                break;
            case R.id.fab_sheet_item_group_qr_code:
                new IntentIntegrator(this).initiateScan();
                break;
            case R.id.fab_sheet_item_announcement_create:
                startActivity(new Intent(this, CreateAnnouncementActivity.class));
                break;
        }
        materialSheetFab.hideSheet();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow toggles the drawer, and that arrow is hidden in kiosk mode.
            case android.R.id.home:
                toggleDrawer();
                return true;
            case R.id.menu_enable_isoloir:
                // Kiosk mode starts only through the confirm action of this dialog; the cancel
                // action does nothing.
                DialogUtils.showAlertDialog(this,
                    "Passer en Mode Kiosk",
                    "Voulez-vous confirmer le passage au Mode Kiosk?",
                    "Confirmer",
                    "Annuler",
                    true,
                    new Runnable() {
                        @Override public void run() {
                            startKioskMode();
                        }
                    },
                    new Runnable() {
                        @Override public void run() {

                        }
                    });
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that are not scanner results, and those go
        // on to super.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // handle scan result
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else if (!scanResult.getContents().matches("[^./#$\\[\\]]+")) {
                // Empty text, or text a database key can't hold, is no group id.
                Toast.makeText(this, getString(R.string.group_join_msg_failure), Toast.LENGTH_SHORT).show();
            } else {
                // Example: "g12" passes the pattern and becomes the group id; "a/b" and "" are
                // refused with the failure toast.
                joinGroup(scanResult.getContents());
            }
        } else {
            // not a scan result
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * After the user confirms, a progress dialog covers a single read of groups, then the scanned
     * id. Each way out dismisses that dialog: a missing group, a group that uses generated
     * passwords, a read error, a model that will not parse, and the join's success or failure.
     * Only a successful join calls joinGroupSuccessAction.
     */
    private void joinGroup(final String groupId) {
        DialogUtils.requestJoinGroupDialog(MainActivity.this, R.string.group_join_dialog_message, true, new Runnable() {
            @Override public void run() {
                showProgressDialog();
                FirebaseDatabase.getInstance().getReference()
                    .child(MainActivity.this.getString(R.string.API_GROUPS))
                    .child(groupId).addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (dataSnapshot.exists()) {
                                try {
                                    // getValue throws DatabaseException when the stored data does
                                    // not fit GroupModel; the catch below reports this as a failed
                                    // join.
                                    final GroupModel group = dataSnapshot.getValue(GroupModel.class);
                                    if (group != null && group.hasGeneratedPasswords()) { // Dont allow user to join group
                                        Toast.makeText(MainActivity.this, "Vous ne pouvez pas rejoindre ce groupe.\nDemandez à l'administrateur de ce groupe de vous un code d'accès",
                                            Toast.LENGTH_LONG).show();
                                        dismissProgressDialog();
                                        return;
                                    }
                                    // join group
                                    Utils.currentUserJoinGroup(MainActivity.this, group, new
                                        Listeners.SuccessListener() {
                                            @Override
                                            public void onSuccess(Object... args) {
                                                Toast.makeText(MainActivity.this,
                                                    getString(R.string.group_join_msg_success),
                                                    Toast.LENGTH_SHORT).show();
                                                joinGroupSuccessAction(group);
                                                dismissProgressDialog();
                                            }

                                            @Override
                                            public void onFailure(Exception e) {
                                                Timber.e(e, "Failed Join Group");
                                                Toast.makeText(MainActivity.this,
                                                    getString(R.string.group_join_msg_failure),
                                                    Toast.LENGTH_SHORT).show();
                                                dismissProgressDialog();
                                            }
                                        });
                                } catch (DatabaseException ex) {
                                    Timber.e(ex, "Failed Join Group");
                                    Toast.makeText(MainActivity.this,
                                        getString(R.string.group_join_msg_failure),
                                        Toast.LENGTH_SHORT).show();
                                    dismissProgressDialog();
                                }
                            } else {
                                Toast.makeText(MainActivity.this,
                                    getString(R.string.group_join_msg_failure),
                                    Toast.LENGTH_SHORT).show();
                                dismissProgressDialog();
                            }
                        }

                        @Override
                        public void onCancelled(final DatabaseError databaseError) {
                            Timber.e(databaseError.toException(), "Failed Join Group");
                            Toast.makeText(MainActivity.this,
                                getString(R.string.group_join_msg_failure),
                                Toast.LENGTH_SHORT).show();
                            dismissProgressDialog();
                        }
                    });
            }
        }, null);
    }

    /**
     * The refresh key is sent as a plain string. The drawer header subscriber on the same bus
     * ignores it, because it reacts only to UserModel objects. The owner push is started before
     * the preview opens and does not delay it.
     */
    private void joinGroupSuccessAction(GroupModel groupModel) {
        RxBus.getInstance().send("KEY_REFRESH_LIST");
        notifyGroupOwner(groupModel);
        Intent i = new Intent(MainActivity.this, GroupPreviewActivity.class);
        // The preview screen receives the group's id, name, owner id and archived flag as extras.
        i.putExtra("group_id", groupModel.getId());
        i.putExtra("group_name", groupModel.getName());
        i.putExtra("owner_id", groupModel.getOwnerId());
        i.putExtra("group_is_archived", groupModel.isArchived());
        startActivity(i);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Reads the owner's user record once and sends the join push only when the record parses and
     * has a non-empty uid. Parse or read errors are only logged, and the join already done stays
     * in place.
     */
    private void notifyGroupOwner(final GroupModel group) {
        FirebaseDatabase.getInstance().getReference(getString(R.string.API_USERS))
            .child(group.getOwnerId())
            .addListenerForSingleValueEvent(new ValueEventListener() {
                @Override public void onDataChange(DataSnapshot dataSnapshot) {
                    try {
                        UserModel userModel = dataSnapshot.getValue(UserModel.class);
                        if (userModel != null && !TextUtils.isEmpty(userModel.getUid())) {
                            NotificationHelper.sendGroupJoinPush(group, userModel);
                        }
                    } catch (DatabaseException ex) {
                        Timber.e(ex);
                    }
                }

                @Override public void onCancelled(final DatabaseError databaseError) {
                    Timber.w(databaseError.toException());
                }
            });
    }

    /**
     * Flips the application's kiosk flag and starts a fresh MainActivity, which re-reads it in
     * onCreate. The seven-reselect path calls this only while kiosk mode is on, so there it turns
     * kiosk mode off.
     */
    private void toggleKioskMode() {
        EveyApp.getInstance().setKioskModeEnabled(!mKioskModeEnabled);
        startActivity(new Intent(MainActivity.this, MainActivity.class));
        finish();
    }

    private int getStatusBarColor() {
        // getStatusBarColor on Window exists only from Lollipop, so older versions get 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return getWindow().getStatusBarColor();
        else return 0;
    }

    private void setStatusBarColor(int color) {
        // Older versions skip the call, because setStatusBarColor on Window exists only from
        // Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setStatusBarColor(color);
    }

    @Override public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Drawers close before any screen starts, so they are shut when the user comes back.
        mDrawer.closeDrawers();
        switch (item.getItemId()) {
            case R.id.nav_profile:
                startActivity(new Intent(MainActivity.this, ProfileActivity.class));
                break;
            case R.id.nav_chat:
                Utils.showSmoochConversationActivity(MainActivity.this);
                break;
            case R.id.nav_share:
                Utils.shareApp(MainActivity.this);
                break;
            case R.id.nav_settings:
                launchSettingsActivity();
                break;
            case R.id.nav_logout:
                // Logout asks for confirmation first. "No" only closes the dialog, and "Yes" runs
                // revokeAccess and then backToAuthActivity, in that order.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.logout)
                    .setMessage(R.string.logout_confirmation)
                    .setNegativeButton(R.string.no, null)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            revokeAccess();
                            backToAuthActivity();
                        }
                    })
                    .show();
                break;
        }
        // Returning false keeps the drawer's checked item from moving to the tapped entry.
        return false;
    }

    private void startKioskMode() {
        EveyApp.getInstance().setKioskModeEnabled(true);
        Intent i = new Intent(MainActivity.this, MainActivity.class);
        // CLEAR_TASK with NEW_TASK removes this activity and its back stack, so Back cannot return
        // to the non-kiosk screen and no finish() call is needed.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    private void launchSettingsActivity() {
        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
    }

    @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.d("onConnectionFailed: %s", connectionResult);
        // A failed Google API connection is shown to the user as a short toast; the two callbacks
        // below only log.
        Toast.makeText(this, getString(R.string.google_service_error), Toast.LENGTH_SHORT).show();
    }

    @Override public void onConnected(@Nullable Bundle bundle) {
        Timber.d("onConnected");
    }

    @Override public void onConnectionSuspended(int cause) {
        Timber.d("onConnectionSuspended: %d", cause);
    }
}
