/*
 * Shows the signed-in user's profile and lets them edit it, with each change saved to Firebase
 * before the screen and local copy follow. onCreate reads the user from EveyApp, fills the text
 * views and loads the avatar with Glide. Collapsing the app bar drives onOffsetChanged, which
 * shrinks and slides the avatar and swaps the large title for the toolbar title. Taps go through
 * onClick to one dialog per field; on success each writes to Firebase, updates mCurrentUser,
 * stores it with EveyApp.saveUser and refreshes its view. The two address dialogs share
 * mDistricts, districtAdapter and the old-topic fields between their spinner listeners and OK
 * handlers.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.BitmapUtils;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.Utils;
import com.solvelia.model.DistrictModel;
import com.solvelia.model.MunicipalityModel;
import com.solvelia.model.UserModel;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.zxing.WriterException;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * The activity is its own listener for app bar offsets, for clicks on every edit control and for
 * EasyPermissions results. It handles avatar images returned by the camera or gallery in
 * onActivityResult.
 */
public class ProfileActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener,EasyPermissions.PermissionCallbacks {

    /**
     * Pattern of dateOfBirth as stored in the database. It is parsed in onCreate and written in
     * onDateSet. In an English locale, "1990-03-15" is shown as "March 15, 1990" through
     * BIRTH_UI_FORMAT.
     */
    private static final String BIRTH_DATA_FORMAT = "yyyy-MM-dd";
    private static final String BIRTH_UI_FORMAT = "MMMM dd, yyyy";
    /**
     * Pattern used to parse the user's createdDate, read as GMT. If parsing fails, onCreate reads
     * createdDate as a number of epoch milliseconds instead.
     */
    private static final String MEMBER_DATA_FORMAT = "yyyy-MM-dd hh:mm";
    private static final String MEMBER_UI_FORMAT = "MMMM dd, yyyy";
    /**
     * These two values label the menu choices and also serve as request codes for
     * startActivityForResult, matched again in onActivityResult.
     */
    private static final int ITEM_CAMERA = 1;
    private static final int ITEM_GALLERY = 2;
    private static final int RC_STORAGE_PERMS    = 100;

    /**
     * The edit dialog currently tracked. Each show method dismisses it if it is still showing
     * before building a new one. The address spinner listeners reach its OK button through this
     * field.
     */
    private AlertDialog alertDialog;
    /**
     * Rebuilt by the address dialogs each time the municipality changes, so it always holds the
     * hint plus the districts of the chosen municipality.
     */
    private ArrayAdapter<String> districtAdapter;
    private ViewGroup avatarLayout;
    private View avatarEditImage;
    private ImageView avatarImageView;
    private ImageView avatarBgImageView;
    private TextView toolbarTitleTextView;
    private TextView titleTextView;
    private TextView fullnameTextView;
    private TextView emailTextView;
    private TextView genderTextView;
    private TextView birthDateTextView;
    private TextView homeAddressTextView;
    private TextView officeAddressTextView;
    private TextView membershipDateTextView;
    /**
     * Districts of the municipality last chosen in an address dialog. The OK handlers index it
     * with the district spinner position minus one, because position 0 is the hint.
     */
    private List<DistrictModel> mDistricts;
    /**
     * The in-memory user that every success callback mutates and then saves through
     * EveyApp.saveUser.
     */
    private UserModel mCurrentUser;
    /**
     * Image the avatar upload reads. It is set to a FileProvider uri before the camera starts, or
     * to the picked image's uri. updateUserAvatar does nothing while it is null.
     */
    private Uri mPhotoUri = null;

    /**
     * -1 means not yet computed; initPropertiesIfNeeded fills it on the first offset callback.
     */
    private float avatarDefaultPositionX = -1;

    /**
     * Birth date in epoch milliseconds, used to seed the date picker. If parsing in onCreate
     * throws, it keeps its default 0, so the picker opens on the epoch date.
     */
    private long birthDateTimestamp;

    // Configurable properties
    private float avatarMaxSize = -1;
    /**
     * Each of these -1 values means not loaded. initPropertiesIfNeeded replaces each one with a
     * dimension resource, in pixels, only once.
     */
    private float avatarMinSize = -1;
    private float avatarMinX = -1;
    private float avatarMinY = -1;

    /**
     * Remembers which title is showing, so the fade animations start only when the 0.2 threshold
     * is crossed and not on every offset callback.
     */
    private boolean isToolbarTitleVisible = false;

    /**
     * Topics built from the address saved before a dialog opened. On OK they are removed from the
     * user's topics before the new ones are added. They take the forms "m_<municipality id>" and
     * "c_<municipality id>_<district id>"; municipality id 3 with district id 7 gives "m_3" and
     * "c_3_7".
     */
    private String oldDistrictTopic;
    private String oldMunicipalityTopic;


    /**
     * mDistricts starts as an empty list, so it is never null before an address dialog fills it.
     */
    public ProfileActivity(){
        mDistricts = new ArrayList<>();
    }

    /**
     * Builds the screen from the user stored in EveyApp. getProvider, getOfficeDistrict and the
     * other getters are called without null checks, so a loaded user is required before this
     * activity starts.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        // Sets up the toolbar and registers this activity for app bar offset changes, which drive
        // all the avatar motion.
        initActionBar();

        avatarBgImageView = (ImageView) findViewById(R.id.avatarBgImageView);
        avatarImageView = (ImageView) findViewById(R.id.avatarImageView);
        avatarEditImage = findViewById(R.id.avatarEditImage);
        avatarLayout = (ViewGroup) findViewById(R.id.avatarLayout);
        fullnameTextView = (TextView) findViewById(R.id.fullNameTextView);
        toolbarTitleTextView = (TextView) findViewById(R.id.toolbarTitleTextView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        homeAddressTextView = (TextView) findViewById(R.id.homeAddressTextView);
        officeAddressTextView = (TextView) findViewById(R.id.officeAddressTextView);
        membershipDateTextView = (TextView) findViewById(R.id.membershipDateTextView);
        emailTextView = (TextView) findViewById(R.id.emailTextView);
        genderTextView = (TextView) findViewById(R.id.genderTextView);
        birthDateTextView = (TextView) findViewById(R.id.birthDateTextView);

        ViewGroup passwordEditLayout = (ViewGroup) findViewById(R.id.passwordEditLayout);
        View fullNameEditView = findViewById(R.id.fullNameEditTextView);
        View emailEditView = findViewById(R.id.emailEdit);
        View passwordChangeView = findViewById(R.id.passwordChange);
        View genderEditView = findViewById(R.id.genderEdit);
        View birthDateEditView = findViewById(R.id.birthDateEdit);
        View homeAddressEditView = findViewById(R.id.homeAddressEdit);
        View officeAddressEditView = findViewById(R.id.officeAddressEdit);
        View qrCodeImageView = findViewById(R.id.generateQrCodeImageView);

        // Every edit control shares this activity's onClick, which dispatches on the view id.
        qrCodeImageView.setOnClickListener(this);
        fullNameEditView.setOnClickListener(this);
        emailEditView.setOnClickListener(this);
        passwordChangeView.setOnClickListener(this);
        genderEditView.setOnClickListener(this);
        birthDateEditView.setOnClickListener(this);
        homeAddressEditView.setOnClickListener(this);
        officeAddressEditView.setOnClickListener(this);

        mCurrentUser = EveyApp.getInstance().getCurrentUser();

        // Only accounts whose provider is exactly "password" can change avatar, name, email and
        // password. Any other provider hides those controls and removes the avatar click. Gender,
        // birth date and both addresses stay editable for everyone.
        if(mCurrentUser.getProvider().equals("password")){
            avatarImageView.setOnClickListener(this);
            avatarEditImage.setVisibility(View.VISIBLE);
            passwordEditLayout.setVisibility(View.VISIBLE);
            fullNameEditView.setVisibility(View.VISIBLE);
            emailEditView.setVisibility(View.VISIBLE);
            passwordChangeView.setVisibility(View.VISIBLE);
        }else{
            avatarImageView.setOnClickListener(null);
            avatarEditImage.setVisibility(View.GONE);
            passwordEditLayout.setVisibility(View.GONE);
            fullNameEditView.setVisibility(View.GONE);
            emailEditView.setVisibility(View.GONE);
            passwordChangeView.setVisibility(View.GONE);
        }

        // set texts
        toolbarTitleTextView.setText(mCurrentUser.getDisplayName());
        titleTextView.setText(mCurrentUser.getDisplayName());
        fullnameTextView.setText(mCurrentUser.getDisplayName());
        // A null or empty email shows the not_specified text instead.
        emailTextView.setText(!TextUtils.isEmpty(mCurrentUser.getEmail()) ? mCurrentUser.getEmail() : getString(R.string.not_specified));
        genderTextView.setText(mCurrentUser.getGender());
        // The home address is shown district first: district "A" and municipality "B" read "A ,B".
        // The office address below puts municipality first.
        homeAddressTextView.setText(mCurrentUser.getHomeDistrict() + " ," + mCurrentUser.getHomeMunicipality());
        // Three cases for the office address. With both parts empty it shows not_specified. With
        // only a municipality it shows that name. With a district it shows
        // "municipality,district".
        if (mCurrentUser.getOfficeDistrict().isEmpty()){
          if (mCurrentUser.getOfficeMunicipality().isEmpty())
            officeAddressTextView.setText(getString(R.string.not_specified));
          else officeAddressTextView.setText(mCurrentUser.getOfficeMunicipality());
        }else {
            officeAddressTextView.setText(mCurrentUser.getOfficeMunicipality()+ "," + mCurrentUser.getOfficeDistrict());
        }
        // createdDate is read as GMT and shown in the device's own time zone, so the displayed day
        // can differ from the stored one near midnight.
        try {
            final long timestamp = Utils.dateToTimestamp(mCurrentUser.getCreatedDate(), MEMBER_DATA_FORMAT, Locale.getDefault(), TimeZone.getTimeZone("GMT"));
            membershipDateTextView.setText(getString(R.string.profile_member_since, Utils.timestampToDate(timestamp, MEMBER_UI_FORMAT, Locale.getDefault(), TimeZone.getDefault())));

        } catch (Exception e) {
            Timber.e(e, "Getting Member Since Date");
            membershipDateTextView.setText(getString(R.string.profile_member_since, Utils.convertDate(Long.parseLong(mCurrentUser.getCreatedDate()))));
        }
        // If the stored birth date does not match BIRTH_DATA_FORMAT, the raw stored string is
        // shown as is.
        try {

        birthDateTimestamp = Utils.dateToTimestamp(mCurrentUser.getDateOfBirth(), BIRTH_DATA_FORMAT, Locale.getDefault(), TimeZone.getDefault());
        birthDateTextView.setText(Utils.timestampToDate(birthDateTimestamp, BIRTH_UI_FORMAT, Locale.getDefault(), TimeZone.getDefault()));

        } catch (Exception e) {
        Timber.e(e, "Getting Birth Date");
            birthDateTextView.setText(mCurrentUser.getDateOfBirth());

        }
        // Loads the avatar as a 400x400 center-cropped bitmap and keeps the source in the disk
        // cache. Start and failure both show the default avatar with no blurred background.
        // Success goes through setAvatarImage, which also builds the blurred header.
        Glide.with(getApplicationContext())
                .load(mCurrentUser.getAvatarUrl())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(400, 400) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        avatarBgImageView.setImageDrawable(null);
                        avatarImageView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        avatarBgImageView.setImageDrawable(null);
                        avatarImageView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        setAvatarImage(resource);

                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The camera result carries no data uri, since the photo was written to mPhotoUri, set before
     * launch; it passes through updateUserAvatarFromCamera for the storage permission check. The
     * gallery result supplies its own uri. Cancelled results and any other request codes are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ITEM_CAMERA:
                if(resultCode == Activity.RESULT_OK){
                    updateUserAvatarFromCamera();
                }
                break;

            case ITEM_GALLERY:
                if ((data != null) && (data.getData() != null) && (resultCode == Activity.RESULT_OK)) {
                    mPhotoUri = data.getData();
                    updateUserAvatar();
                }
                break;
        }
    }

    /**
     * The toolbar title is blanked because the screen shows its own title views, which
     * onOffsetChanged fades in and out.
     */
    private void initActionBar() {
        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setTitle("");
            }

            // On Lollipop and later the toolbar is taller by the status bar height and padded by
            // the same amount at the top, so its contents sit below the status bar. With a 56 px
            // toolbar and a 24 px status bar, it becomes 80 px with 24 px of top padding.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // that will offset the toolbar height
                toolbar.getLayoutParams().height += Utils.getStatusBarHeight(this);
                toolbar.setPadding(0, Utils.getStatusBarHeight(this), 0, 0);
            }
        }
    }

    /**
     * Shows a dialog with a 400x400 QR code of the user's uid, their name and avatar. If encoding
     * throws WriterException, both the QR image and the title keep their layout defaults, because
     * the title is set after the encode inside the same try. The button only dismisses the dialog.
     */
    private void showUserQrCodeDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_user_qr_code);
        final Button importButton = (Button) dialog.findViewById(R.id.importButton);
        final ImageView avatarImageView = (ImageView) dialog.findViewById(R.id.avatarImageView);
        try {
            ImageView qrCodeImageView = (ImageView) dialog.findViewById(R.id.qrCodeImageView);
            qrCodeImageView.setImageBitmap(Utils.encodeAsBitmap(mCurrentUser.getUid(), 400, 400));
            TextView titleTextView = (TextView) dialog.findViewById(R.id.titleTextView);
            titleTextView.setText(mCurrentUser.getDisplayName());
        } catch (WriterException e) {
            e.printStackTrace();
        }
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Same Glide request as in onCreate, but the result goes to the dialog's avatar view, with
        // the default avatar shown while loading or on failure.
        Glide.with(getApplicationContext())
                .load(mCurrentUser.getAvatarUrl())
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                .centerCrop()
                .into(new SimpleTarget<Bitmap>(400, 400) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        avatarImageView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        avatarImageView.setImageResource(R.drawable.default_avatar);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (resource == null) {
                            return;
                        }
                        avatarImageView.setImageBitmap(resource);

                    }
                });
        dialog.show();
    }

    /**
     * Shows the bitmap sharp in the avatar and blurred with radius 10 behind it. A null bitmap
     * changes nothing. If the blur throws, the background is made transparent while the sharp
     * avatar stays.
     */
    private void setAvatarImage(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        avatarImageView.setImageBitmap(bitmap);

        try {
            Bitmap bgBitmap = BitmapUtils.blurRenderScript(this, bitmap, 10);
            avatarBgImageView.setImageBitmap(bgBitmap);
        } catch (Exception e) {
            avatarBgImageView.setImageResource(android.R.color.transparent);
        }
    }

    /**
     * The up arrow closes the screen. Any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called when the {@link AppBarLayout}'s layout changes.
     *
     * @param appBarLayout        the layout which changed.
     * @param verticalOffset      the layout's current vertical offset.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Must run first, because every size and position below reads the fields it loads.
        initPropertiesIfNeeded();

        final int maxScroll = appBarLayout.getTotalScrollRange();
        // percentage is how far the bar has collapsed. With a scroll range of 400 and an offset of
        // -300 it is 0.75, so currentPercentage, the part still expanded, is 0.25.
        final float percentage = (float) Math.abs(verticalOffset) / (float) maxScroll;

        final float currentPercentage = 1.0F - percentage;
        Timber.d("percentage: " + currentPercentage);
        Timber.d("offset: " + verticalOffset);

        // The edit badge exists only for password accounts. It is fully opaque only when the bar
        // is completely expanded, currentPercentage exactly 1, and hidden at any other offset.
        if (avatarEditImage.getVisibility() == View.VISIBLE) {
            avatarEditImage.setAlpha(currentPercentage == 1.0F ? 1.0F : 0.0F);
        }

        // At 20% expanded or less the toolbar title fades in and the large title and member date
        // fade out. Above that the swap reverses. Each swap takes 200 ms.
        if (currentPercentage <= 0.2F) {
            if (!isToolbarTitleVisible) {
                isToolbarTitleVisible = true;
                Utils.startAlphaAnimation(toolbarTitleTextView, 200, View.VISIBLE);
                Utils.startAlphaAnimation(titleTextView, 200, View.INVISIBLE);
                Utils.startAlphaAnimation(membershipDateTextView, 200, View.INVISIBLE);
            }
        } else {
            if (isToolbarTitleVisible) {
                isToolbarTitleVisible = false;
                Utils.startAlphaAnimation(toolbarTitleTextView, 200, View.INVISIBLE);
                Utils.startAlphaAnimation(titleTextView, 200, View.VISIBLE);
                Utils.startAlphaAnimation(membershipDateTextView, 200, View.VISIBLE);
            }
        }

        // avatar integer positioning
        float x = avatarDefaultPositionX * currentPercentage;
        if (x >= avatarMinX) {
            avatarLayout.setX(x);
        }

        int statusBarHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusBarHeight = Utils.getStatusBarHeight(this);
        }
        // Keeps the avatar from rising above avatarMinY, which already includes the status bar
        // offset on Lollipop and later.
        if (avatarLayout.getY() < avatarMinY) {
            avatarLayout.setY(avatarMinY);
        }

        // avatar size
        int width = (int) (avatarMaxSize * currentPercentage);
        if (width < avatarMinSize) {
            width = (int) avatarMinSize;
        }
        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) avatarLayout.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        avatarLayout.setLayoutParams(layoutParams);
    }

    /**
     * Loads each configurable value once, only while it is still -1. avatarMaxSize must be loaded
     * before avatarDefaultPositionX, which centers the avatar horizontally: a 1080 px wide screen
     * with a 240 px avatar gives 540 - 120 = 420. The int cast drops any fraction.
     */
    private void initPropertiesIfNeeded() {
        if (avatarMaxSize == -1) {
            avatarMaxSize = getResources().getDimension(R.dimen.avatar_width);
        }
        if (avatarMinSize == -1) {
            avatarMinSize = getResources().getDimension(R.dimen.avatar_min_width);
        }
        if (avatarMinX == -1) {
            avatarMinX = getResources().getDimension(R.dimen.avatar_min_x);
        }
        if (avatarMinY == -1) {
            avatarMinY = getResources().getDimension(R.dimen.avatar_min_y);
            // The status bar height is added here to match the extra toolbar padding set in
            // initActionBar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                avatarMinY += Utils.getStatusBarHeight(this);
            }
        }
        if (avatarDefaultPositionX == -1) {
            avatarDefaultPositionX = (int) ((Utils.getScreenDimensions(this).x) / 2 - (avatarMaxSize / 2));
        }
    }


    /**
     * On Android M and later, asks for read storage permission if it is missing and returns. When
     * the grant arrives, EasyPermissions calls this method again through the annotation, and then
     * the upload proceeds. On older versions it uploads directly.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void updateUserAvatarFromCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permission_read_external_storage),
                    RC_STORAGE_PERMS, Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }

        updateUserAvatar();
    }

    /**
     * Uploads mPhotoUri as the new avatar. The name comes from generateUserVoteId, under the
     * STORAGE_AVATARS folder. The image is decoded to 400x400, compressed at quality 100 and
     * uploaded. Then the download URL is written to users/<uid>/avatarUrl. Only after that write
     * succeeds are the model, the saved user and the image updated, and the user posted on RxBus.
     * Every end path, whether load failure, upload failure, database success or database failure,
     * dismisses the progress dialog.
     */
    private void updateUserAvatar() {
        if (mPhotoUri == null) {
            return;
        }

        showProgressDialog();

        final String fileName = mCurrentUser.generateUserVoteId();

        final StorageReference photo = FirebaseStorage.getInstance().getReference()
                .child(getString(R.string.STORAGE_AVATARS))
                .child(fileName);

        Timber.d("uploadFromUri:dst: %s", photo.getPath());

        showProgressDialog();
        // The disk cache is off, so a new camera photo written to the same file uri is not served
        // from a disk-cached copy of an earlier one.
        Glide.with(this)
                .load(mPhotoUri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(400, 400) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed Photo avatar");
                        super.onLoadFailed(e, errorDrawable);
                        dismissProgressDialog();
                        Toast.makeText(getApplicationContext(), getString(R.string.loading_photo_failure), Toast.LENGTH_SHORT).show();

                    }

                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation) {
                        Timber.e("onResourceReady");
                        byte[] data = Utils.convertBitmapToByteArray(resource, 100);
                        // The upload listeners are tied to this activity, so they are removed when
                        // it stops. The database listeners registered inside are not tied to it.
                        photo.putBytes(data)
                                .addOnSuccessListener(ProfileActivity.this, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        Timber.d("Success photo upload");
                                        final String avatarUrl = taskSnapshot.getMetadata().getDownloadUrl().toString();
                                        EveyApp.getInstance().saveUser(mCurrentUser);
                                        FirebaseDatabase.getInstance()
                                                .getReference()
                                                .child(getString(R.string.API_USERS))
                                                .child(mCurrentUser.getUid())
                                                .child("avatarUrl")
                                                .setValue(avatarUrl)
                                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                                    @Override
                                                    public void onSuccess(Void aVoid) {
                                                        Timber.d("Success update user avatar");
                                                        dismissProgressDialog();
                                                        Toast.makeText(getApplicationContext(), getString(R.string.update_photo_success), Toast.LENGTH_SHORT).show();
                                                        // The local avatarUrl changes only after the
                                                        // database accepts it, so the screen never shows a
                                                        // URL the database lacks.
                                                        mCurrentUser.setAvatarUrl(avatarUrl);
                                                        EveyApp.getInstance().saveUser(mCurrentUser);
                                                        setAvatarImage(resource);
                                                        RxBus.getInstance().send(mCurrentUser);
                                                    }
                                                })
                                                .addOnFailureListener(new OnFailureListener() {
                                                    @Override
                                                    public void onFailure(@NonNull Exception e) {
                                                        Timber.e(e, "Failure update user avatar");
                                                        dismissProgressDialog();
                                                        Toast.makeText(getApplicationContext(), getString(R.string.update_photo_failure), Toast.LENGTH_SHORT).show();
                                                    }
                                                });
                                    }
                                })
                                .addOnFailureListener(ProfileActivity.this, new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Timber.e(e, "Failure photo upload");
                                        dismissProgressDialog();
                                        Toast.makeText(getApplicationContext(), getString(R.string.update_photo_failure), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                });
    }

    /**
     * Changes the sign-in email. Firebase requires a recent sign-in for updateEmail, so the code
     * first signs in again with the current email and the entered password. An empty email, or a
     * password shorter than 6 characters, stops here. The dialog still closes, as AlertDialog
     * buttons dismiss after their click handler runs.
     */
    private void showChangeEmailDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.edit_email_dialog_title));

        // set view
        final View dialogView = getLayoutInflater().inflate(R.layout.view_profile_update_email, null);
        builder.setView(dialogView);

        final EditText emailEditText = (EditText) dialogView.findViewById(R.id.emailEditText);
        final EditText passwordEditText = (EditText) dialogView.findViewById(R.id.passwordEditText);
        emailEditText.setText(mCurrentUser.getEmail());
        emailEditText.setSelection(emailEditText.getText().length());

        // set buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                final String newEmail = emailEditText.getText().toString();
                final String oldFirebasePasswordWorkaroundPassword = passwordEditText.getText().toString();

                if (newEmail.length() == 0) {
                    return;
                }

                if (oldFirebasePasswordWorkaroundPassword.length() < 6) {
                    Timber.e("password.length() < 6");
                    Toast.makeText(getApplicationContext(), getString(R.string.required_password), Toast.LENGTH_SHORT).show();
                    return;
                }
                showProgressDialog();

                FirebaseAuth.getInstance()
                        .signInWithEmailAndPassword(mCurrentUser.getEmail(), oldFirebasePasswordWorkaroundPassword)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                // Runs only after the fresh sign-in succeeds, so getCurrentUser
                                // refers to the account just authenticated.
                                FirebaseAuth.getInstance().getCurrentUser().updateEmail(newEmail)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Timber.d("Success updating user email");
                                                dismissProgressDialog();
                                                Toast.makeText(getApplicationContext(), getString(R.string.updating_email_success), Toast.LENGTH_SHORT).show();
                                                // The model, the saved copy, the screen and RxBus
                                                // follow the Auth change. The database email write
                                                // below has no listener, so its result does not
                                                // affect them.
                                                mCurrentUser.setEmail(newEmail);
                                                EveyApp.getInstance().saveUser(mCurrentUser);
                                                FirebaseDatabase.getInstance()
                                                        .getReference()
                                                        .child(getString(R.string.API_USERS))
                                                        .child(mCurrentUser.getUid())
                                                        .child("email")
                                                        .setValue(newEmail);
                                                emailTextView.setText(newEmail);
                                                RxBus.getInstance().send(mCurrentUser);
                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Timber.e(e, "Failure updating user email");
                                                dismissProgressDialog();
                                                Toast.makeText(getApplicationContext(), getString(R.string.updating_email_failure), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.e(e, "Wrong credentials");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.wrong_credentials), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

            }
        });

        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Timber.w(e, "");
        }
    }

    /**
     * Changes the display name. Only the displayName node under users/<uid> is written; the
     * Firebase Auth profile is not touched. An empty name does nothing.
     */
    private void showChangeFullnameDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.edit_full_name_dialog_title));

        // set view
        final View dialogView = getLayoutInflater().inflate(R.layout.view_profile_update_full_name, null);
        builder.setView(dialogView);

        final EditText fullNameEditText = (EditText) dialogView.findViewById(R.id.fullNameEditText);
        fullNameEditText.setText(mCurrentUser.getDisplayName());
        fullNameEditText.setSelection(fullNameEditText.getText().length());

        // set buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                final String fullName = fullNameEditText.getText().toString();

                if (fullName.length() == 0) {
                    return;
                }

                showProgressDialog();
                FirebaseDatabase.getInstance()
                        .getReference()
                        .child(getString(R.string.API_USERS))
                        .child(mCurrentUser.getUid())
                        .child("displayName")
                        .setValue(fullName)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("Success updating user fullname");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_filename_success), Toast.LENGTH_SHORT).show();
                                // The model changes only on success, then all three name views are
                                // refreshed and the user is posted on RxBus.
                                mCurrentUser.setDisplayName(fullName);
                                EveyApp.getInstance().saveUser(mCurrentUser);
                                toolbarTitleTextView.setText(mCurrentUser.getDisplayName());
                                titleTextView.setText(mCurrentUser.getDisplayName());
                                fullnameTextView.setText(mCurrentUser.getDisplayName());
                                RxBus.getInstance().send(mCurrentUser);
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.d(e, "Failure updating user fullname");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_filename_failure), Toast.LENGTH_SHORT).show();
                            }
                        });
           }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

            }
        });

        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Timber.w(e, "");
        }
    }

    /**
     * Changes the password after signing in again with the stored email and the old password. Only
     * the new and confirmation fields are length-checked, at a minimum of 6 characters, and they
     * must match exactly. No model field changes, because the password is kept only in Firebase
     * Auth.
     */
    private void showChangePasswordDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.change_pwd_dialog_title));

        // set view
        final View dialogView = getLayoutInflater().inflate(R.layout.view_profile_change_password, null);
        builder.setView(dialogView);

        final EditText oldPassworddEditText = (EditText) dialogView.findViewById(R.id.oldPasswordEditText);
        final EditText newPassworddEditText = (EditText) dialogView.findViewById(R.id.newPasswordEditText);
        final EditText confirmPassworddEditText = (EditText) dialogView.findViewById(R.id.confirmPasswordEditText);


        // set buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                final String oldPassword = oldPassworddEditText.getText().toString();
                final String newPassword = newPassworddEditText.getText().toString();
                final String confirmPassword = confirmPassworddEditText.getText().toString();

                if (newPassword.length() < 6 || confirmPassword.length() < 6) {
                    Timber.e("newPassword.length() < 6 || confirmPassword.length() < 6");
                    Toast.makeText(getApplicationContext(), getString(R.string.password_length_failure), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!newPassword.equals(confirmPassword)) {
                    Timber.e("!newPassword.equals(confirmPassword)");
                    Toast.makeText(getApplicationContext(), getString(R.string.new_password_text), Toast.LENGTH_SHORT).show();
                    return;
                }

                showProgressDialog();

                FirebaseAuth.getInstance()
                        .signInWithEmailAndPassword(mCurrentUser.getEmail(), oldPassword)
                        .addOnSuccessListener(new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {

                                FirebaseAuth.getInstance().getCurrentUser().updatePassword(newPassword)
                                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Timber.d("Success updating user password");
                                                dismissProgressDialog();
                                                Toast.makeText(getApplicationContext(), getString(R.string.updating_password_success), Toast.LENGTH_SHORT).show();

                                            }
                                        })
                                        .addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Timber.e(e, "Failure updating user password");
                                                dismissProgressDialog();
                                                Toast.makeText(getApplicationContext(), getString(R.string.updating_password_failure), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.e(e, "Wrong credentials");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.wrong_credentials), Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

            }
        });

        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Timber.w(e, "");
        }
    }

    /**
     * Edits gender with two radio buttons. Each button starts checked only if its label equals the
     * stored gender. With neither checked, OK saves nothing.
     */
    private void showChangeGenderDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.edit_gender_dialog_title));

        // set view
        final View dialogView = getLayoutInflater().inflate(R.layout.view_profile_update_gender, null);
        builder.setView(dialogView);

        final RadioGroup radioGroupGender = (RadioGroup) dialogView.findViewById(R.id.radiogroupGender);
        RadioButton radioGenderMale   = (RadioButton) dialogView.findViewById(R.id.radioGenderMale);
        RadioButton radioGenderFemale   = (RadioButton) dialogView.findViewById(R.id.radioGenderFemale);

        radioGenderMale.setChecked(TextUtils.equals(mCurrentUser.getGender(), radioGenderMale.getText()));
        radioGenderFemale.setChecked(TextUtils.equals(mCurrentUser.getGender(), radioGenderFemale.getText()));

        // set buttons
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                int selectedId = radioGroupGender.getCheckedRadioButtonId();

                RadioButton gender = (RadioButton) dialogView.findViewById(selectedId);
                // With no button checked there is no gender to save.
                if (gender == null) {
                    return;
                }

                final String genderString = gender.getText().toString();
                // The value saved is R.string.man when the chosen label equals R.string.man_user,
                // and R.string.woman otherwise. The stored and displayed text can therefore differ
                // from the radio label.
                final String _gender = getString (
                        TextUtils.equals(genderString, getString(R.string.man_user))
                                ? R.string.man : R.string.woman
                );
                showProgressDialog();
                FirebaseDatabase.getInstance()
                        .getReference()
                        .child(getString(R.string.API_USERS))
                        .child(mCurrentUser.getUid())
                        .child("gender")
                        .setValue(_gender)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("Success updating user gender");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_gender_success), Toast.LENGTH_SHORT).show();
                                mCurrentUser.setGender(_gender);
                                EveyApp.getInstance().saveUser(mCurrentUser);
                                genderTextView.setText(_gender);

                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.d(e, "Failure updating user gender");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_gender_failure), Toast.LENGTH_SHORT).show();

                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

            }
        });

        try {
            alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            Timber.w(e, "");
        }
    }

    /**
     * Edits the required home address with two spinners, each starting with a hint at position 0.
     * Choosing a municipality rebuilds the district list from that municipality's districts. OK is
     * enabled only when both spinners hold real entries. The OK button is reached through
     * alertDialog, which is assigned when the dialog is created at the end of this method.
     */
    private void showChangeHomeAddressDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.edit_homeAddress_dialog_title));
        View view = getLayoutInflater().inflate(R.layout.view_profile_update_address, null);

        builder.setView(view);

        final Spinner municipalitySpinner = (Spinner) view.findViewById(R.id.municipalitySpinner);
        final Spinner districtSpinner     = (Spinner) view.findViewById(R.id.districtSpinner);
        // The municipality list and each municipality's districts come from
        // Utils.getMunicipalitiesJsonFile; spinner position n maps to list index n - 1.
        final List<MunicipalityModel> municipalities = Utils.getMunicipalitiesJsonFile();

        List<String> municipalitiesName = new ArrayList<>();
        municipalitiesName.add(getString(R.string.municipalityHint));
        for (final MunicipalityModel municipality : municipalities) {
           municipalitiesName.add(municipality.getTitle());
        }

        ArrayAdapter municipalitiesAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_view, municipalitiesName);
        municipalitySpinner.setAdapter(municipalitiesAdapter);

        List<String> districtsName = new ArrayList<>();
        districtsName.add(getString(R.string.districtHint));
        districtAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_view, districtsName);
        districtSpinner.setAdapter(districtAdapter);

        municipalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> districtslist = new ArrayList<>();

                // A real municipality was chosen. OK is enabled at once if the district spinner
                // already holds a real district, before the district list is replaced below.
                if (!municipalitySpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
                    if (!districtSpinner.getSelectedItem().equals(getString(R.string.districtHint))){
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                    for (final MunicipalityModel municipality : municipalities) {
                        if (municipality.getTitle().equals(parent.getSelectedItem().toString())) {
                            districtslist.add(getString(R.string.districtHint));
                            // Stores this municipality's districts for the OK handler, which
                            // indexes them with the district position minus one.
                            mDistricts = municipality.getDistricts();
                            for (final DistrictModel district : mDistricts) {
                                districtslist.add(district.getLibelle());
                            }

                            districtAdapter = new ArrayAdapter<String >(getApplicationContext(), R.layout.spinner_view, districtslist);
                            districtSpinner.setAdapter(districtAdapter);
                            // Preselects the saved home district. Only when it is found at a real
                            // entry (position above 0) is its topic recorded as the old topic to
                            // remove on OK.
                            if (!TextUtils.equals(mCurrentUser.getHomeDistrict(), "")) {
                                districtSpinner.setSelection(districtAdapter.getPosition(mCurrentUser.getHomeDistrict()));
                                if (districtSpinner.getSelectedItemPosition() > 0)
                                    oldDistrictTopic   = "c_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() - 1).getId() + "_"
                                                              + mDistricts.get(districtSpinner.getSelectedItemPosition() -1).getId();
                            }

                            break;
                        }
                    }
                }else{
                    // The hint is selected again. The shown item view of each spinner is flagged
                    // with an empty error, the districts are reset to the hint alone, and OK is
                    // disabled.
                    TextView municipalityErrorText = (TextView) municipalitySpinner.getChildAt(0);
                    municipalityErrorText.setError("");
                    TextView districtErrorText = (TextView) districtSpinner.getChildAt(0);
                    districtErrorText.setError("");
                    districtslist.clear();
                    districtslist.add(getString(R.string.districtHint));
                    districtAdapter = new ArrayAdapter<String >(getApplicationContext(), R.layout.spinner_view, districtslist);
                    districtSpinner.setAdapter(districtAdapter);
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        districtSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // OK follows the district choice: enabled for a real district, disabled with an
                // error flag on the hint. The null check covers a spinner that has no shown item
                // view yet.
                if (!districtSpinner.getSelectedItem().equals(getString(R.string.districtHint))) {
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);

                }else{
                    TextView errorText = (TextView) districtSpinner.getChildAt(0);
                    if (errorText != null)
                        errorText.setError("");
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        // This selection fires the municipality listener above. That listener rebuilds the
        // district list and preselects the saved home district. The old district topic starts
        // unset, so one recorded by the office dialog is not removed here.
        oldDistrictTopic = null;
        if (!TextUtils.equals(mCurrentUser.getHomeMunicipality(), "")) {
            municipalitySpinner.setSelection(municipalitiesAdapter.getPosition(mCurrentUser.getHomeMunicipality()));
        }

        // spinner position 0 is the hint, so the municipality index is position - 1
        int municipalityPosition = municipalitySpinner.getSelectedItemPosition();
        // If the saved municipality was found at position 4, the list index is 3 and the topic
        // uses that municipality's id. With the hint still selected, index 0 is used.
        oldMunicipalityTopic = "m_" + municipalities.get(municipalityPosition < 1 ?  0 : municipalityPosition - 1).getId();

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

                // Ignores OK while either spinner still shows its hint. The OK button is normally
                // disabled in that state anyway.
                if (districtSpinner.getSelectedItem().equals(getString(R.string.districtHint)) || municipalitySpinner.getSelectedItem().equals(getString(R.string.municipalityHint))){
                    return;
                }
                // The model changes before the database write, so a failed write leaves these new
                // values in memory without saving them through EveyApp or showing them.
                mCurrentUser.setHomeMunicipality(municipalitySpinner.getSelectedItem().toString());
                mCurrentUser.setHomeDistrict(districtSpinner.getSelectedItem().toString());

                // With the municipality at position 3, whose entry has id 12, and the district at
                // position 2, whose entry has id 5, the topics are "m_12" and "c_12_5".
                String municipalityTopic = "m_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() -1).getId();
                String districtTopic = "c_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() -1).getId() + "_"
                                            + mDistricts.get(districtSpinner.getSelectedItemPosition() -1).getId();

                // Old topics are removed before new ones are added. The contains checks keep a
                // topic from being added twice when the address is unchanged.
                if (mCurrentUser.getTopics() != null && mCurrentUser.getTopics().contains(oldMunicipalityTopic))
                    mCurrentUser.removeTopic(oldMunicipalityTopic);

                if (mCurrentUser.getTopics() != null && mCurrentUser.getTopics().contains(oldDistrictTopic))
                    mCurrentUser.removeTopic(oldDistrictTopic);

                if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(municipalityTopic))
                    mCurrentUser.addTopic(municipalityTopic);

                if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(districtTopic))
                    mCurrentUser.addTopic(districtTopic);


                // Writes the whole user object to users/<uid>, so addresses and topics are saved
                // in one write.
                FirebaseDatabase.getInstance()
                        .getReference()
                        .child(getString(R.string.API_USERS))
                        .child(mCurrentUser.getUid())
                        .setValue(mCurrentUser)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("Success updating user gender");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_address_success), Toast.LENGTH_SHORT).show();
                                EveyApp.getInstance().saveUser(mCurrentUser);
                                homeAddressTextView.setText(mCurrentUser.getHomeDistrict() + " ," + mCurrentUser.getHomeMunicipality());


                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.e(e, "Failure updating user gender");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_address_failure), Toast.LENGTH_SHORT).show();

                            }
                        });
            }
        });

        // Cancel has no listener; the button only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);

        try{
            alertDialog = builder.create();
            alertDialog.show();
        }catch(Exception e){
            Timber.w(e, "");
        }
    }

    /**
     * Edits the optional office address with the same layout and data as the home dialog. Here
     * either spinner may stay on its hint, OK is never disabled, and a hint is saved as an empty
     * string.
     */
    private void showChangeOfficeAddressDialog(){
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                Timber.w(e, "");
            }
        }
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle(getString(R.string.edit_officeAddress_dialog_title));
        View view = getLayoutInflater().inflate(R.layout.view_profile_update_address, null);

        builder.setView(view);

        final Spinner municipalitySpinner = (Spinner) view.findViewById(R.id.municipalitySpinner);
        final Spinner districtSpinner     = (Spinner) view.findViewById(R.id.districtSpinner);
        final List<MunicipalityModel> municipalities = Utils.getMunicipalitiesJsonFile();
        List<String> municipalitiesName = new ArrayList<>();
        municipalitiesName.add(getString(R.string.municipalityHint));
         for(final MunicipalityModel municipality : municipalities) {
            municipalitiesName.add(municipality.getTitle());
         }


        ArrayAdapter<String> municipalitiesAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_view, municipalitiesName);
        municipalitySpinner.setAdapter(municipalitiesAdapter);

        List<String> districtsName = new ArrayList<>();
        districtsName.add(getString(R.string.districtHint));
        districtAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_view, districtsName);
        districtSpinner.setAdapter(districtAdapter);

        municipalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> districtslist = new ArrayList<>();
                if (!municipalitySpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
                    for (final MunicipalityModel municipality : municipalities) {
                        if (municipality.getTitle().equals(parent.getSelectedItem().toString())) {

                            districtslist.add(getString(R.string.districtHint));
                            mDistricts = municipality.getDistricts();

                            for (final DistrictModel district : mDistricts) {
                                districtslist.add(district.getLibelle());
                            }

                            // The district list is rebuilt for the chosen municipality. The saved
                            // office district is preselected when there is one, and its topic is
                            // recorded as the old topic only when it is found at a real entry.
                            districtAdapter = new ArrayAdapter<String >(getApplicationContext(), R.layout.spinner_view, districtslist);
                            districtSpinner.setAdapter(districtAdapter);
                            if (!TextUtils.equals(mCurrentUser.getOfficeDistrict(), "")) {
                                districtSpinner.setSelection(districtAdapter.getPosition(mCurrentUser.getOfficeDistrict()));
                                if (districtSpinner.getSelectedItemPosition() > 0)
                                    oldDistrictTopic   = "c_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() - 1).getId() + "_"
                                            + mDistricts.get(districtSpinner.getSelectedItemPosition() -1).getId();
                            } else {
                                // With no saved office district, the district spinner is given no
                                // real entry from the saved data.
                                districtSpinner.setSelection(-1);
                            }
                            break;
                        }
                    }
                }
                else
                {
                    // Choosing the municipality hint leaves only the district hint.
                    districtslist.clear();
                    districtslist.add(getString(R.string.districtHint));
                    districtAdapter = new ArrayAdapter<String >(getApplicationContext(), R.layout.spinner_view, districtslist);
                    districtSpinner.setAdapter(districtAdapter);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Both old topics start unset, so the ones recorded by the home dialog are not removed.
        oldMunicipalityTopic = null;
        oldDistrictTopic = null;
        if (!TextUtils.equals(mCurrentUser.getOfficeMunicipality(), "")) {
            municipalitySpinner.setSelection(municipalitiesAdapter.getPosition(mCurrentUser.getOfficeMunicipality()));
            // The old municipality topic is taken from the saved office municipality's position
            // minus one, as in the home dialog.
            oldMunicipalityTopic   = "m_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() - 1).getId();
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, final int which) {

                // A spinner left on its hint clears the matching office field to the empty string.
                if(municipalitySpinner.getSelectedItem().toString().equals(getString(R.string.municipalityHint)))
                    mCurrentUser.setOfficeMunicipality("");
                else
                    mCurrentUser.setOfficeMunicipality(municipalitySpinner.getSelectedItem().toString());

                if(districtSpinner.getSelectedItem().toString().equals(getString(R.string.districtHint)))
                    mCurrentUser.setOfficeDistrict("");
                else
                    mCurrentUser.setOfficeDistrict(districtSpinner.getSelectedItem().toString());

                // Each topic stays an empty string while its spinner is on the hint. The district
                // topic also uses the municipality position, so it relies on a real municipality
                // being chosen whenever a real district is.
                String municipalityTopic = "" , districtTopic = "";
                if (municipalitySpinner.getSelectedItemPosition() > 0)
                  municipalityTopic = "m_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() -1).getId();
                if (districtSpinner.getSelectedItemPosition() > 0)
                  districtTopic = "c_" + municipalities.get(municipalitySpinner.getSelectedItemPosition() -1).getId() + "_"
                        + mDistricts.get(districtSpinner.getSelectedItemPosition() -1).getId();

                if (mCurrentUser.getTopics() != null && mCurrentUser.getTopics().contains(oldMunicipalityTopic))
                    mCurrentUser.removeTopic(oldMunicipalityTopic);

                if (mCurrentUser.getTopics() != null && mCurrentUser.getTopics().contains(oldDistrictTopic))
                    mCurrentUser.removeTopic(oldDistrictTopic);

                if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(municipalityTopic))
                    mCurrentUser.addTopic(municipalityTopic);

                if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(districtTopic))
                    mCurrentUser.addTopic(districtTopic);

                FirebaseDatabase.getInstance()
                        .getReference()
                        .child(getString(R.string.API_USERS))
                        .child(mCurrentUser.getUid())
                        .setValue(mCurrentUser)
                        .addOnSuccessListener(new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("Success updating user office Address");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_address_success), Toast.LENGTH_SHORT).show();
                                EveyApp.getInstance().saveUser(mCurrentUser);
                                // Same three-case display rule as in onCreate.
                                if (mCurrentUser.getOfficeDistrict().isEmpty()){
                                    if (mCurrentUser.getOfficeMunicipality().isEmpty())
                                        officeAddressTextView.setText(getString(R.string.not_specified));
                                    else officeAddressTextView.setText(mCurrentUser.getOfficeMunicipality());
                                }else {
                                    officeAddressTextView.setText(mCurrentUser.getOfficeMunicipality() + "," + mCurrentUser.getOfficeDistrict());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Timber.d(e, "Failure updating user gender");
                                dismissProgressDialog();
                                Toast.makeText(getApplicationContext(), getString(R.string.updating_address_failure), Toast.LENGTH_SHORT).show();

                            }
                        });
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, final int which) {

            }
        });

        try{
            alertDialog = builder.create();
            alertDialog.show();
        }catch(Exception e){
            Timber.w(e, "");
        }
    }


    /**
     * Dispatches each tap by view id to its dialog. The avatar and birth date cases are built
     * inline here.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatarImageView:
                // The menu has two entries, camera then gallery, matching the positions handled
                // below.
                DialogUtils.DialogMenuItem[] items = new DialogUtils.DialogMenuItem[]{
                        new DialogUtils.DialogMenuItem(null, getString(R.string.menu_camera)),
                        new DialogUtils.DialogMenuItem(null, getString(R.string.menu_gallery))
                };
                final Activity activity  = this;
                DialogUtils.showMenuDialog(this, getString(R.string.updatephoto_menu_title), items, new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // i is the position in the menu: 0 camera, 1 gallery
                        switch (i) {
                            case 0:
                                // The camera choice does nothing unless the device has a camera
                                // and some activity handles ACTION_IMAGE_CAPTURE.
                                if(Utils.deviceHasCamera(activity)
                                        && Utils.isIntentAvailable(activity, MediaStore.ACTION_IMAGE_CAPTURE)){
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.CAMERA};
                                    // On Android M and later, a missing storage or camera
                                    // permission is requested here with RC_STORAGE_PERMS, and the
                                    // camera does not open. A later grant goes to
                                    // updateUserAvatarFromCamera, so the user taps again to take
                                    // the photo.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(activity, perms)) {
                                        EasyPermissions.requestPermissions(activity,
                                                getString(R.string.rationale_storage), RC_STORAGE_PERMS, perms);
                                    }
                                    else {
                                        // The camera writes to this one fixed file every time, and
                                        // the result is read back through mPhotoUri. The
                                        // "com.solvelia.provider" authority must match the
                                        // FileProvider declared for the app, or getUriForFile
                                        // throws.
                                        File photoFile = new File(Environment.getExternalStorageDirectory(),  "PICTURE.jpg");
                                        mPhotoUri = FileProvider.getUriForFile(ProfileActivity.this,
                                                "com.solvelia.provider",
                                                photoFile);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);

                                        startActivityForResult(intent, ITEM_CAMERA);
                                    }

                                }
                                break;

                            case 1:
                                // The gallery choice opens only if some activity handles
                                // ACTION_PICK. Its result returns with ITEM_GALLERY.
                                if(Utils.isIntentAvailable(activity, Intent.ACTION_PICK)){
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");

                                    startActivityForResult(intent, ITEM_GALLERY);
                                }
                                break;
                        }
                    }
                });
                break;

            case R.id.emailEdit:
                showChangeEmailDialog();
                break;

            case R.id.passwordChange:
                showChangePasswordDialog();
                break;
            case R.id.generateQrCodeImageView:
                showUserQrCodeDialog();
                break;
            case R.id.fullNameEditTextView:
                showChangeFullnameDialog();
                break;

            case R.id.genderEdit:
                showChangeGenderDialog();

                break;
            case R.id.homeAddressEdit:
                showChangeHomeAddressDialog();

                break;

            case R.id.officeAddressEdit:
                showChangeOfficeAddressDialog();

                break;
            // Opens a date picker on the stored birth date, limited to dates from January 1, 1900
            // up to now. Only year, month and day of minCalendar are set, so its time of day stays
            // the current one.
            case R.id.birthDateEdit:
                final Calendar today = Calendar.getInstance();
                final Calendar minCalendar = Calendar.getInstance();
                final Calendar birthDayCalendar = Calendar.getInstance();

                birthDayCalendar.setTimeInMillis(birthDateTimestamp);
                minCalendar.set(Calendar.YEAR, 1900);
                minCalendar.set(Calendar.MONTH, Calendar.JANUARY);
                minCalendar.set(Calendar.DAY_OF_MONTH, 1);


                final Activity birthdateActivity  = this;
                DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // DatePicker months start at 0 like Calendar's, so they pass straight
                        // through. Picking March 15, 1990 gives month 2 and stores "1990-03-15".
                        Calendar selectedCalendar = Calendar.getInstance();
                        selectedCalendar.set(Calendar.YEAR, year);
                        selectedCalendar.set(Calendar.MONTH, month);
                        selectedCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        // The timestamp changes as soon as a date is picked, even if the write
                        // below then fails, so the next picker opens on the new date.
                        birthDateTimestamp = selectedCalendar.getTimeInMillis();


                        final String dataBirthDate = Utils.timestampToDate(birthDateTimestamp, BIRTH_DATA_FORMAT, Locale.getDefault(), TimeZone.getDefault());
                        final String uiBirthDate = Utils.timestampToDate(birthDateTimestamp, BIRTH_UI_FORMAT, Locale.getDefault(), TimeZone.getDefault());
                        showProgressDialog();
                        FirebaseDatabase.getInstance()
                                .getReference()
                                .child(getString(R.string.API_USERS))
                                .child(mCurrentUser.getUid())
                                .child("dateOfBirth")
                                .setValue(dataBirthDate)
                                .addOnSuccessListener(new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Timber.d("Success updating user Birthdate");
                                        dismissProgressDialog();
                                        Toast.makeText(birthdateActivity, getString(R.string.update_birthdate_success), Toast.LENGTH_SHORT).show();
                                        // The model and the screen update only after the database
                                        // accepts the new date.
                                        mCurrentUser.setDateOfBirth(dataBirthDate);
                                        EveyApp.getInstance().saveUser(mCurrentUser);
                                        birthDateTextView.setText(uiBirthDate);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Timber.d(e, "Failure updating user Birthdate");
                                        dismissProgressDialog();
                                        Toast.makeText(birthdateActivity, getString(R.string.update_birthdate_failure), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }, birthDayCalendar.get(Calendar.YEAR), birthDayCalendar.get(Calendar.MONTH), birthDayCalendar.get(Calendar.DAY_OF_MONTH));

                // Both limits are set before show, so dates outside 1900 to today cannot be
                // picked.
                datePickerDialog.getDatePicker().setMaxDate(today.getTimeInMillis());
                datePickerDialog.getDatePicker().setMinDate(minCalendar.getTimeInMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    datePickerDialog.getDatePicker().setFirstDayOfWeek(Calendar.MONDAY);

                datePickerDialog.show();

                break;
        }
    }
    /**
     * Called for any granted request. Both requests use RC_STORAGE_PERMS, so this always reruns
     * the storage check and upload, which does nothing while mPhotoUri is null.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        updateUserAvatarFromCamera();
    }


    /**
     * A denial does nothing and shows no message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
