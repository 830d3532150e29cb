/*
 * Supplies the home screen's tab fragments to a ViewPager, mapping each page position to an
 * Enums.HomeTabs value. The tabs are fixed at construction from app settings: groups only when
 * groups are enabled, announcements always, and archived groups only in super admin mode outside
 * kiosk mode. Fragments are created on first request and cached in an array indexed by tab rather
 * than by page.
 */
package com.solvelia.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.fragment.AnnouncementsFragment;
import com.solvelia.fragment.GroupsArchiveFragment;
import com.solvelia.fragment.GroupsFragment;
import com.solvelia.helper.Enums;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * getCount returns this total when archived groups are shown and one less when they are
     * hidden.
     */
    public static final int NUM_ITEMS = Enums.HomeTabs.values().length;

    /**
     * Keys are page positions and values are the tab shown at that position.
     */
    private SparseArray<Enums.HomeTabs> viewsMap = new SparseArray<>();

    private Context mContext;
    private final boolean mArchivedGroupsShown;

    private Fragment[] fragments;

    public MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;

        // Read once here, so a later change of mode has no effect on an existing adapter.
        mArchivedGroupsShown = EveyApp.getInstance().isSuperAdminMode() && !EveyApp.getInstance().isKioskModeEnabled();

        // getCount reads mArchivedGroupsShown, so that field has to be set before the array is
        // sized.
        fragments = new Fragment[getCount()];

        arrangeViews();
    }

    /**
     * Each tab always takes the same key (groups 0, announcements 1, archived 2); keys are not
     * packed when a tab is left out.
     */
    private void arrangeViews() {
        if(EveyApp.getInstance().isGroupsEnabled()) {
            viewsMap.put(0, Enums.HomeTabs.GROUPS);
        }

        viewsMap.put(1, Enums.HomeTabs.ANNOUNCEMENTS);

        if(mArchivedGroupsShown) {
            viewsMap.put(2, Enums.HomeTabs.ARCHIVED_GROUPS);
        }
    }

    public int getTabPosition(Enums.HomeTabs tab) {
        // Returns the tab's index within the map, which is -1 when that tab was not added.
        return viewsMap.indexOfValue(tab);
    }

    public Enums.HomeTabs getTabValue(int position) {
        // Returns null for a position with no tab.
        return viewsMap.get(position);
    }

    @Override
    public Fragment getItem(int position) {
        // Compares the position with the number of entries in the map; a position beyond that
        // number gives null.
        if (viewsMap.size() > position) {
            Enums.HomeTabs tab = viewsMap.get(position);

            switch (tab) {
                case GROUPS:
                    // The cache slot for each tab matches the key that arrangeViews gives it, so a
                    // fragment is built once and then reused.
                    if (fragments[0] == null) {
                        fragments[0] = GroupsFragment.newInstance();
                    }
                    return fragments[0];
                case ANNOUNCEMENTS:
                    if (fragments[1] == null) {
                        fragments[1] = AnnouncementsFragment.newInstance();
                    }
                    return fragments[1];
                case ARCHIVED_GROUPS:
                    if (fragments[2] == null) {
                        fragments[2] = GroupsArchiveFragment.newInstance();
                    }
                    return fragments[2];
            }
        }

        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (viewsMap.size() > position) {
            Enums.HomeTabs tab = viewsMap.get(position);

            switch (tab) {
                case GROUPS:
                    return mContext.getString(R.string.home_tab_all_groups);
                case ANNOUNCEMENTS:
                    return mContext.getString(R.string.home_tab_announcements);
                case ARCHIVED_GROUPS:
                    return mContext.getString(R.string.home_tab_archived_groups);
            }
        }

        // Positions that map to no tab get an empty title.
        return "";
    }

    @Override
    public int getCount() {
        return mArchivedGroupsShown ? NUM_ITEMS : NUM_ITEMS - 1;
    }
}
