/*
 * Wraps the app's default SharedPreferences, taken from the EveyApp instance, in typed getters and
 * setters keyed by the private constant names. Every write uses apply(), which updates memory at
 * once and writes to disk in the background. Each getter supplies its own default for a missing
 * key; for example, first run and push notifications both default to true, and the list page count
 * defaults to 400.
 */
package com.solvelia.helper;

import android.preference.PreferenceManager;

import com.solvelia.EveyApp;

/**
 * Shared preferences utils class.
 *
 */
public class SharedPreferencesUtil {

    private static final String PREF_HAS_SEEN_ONBOARDING_KEY = "PREF_HAS_SEEN_ONBOARDING_KEY";
    private static final String PREF_FIRST_RUN_KEY = "PREF_FIRST_RUN_KEY";
    private static final String PREF_MIN_SUPPORTED_VERSION = "PREF_MIN_SUPPORTED_VERSION";
    private static final String PREF_FIRST_VISIBLE_LIST = "PREF_FIRST_VISIBLE_LIST";
    private static final String PREF_PUSH_NOTIFICATIONS_ENABLED_KEY = "PREF_PUSH_NOTIFICATIONS_ENABLED_KEY";
    private static final String PREF_LIST_PAGE_COUNT_KEY = "PREF_LIST_PAGE_COUNT_KEY";
    private static final String PREF_FEATURED_MODE_ENABLED = "PREF_FEATURED_MODE_ENABLED";
    private static final String PREF_FEATURED_SURVEY_ID = "PREF_FEATURED_SURVEY_ID";
    private static final String PREF_VIEW_USERS_VOTES_ENABLED = "PREF_VIEW_USERS_VOTES_ENABLED";

    /**
     * Save shared pref string value under the given key.
     */
    public static void savePreferencesString(String prefName, String prefValue) {
        // Public, unlike the other raw helpers, so callers can write any string key directly.
        PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).edit().putString(prefName, prefValue).apply();
    }

    /**
     * Save shared pref boolean value under the given key.
     */
    private static void savePreferencesBoolean(String prefName, boolean prefValue) {
        PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).edit().putBoolean(prefName, prefValue).apply();
    }

    /**
     * Get shared pref boolean value by key and default value.
     */
    private static boolean getPreferencesBoolean(String prefName, boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).getBoolean(prefName, defaultValue);
    }

    /**
     * Save shared pref long value under the given key.
     */
    private static void savePreferencesLong(String prefName, long prefValue) {
        PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).edit().putLong(prefName, prefValue).apply();
    }

    /**
     * Get shared pref long value by key and default value.
     */
    private static long getPreferencesLong(String prefName, long defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).getLong(prefName, defaultValue);
    }

    /**
     * Get shared pref string value by key and default value.
     */
    private static String getPreferencesString(String prefName, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).getString(prefName, defaultValue);
    }

    /**
     * Save shared pref float value under the given key.
     */
    private static void savePreferencesFloat(String prefName, float prefValue) {
        PreferenceManager.getDefaultSharedPreferences(EveyApp.getInstance()).edit().putFloat(prefName, prefValue).apply();
    }

    public static boolean isFirstRun() {
        // Defaults to true, so a fresh install reports a first run until setFirstRunValue(false)
        // is called.
        return getPreferencesBoolean(PREF_FIRST_RUN_KEY, true);
    }

    public static void setFirstRunValue(boolean value) {
        savePreferencesBoolean(PREF_FIRST_RUN_KEY, value);
    }

    public static boolean isOnBoardingSeen() {
        // Defaults to false until onboarding is marked as seen.
        return getPreferencesBoolean(PREF_HAS_SEEN_ONBOARDING_KEY, false);
    }

    public static void setOnBoardingSeen(boolean value) {
        savePreferencesBoolean(PREF_HAS_SEEN_ONBOARDING_KEY, value);
    }

    public static boolean isFeaturedModeEnabled() {
        return getPreferencesBoolean(PREF_FEATURED_MODE_ENABLED, false);
    }

    public static void setFeaturedModeEnabled(boolean enabled) {
        savePreferencesBoolean(PREF_FEATURED_MODE_ENABLED, enabled);
    }

    public static boolean isViewUsersVotesEnabled() {
        return getPreferencesBoolean(PREF_VIEW_USERS_VOTES_ENABLED, false);
    }

    public static void setViewUsersVotesEnabled(boolean enabled) {
        savePreferencesBoolean(PREF_VIEW_USERS_VOTES_ENABLED, enabled);
    }

    public static long getMinSupportedVersion() {
        // Returns 0 when no minimum version has ever been stored.
        return getPreferencesLong(PREF_MIN_SUPPORTED_VERSION, 0);
    }

    public static void setMinSupportedVersion(long version) {
        savePreferencesLong(PREF_MIN_SUPPORTED_VERSION, version);
    }

    public static Enums.HomeTabs getFirstVisibleList() {
        // Stored as the enum's toString() and read back through getEnum; defaults to GROUPS when
        // unset.
        return Enums.HomeTabs.getEnum(getPreferencesString(PREF_FIRST_VISIBLE_LIST, Enums.HomeTabs.GROUPS.toString()));
    }

    public static void setFirstVisibleList(Enums.HomeTabs value) {
        savePreferencesString(PREF_FIRST_VISIBLE_LIST, value.toString());
    }

    public static boolean isPushNotificationsEnabled() {
        // Defaults to true; subscribeToTopic reads this before subscribing with Firebase.
        return getPreferencesBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED_KEY, true);
    }

    public static void setPushNotificationsEnabled(boolean enabled) {
        savePreferencesBoolean(PREF_PUSH_NOTIFICATIONS_ENABLED_KEY, enabled);
    }

    public static long getListPageCount() {
        // Defaults to 400 when no count has been stored.
        return getPreferencesLong(PREF_LIST_PAGE_COUNT_KEY, 400L);
    }

    public static void setListPageCount(int count) {
        // The int is widened to long so it matches the long read in getListPageCount;
        // SharedPreferences throws ClassCastException when a key is read as a different type than
        // it was written.
        savePreferencesLong(PREF_LIST_PAGE_COUNT_KEY, count);
    }

    public static String getFeaturedSurveyId() {
        // Returns null when no featured survey has been stored.
        return getPreferencesString(PREF_FEATURED_SURVEY_ID, null);
    }

    public static void setFeaturedSurveyId(String surveyId) {
        // Passing null to putString removes the key, so the getter then falls back to null.
        savePreferencesString(PREF_FEATURED_SURVEY_ID, surveyId);
    }

}
