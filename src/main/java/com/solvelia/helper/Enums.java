/*
 * Holds the app's enums. HomeTabs and UserPlatform override toString with display or wire strings.
 * HomeTabs.getEnum maps such a string back to a constant.
 */
package com.solvelia.helper;

import android.text.TextUtils;

import timber.log.Timber;

public class Enums {

    public enum HomeTabs {
        GROUPS {
            @Override
            public String toString() {
                return "Groupes";
            }
        },
        ARCHIVED_GROUPS {
            @Override
            public String toString() {
                return "Votes archivées";
            }
        },
        ANNOUNCEMENTS {
            @Override
            public String toString() {
                return "Annonces";
            }
        };

        /**
         * Matches against toString(), not name(), and falls back to GROUPS with a warning. So
         * getEnum("Annonces") gives ANNOUNCEMENTS, while getEnum("ANNOUNCEMENTS") or null gives
         * GROUPS.
         */
        public static HomeTabs getEnum(String name) {

            for (HomeTabs tab : HomeTabs.values()) {
                if (TextUtils.equals(tab.toString(), name))
                    return tab;
            }

            Timber.w("HomeTabs - getEnum, name '%s' not found", name);
            return HomeTabs.GROUPS;
        }
    }


    public enum ListLoadState {IDLE, LOADING_NEXT_PAGE, REFRESHING}

    public enum ItemViewType { TYPE_ITEM, TYPE_PAGING_LOADER }

    /**
     * toString gives the lowercase platform strings "android" and "ios".
     */
    public enum UserPlatform {
        ANDROID {
            @Override
            public String toString() {
                return "android";
            }
        },
        IOS {
            @Override
            public String toString() {
                return "ios";
            }
        };
    }
}
