/*
 * Static helpers used by the screens. They cover date formatting and parsing, bitmap and QR
 * conversion, group membership writes to the Firebase database, one-time password generation,
 * asset reading, keyboard and screen metrics, and sharing through Branch links with a plain
 * store-link fallback. Most helpers keep no state. The membership helpers read the current user
 * from EveyApp and change its groupIds together with the group's memberIds, only after each write
 * succeeds.
 */
package com.solvelia.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.BaseActivity;
import com.solvelia.activity.LocationsActivity;
import com.solvelia.model.GroupModel;
import com.solvelia.model.MunicipalityModel;
import com.solvelia.model.OptionModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import io.branch.indexing.BranchUniversalObject;
import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.branch.referral.util.LinkProperties;
import io.smooch.ui.ConversationActivity;
import timber.log.Timber;

public final class Utils {
    /** Chart and vote-button colours (ARGB). */
    public static final int[] COLORS = {
            0xFF1E88E5, 0xFFE53935, 0xFF43A047, 0xFFFB8C00,
            0xFF8E24AA, 0xFF00897B, 0xFF6D4C41, 0xFF546E7A
    };
    // No '/' or ':' since it also names the CSV files.
    private static final String DATE_PATTERN = "dd-MM-yyyy HH'h'mm";
    /**
     * These 31 characters leave out i, l, o, 0 and 1, so each of the eight positions takes one of
     * 31 values.
     */
    private static final String PASSWORD_CHARS = "abcdefghjkmnpqrstuvwxyz23456789";
    private static final int PASSWORD_LENGTH = 8;

    private Utils() {
    }

    public static long getCurrentTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String convertDate(long ms) {
        return convertDate(ms, DATE_PATTERN);
    }

    public static String convertDate(long ms, String pattern) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. The device locale decides month names and digits.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(ms);
    }

    public static boolean isToday(long ms) {
        return DateUtils.isToday(ms);
    }

    public static long dateToTimestamp(String date, String pattern, Locale locale, TimeZone timeZone) throws ParseException {
        // A null date is reported as a ParseException at offset 0, so callers handle a single
        // exception type.
        if (date == null) throw new ParseException("null date", 0);
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        // Non-lenient parsing rejects values such as month 13 instead of rolling them into the
        // next year.
        format.setLenient(false);
        return format.parse(date).getTime();
    }

    /**
     * The reverse of dateToTimestamp; the caller chooses the zone, and AuthActivity uses GMT.
     */
    public static String timestampToDate(long ms, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone);
        return format.format(ms);
    }

    public static byte[] convertBitmapToByteArray(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // quality runs from 0 to 100, as JPEG compression expects; the bytes come out of an
        // in-memory stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    public static void currentUserJoinGroup(BaseActivity activity, GroupModel group, Listeners.SuccessListener listener) {
        // Join and leave share one routine, which differs only in whether the ids are added back
        // after removal.
        updateMembership(group, true, listener);
    }

    public static void currentUserLeaveGroup(BaseActivity activity, GroupModel group, Listeners.SuccessListener listener) {
        updateMembership(group, false, listener);
    }

    /**
     * Adds (or removes) the current user to group.memberIds and the group to the user's groupIds,
     * then reports. The group object is updated only once the write succeeded.
     */
    private static void updateMembership(final GroupModel group, final boolean join, final Listeners.SuccessListener listener) {
        final UserModel user = EveyApp.getInstance().getCurrentUser();
        // With no group or no signed-in user, the listener gets a failure at once and nothing is
        // written.
        if (group == null || user == null) {
            listener.onFailure(new IllegalStateException("No group or no signed-in user"));
            return;
        }
        // The lists are copied, so the group and the user keep their old lists until the matching
        // write succeeds. Removing before adding means a repeated join leaves a single entry.
        final List<String> memberIds = group.getMemberIds() == null ? new ArrayList<String>() : new ArrayList<>(group.getMemberIds());
        memberIds.remove(user.getUid());
        final List<String> groupIds = user.getGroupIds() == null ? new ArrayList<String>() : new ArrayList<>(user.getGroupIds());
        groupIds.remove(group.getId());
        if (join) {
            memberIds.add(user.getUid());
            groupIds.add(group.getId());
        }
        final String usersNode = EveyApp.getInstance().getString(R.string.API_USERS);
        final OnFailureListener failure = new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                listener.onFailure(e);
            }
        };
        // The writes run in sequence: the group's memberIds first, then the user's groupIds, which
        // starts only after the first succeeds. A failure at either step reaches the same
        // listener.
        FirebaseHelper.setGroupMemberIds(group, memberIds).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void v) {
                group.setMemberIds(memberIds);
                FirebaseDatabase.getInstance().getReference().child(usersNode).child(user.getUid()).child("groupIds")
                        .setValue(groupIds).addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void v) {
                                // The local copy of the user is updated and saved only after both
                                // writes have succeeded.
                                user.setGroupIds(groupIds);
                                EveyApp.getInstance().saveUser(user);
                                // Only leaving notifies the group owner; joining sends nothing.
                                if (!join) notifyOwnerOfLeave(usersNode, group);
                                listener.onSuccess(group);
                            }
                        }).addOnFailureListener(failure);
            }
        }).addOnFailureListener(failure);
    }

    private static void notifyOwnerOfLeave(String usersNode, final GroupModel group) {
        // A group without an owner id sends nothing. The owner record is read once, and the push
        // goes out only if it has a pushToken.
        if (TextUtils.isEmpty(group.getOwnerId())) return;
        FirebaseDatabase.getInstance().getReference().child(usersNode).child(group.getOwnerId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        UserModel owner = snapshot.getValue(UserModel.class);
                        if (owner != null && !TextUtils.isEmpty(owner.getPushToken())) {
                            NotificationHelper.sendGroupLeavePush(group, owner);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        Timber.w(error.toException(), "notifyOwnerOfLeave");
                    }
                });
    }

    public static boolean deviceHasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public static boolean isIntentAvailable(Context context, String action) {
        Intent intent = new Intent(action);
        if (Intent.ACTION_PICK.equals(action)) intent.setType("image/*");
        return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    public static int dipToPixels(Context context, int dip) {
        // The result is rounded; for example, 16 dp at density 2.0 gives 32 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics()));
    }

    @SuppressWarnings("deprecation")
    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY on N and later gives the same block spacing as the older
        // one-argument call.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /** count distinct one-time passwords, each a valid Firebase key. */
    public static Set<String> generateRandomPassword(int count) {
        Set<String> passwords = new HashSet<>();
        RandomGenerator random = RandomGenerator.getInstance();
        // Drawing repeats until the set holds count distinct strings, so a duplicate is simply
        // drawn again. A count of 0 or less returns an empty set.
        while (passwords.size() < count) {
            StringBuilder password = new StringBuilder(PASSWORD_LENGTH);
            for (int i = 0; i < PASSWORD_LENGTH; i++) {
                password.append(PASSWORD_CHARS.charAt(random.getNextInt(PASSWORD_CHARS.length())));
            }
            passwords.add(password.toString());
        }
        return passwords;
    }

    public static String getDeviceSupportedLanguage() {
        // The language name is shown in the device language itself; for example, French on a
        // French device gives "français".
        return Locale.getDefault().getDisplayLanguage();
    }

    public static List<MunicipalityModel> getMunicipalitiesJsonFile() {
        // Same reading rules as UserPersonalInfoStep2.readJsonAsset, but through the application
        // instance, so no Context is needed. A file that cannot be read gives an empty list.
        try (Reader reader = new InputStreamReader(
                EveyApp.getInstance().getAssets().open(LocationsActivity.PATH_MUNICIPALITIES_FILE), "UTF-8")) {
            List<MunicipalityModel> list = new Gson().fromJson(reader, new TypeToken<List<MunicipalityModel>>() {
            }.getType());
            return list != null ? list : new ArrayList<MunicipalityModel>();
        } catch (IOException e) {
            Timber.e(e, "getMunicipalitiesJsonFile");
            return new ArrayList<>();
        }
    }

    public static Point getScreenDimensions(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Gives 0 when the platform has no status_bar_height resource.
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The titles of the options the vote chose, joined with ", ". */
    public static String getUserVote(SurveyModel survey, VoteModel vote) {
        List<String> titles = new ArrayList<>();
        // Titles follow the survey's option order, not the vote's. Missing option lists give "".
        if (survey.getOptions() != null && vote.getOptionIds() != null) {
            for (OptionModel option : survey.getOptions()) {
                if (option != null && vote.getOptionIds().contains(option.getId())) {
                    titles.add(option.getTitle());
                }
            }
        }
        return TextUtils.join(", ", titles);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused, the decor view still provides a window token, so hiding works.
        if (view == null) view = activity.getWindow().getDecorView();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    /** A QR code of contents, black on white. */
    public static Bitmap encodeAsBitmap(String contents, int width, int height) throws WriterException {
        // Sizes are read back from the matrix rather than from the arguments. Pixels are stored
        // row by row, so for width 200 the pixel at x 3, y 1 sits at index 203.
        BitMatrix matrix = new QRCodeWriter().encode(contents, BarcodeFormat.QR_CODE, width, height);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The stride equals the width, because the array holds rows with no padding.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    public static void shareApp(Activity activity) {
        startShare(activity, activity.getString(R.string.app_name) + "\n" + activity.getString(R.string.url_app_web));
    }

    public static void shareSurvey(Activity activity, SurveyModel survey) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("deeplink_type", "survey");
        data.put("survey_id", survey.getId());
        // A missing group id is sent as "" so that no null goes into the link data.
        data.put("group_id", survey.getGroupId() == null ? "" : survey.getGroupId());
        // The canonical identifier is the kind plus the id, for example "survey/s1".
        shareLink(activity, "survey/" + survey.getId(), survey.getTitle(), survey.getImage(), data);
    }

    public static void shareGroup(Activity activity, GroupModel group) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("deeplink_type", "group");
        data.put("group_id", group.getId());
        shareLink(activity, "group/" + group.getId(), group.getName(), group.getImage(), data);
    }

    /**
     * Shares a Branch link carrying data as metadata (read back by LauncherActivity and
     * DeepLinkActivity). If Branch cannot make one (no network, no session), the store link with
     * the same data as query parameters is shared instead.
     */
    private static void shareLink(final Activity activity, String id, final String title, String image,
                                  final Map<String, String> data) {
        Branch.BranchLinkCreateListener onLink = new Branch.BranchLinkCreateListener() {
            @Override
            public void onLinkCreate(String url, BranchError error) {
                // The fallback is url_app_web with the data as query parameters in insertion
                // order, for example ?deeplink_type=group&group_id=g1.
                if (error != null || TextUtils.isEmpty(url)) {
                    Timber.w("Branch link failed: %s", error);
                    Uri.Builder fallback = Uri.parse(activity.getString(R.string.url_app_web)).buildUpon();
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        fallback.appendQueryParameter(entry.getKey(), entry.getValue());
                    }
                    url = fallback.build().toString();
                }
                // The title goes on its own line above the link; a null title shares the link
                // alone.
                startShare(activity, (title == null ? "" : title + "\n") + url);
            }
        };
        // If Branch throws while building the link, the same callback runs with nulls, so the
        // fallback link is shared straight away.
        try {
            BranchUniversalObject object = new BranchUniversalObject()
                    .setCanonicalIdentifier(id)
                    .setTitle(title == null ? "" : title);
            if (!TextUtils.isEmpty(image)) object.setContentImageUrl(image);
            for (Map.Entry<String, String> entry : data.entrySet()) {
                object.addContentMetadata(entry.getKey(), entry.getValue());
            }
            object.generateShortUrl(activity, new LinkProperties().setChannel("app").setFeature("sharing"), onLink);
        } catch (RuntimeException e) {
            Timber.w(e, "Branch unavailable");
            onLink.onLinkCreate(null, null);
        }
    }

    private static void startShare(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser has no title, so the system default heading is used.
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void showSmoochConversationActivity(Context context) {
        ConversationActivity.show(context);
    }

    /** Fades view in (VISIBLE) or out (any other visibility). */
    public static void startAlphaAnimation(View view, long duration, int visibility) {
        // VISIBLE fades alpha from 0 to 1 and any other value fades from 1 to 0. setFillAfter
        // keeps the final alpha, and the view's visibility property is never changed.
        AlphaAnimation animation = visibility == View.VISIBLE ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
}
