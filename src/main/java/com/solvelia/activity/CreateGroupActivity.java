/*
 * Screen for creating a group: it gathers a name, an access mode (public, one shared password, or
 * a number of random passwords), an optional photo from the camera or gallery, and the users to
 * invite. The create menu action validates the form and builds a GroupModel.
 * showConfirmationDialog then writes any random passwords, saves the group through FirebaseHelper,
 * optionally uploads the photo with uploadFromUri, and ends in completeGroup, which links members,
 * sends invitations and finishes. State shared across these steps: mFileUri (the chosen photo),
 * selectedUsers (mirrored by the chips view) and the municipality and district lists behind the
 * spinners. Taking a photo needs storage permission first.
 */
package com.solvelia.activity;

import android.Manifest;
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
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.FirebaseHelper;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.DistrictModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.MunicipalityModel;
import com.solvelia.model.UserModel;
import com.solvelia.view.ChipsTextView;
import com.solvelia.view.PasswordInputView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * Acts as the click listener for the photo and the invite button, receives EasyPermissions
 * results, and handles taps on user chips.
 */
public class CreateGroupActivity extends BaseActivity implements View.OnClickListener,
        EasyPermissions.PermissionCallbacks, ChipsTextView.LabelClickListener {

    /**
     * Bundle keys used by onSaveInstanceState and onCreate to carry both photo URIs across
     * recreation.
     */
    private static final String KEY_FILE_URI = "key_file_uri";
    private static final String KEY_CAMERA_URI = "key_camera_uri";
    private static final int RC_STORAGE_PERMS = 100;
    /**
     * Each activity started for a result uses its own request code, so onActivityResult can tell
     * camera, gallery and invite results apart.
     */
    private static final int RC_TAKE_PICTURE = 200;
    private static final int RC_GALLERY_PHOTO = 201;
    private static final int REQUEST_USERS_TO_INVITE = 202;
    /**
     * Districts of the last municipality picked in the spinner; replaced each time a specific
     * municipality is selected.
     */
    private List<DistrictModel> districts = new ArrayList<>();
    private Gson gson = new Gson();
    /**
     * Starts as the municipality adapter; the municipality selection listener later reassigns this
     * same field to each new district adapter.
     */
    private ArrayAdapter<String> adapter;
    private View districtView;
    private Spinner municipalitySpinner, districtSpinner;
    private UserModel mCurrentUser;
    /**
     * The photo to upload with the group; null means no photo. It decides whether the remove
     * option is shown and whether the confirmation flow uploads anything.
     */
    private Uri mFileUri = null;
    // The camera's output file; it becomes mFileUri only when the capture succeeds.
    private Uri mCameraUri = null;
    private MenuItem createOptionButton;
    private TextInputLayout nameInputLayout;
    private TextInputLayout passwordInputLayout;
    private PasswordInputView passwordInputView;
    private EditText nameEditText;
    private TextInputEditText randomCountEditText;
    private RadioButton publicRadioButton, passwordRadioButton, randomRadioButton;
    private TextInputLayout randomInputLayout;
    private ChipsTextView chipsTextView;
    private ImageView photoImageView;
    /**
     * Parsed from the municipalities file in initializeSpinners; spinner entries from position 2
     * onward follow this list's order.
     */
    private List<MunicipalityModel> municipalities;
    /**
     * Users to invite, kept in step with the chips in chipsTextView: both are rebuilt from the
     * picker result and both lose an entry when a chip is tapped.
     */
    private List<UserModel> selectedUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);

        // Restore instance state
        if (savedInstanceState != null) {
            // Restores the URIs saved in onSaveInstanceState, so a photo taken while the activity
            // was recreated can still be loaded.
            mFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            mCameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        }
        // Must be set before initializeSpinners, which reads the user's home municipality and
        // district from it.
        mCurrentUser = EveyApp.getInstance().getCurrentUser();

        setupActionBar();

        photoImageView = (ImageView) findViewById(R.id.photoImageView);
        nameInputLayout = (TextInputLayout) findViewById(R.id.nameInputLayout);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        chipsTextView = (ChipsTextView) findViewById(R.id.chipsTextView);
        publicRadioButton = (RadioButton) findViewById(R.id.publicRadioButton);
        passwordRadioButton = (RadioButton) findViewById(R.id.passwordRadioButton);
        randomRadioButton = (RadioButton) findViewById(R.id.randomRadioButton);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        passwordInputView = (PasswordInputView) findViewById(R.id.passwordInputView);
        randomInputLayout = (TextInputLayout) findViewById(R.id.randomInputLayout);
        randomCountEditText = (TextInputEditText) findViewById(R.id.randomCountEditText);
        municipalitySpinner = (Spinner) findViewById(R.id.municipalitySpinner);
        districtSpinner = (Spinner) findViewById(R.id.districtSpinner);
        districtView = findViewById(R.id.districtView);

        passwordInputView.hideInputText();
        // Chip taps reach onUserLabelClicked; photo and invite button clicks reach onClick.
        chipsTextView.registerLabelClickListener(this);
        photoImageView.setOnClickListener(this);
        findViewById(R.id.inviteUsersButton).setOnClickListener(this);

        // Municipality and District Spinners
        initializeSpinners();

        // Leaving password mode clears the typed password and its error, so neither a stale value
        // nor an old error reaches validation when another mode is picked.
        passwordRadioButton.setOnCheckedChangeListener(new
                                                               CompoundButton
                                                                       .OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            passwordInputLayout.setVisibility(View.VISIBLE);
                        } else {
                            passwordInputView.setText("");
                            passwordInputLayout.setVisibility(View.GONE);
                            passwordInputLayout.setErrorEnabled(false);
                            passwordInputLayout.setError("");
                        }
                    }
                }

        );

        // Same as the password listener: unchecking random mode empties the count field and hides
        // its error.
        randomRadioButton.setOnCheckedChangeListener(new
                                                             CompoundButton
                                                                     .OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            randomInputLayout.setVisibility(View.VISIBLE);
                        } else {
                            randomCountEditText.setText("");
                            randomInputLayout.setVisibility(View.GONE);
                            randomInputLayout.setErrorEnabled(false);
                            randomInputLayout.setError("");
                        }
                    }
                }

        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_group_menu, menu);
        // Kept so the confirmation flow can hide the create action while a group is being saved;
        // it exists only after the menu has been inflated.
        createOptionButton = menu.findItem(R.id.menu_action_create);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills both spinners with a fixed layout: position 0 is the hint, position 1 is "all", and
     * real entries start at position 2.
     */
    public void initializeSpinners() {
        municipalities = Utils.getMunicipalitiesJsonFile();

        List<String> municipalityStringsList = new ArrayList<>();
        municipalityStringsList.add(getString(R.string.municipalityHint));
        municipalityStringsList.add(getString(R.string.all));

        for (MunicipalityModel municipalityModel : municipalities) {
            municipalityStringsList.add(municipalityModel.getTitle());
        }
        adapter = new ArrayAdapter<>(
                getApplicationContext(), R.layout.spinner_view,
                municipalityStringsList);
        municipalitySpinner.setAdapter(adapter);

        List<String> districtStringsList = new ArrayList<>();
        districtStringsList.add(getString(R.string.districtHint));
        districtStringsList.add(getString(R.string.all));

        ArrayAdapter districtAdapter = new ArrayAdapter<>(
                getApplicationContext(), R.layout.spinner_view,
                districtStringsList);

        districtSpinner.setAdapter(districtAdapter);

        // Preselects the user's home municipality when one is stored; adapter.getPosition matches
        // the title text exactly.
        if (!TextUtils.equals(mCurrentUser.getHomeMunicipality(), "")) {
            municipalitySpinner.setSelection(
                    adapter.getPosition(
                            mCurrentUser.getHomeMunicipality()));
        }

        // The spinner is hidden and moved to position 1 ("all"), which replaces any
        // home-municipality selection made just above.
        municipalitySpinner.setVisibility(View.GONE);
        municipalitySpinner.setSelection(1);

        // Rebuilds the district spinner whenever the municipality changes, choosing between hint,
        // "all" and a specific municipality by comparing the selected text.
        municipalitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                List<String> districStringArrayList = new ArrayList<>();

                // Hint selected: the district list is cut down to its own hint, so no district can
                // be chosen.
                if ((municipalitySpinner.getSelectedItem()).equals(
                        getString(R.string.municipalityHint))) {

                    districStringArrayList.clear();
                    districStringArrayList.add(getString(R.string.districtHint));
                    adapter = new ArrayAdapter<>(
                            getApplicationContext(), R.layout.spinner_view,
                            districStringArrayList);
                    districtSpinner.setAdapter(adapter);
                } else if (municipalitySpinner.getSelectedItem().toString().equals(
                        getString(R.string.all))) {
                    districtView.setVisibility(View.GONE);
                } else {
                    districtView.setVisibility(View.VISIBLE);
                    // Finds the municipality whose title matches the selection, rebuilds the
                    // district list as hint, "all" and its districts, and stops at the first
                    // match.
                    for (MunicipalityModel municipalityModel : municipalities) {
                        if (municipalityModel.getTitle().equals(
                                parent.getSelectedItem().toString())) {

                            districStringArrayList.add(getString(R.string.districtHint));
                            districStringArrayList.add(getString(R.string.all));
                            districts =
                                    municipalityModel.getDistricts();

                            for (DistrictModel district : districts) {
                                districStringArrayList.add(district.getLibelle());
                            }
                            districtView.setVisibility(View.VISIBLE);
                            adapter = new ArrayAdapter<>(
                                    getApplicationContext(),
                                    R.layout.spinner_view,
                                    districStringArrayList);
                            districtSpinner.setAdapter(adapter);
                            // Preselects the user's home district when one is stored; with no
                            // stored district the position passed is -1.
                            districtSpinner.setSelection(
                                    TextUtils.isEmpty(mCurrentUser.getHomeDistrict()) ? -1 :
                                            adapter
                                                    .getPosition(
                                                            mCurrentUser.getHomeDistrict()));
                            break;
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // mCameraUri is saved because the camera app writes to the URI handed over as
        // EXTRA_OUTPUT and returns no data, so the activity may be recreated before
        // RC_TAKE_PICTURE arrives. Without this the result would find mCameraUri null.
        out.putParcelable(KEY_FILE_URI, mFileUri);
        out.putParcelable(KEY_CAMERA_URI, mCameraUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Dispatches on the request code given to startActivityForResult; codes other than the
        // three handled here are ignored.
        switch (requestCode) {
            case RC_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // The capture result carries no data because the image went to mCameraUri, so
                    // success means that URI now holds the photo.
                    if (mCameraUri != null) {
                        mFileUri = mCameraUri;
                        loadGroupPhoto(mFileUri);

                    } else {
                        Timber.w("File URI is null");
                    }

                } else {
                    Toast.makeText(CreateGroupActivity.this,
                            getString(R.string.taking_picture_failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case RC_GALLERY_PHOTO:
                // A gallery pick returns the chosen image's URI in the intent data; a missing
                // intent or URI is treated the same as a cancel.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mFileUri = data.getData();
                    loadGroupPhoto(mFileUri);
                } else {
                    Toast.makeText(CreateGroupActivity.this,
                            getString(R.string.fetching_picture_failed),
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_USERS_TO_INVITE:
                // Chips and list are cleared before the result code is checked, so a cancelled or
                // empty picker result leaves no users selected.
                chipsTextView.clear();
                selectedUsers.clear();

                if (resultCode == RESULT_OK && data != null && data.hasExtra
                        ("key_selected_users")) {

                    String selectedUsersJson = data.getStringExtra("key_selected_users");
                    //noinspection unchecked,serial
                    List<UserModel> selectedList = gson.fromJson(selectedUsersJson,
                            new
                                    TypeToken<List<UserModel>>() {
                                    }.getType());
                    if (selectedList != null) {
                        for (int u = 0; u < selectedList.size(); u++) {
                            final UserModel userModel = selectedList.get(u);
                            selectedUsers.add(userModel);
                            // Each chip is added first without a photo so the user appears at
                            // once; the avatar comes in afterwards.
                            chipsTextView.addLabelWithPhoto(userModel, null, true);
                            // Loaded with the application context, so the request is not tied to
                            // this activity's lifecycle. Disk caching keeps the source image for
                            // later use.
                            Glide.with(EveyApp.getInstance())
                                    .load(userModel.getAvatarUrl())
                                    .asBitmap()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .error(R.drawable.default_avatar)
                                    .into(new SimpleTarget<Bitmap>() {
                                        @Override
                                        public void onResourceReady(Bitmap bitmap,
                                                                    GlideAnimation<? super Bitmap>
                                                                            glideAnimation) {
                                            // A chip cannot be updated in place, so it is removed
                                            // and added again with the loaded bitmap.
                                            chipsTextView.removeLabel(userModel);
                                            chipsTextView.addLabelWithPhoto(
                                                    userModel, bitmap, true);

                                        }
                                    });
                        }
                    }

                }
                break;
            default:
        }
    }

    /**
     * Uses a close icon as the up button with no title; pressing it goes through
     * onOptionsItemSelected and ends the activity without saving.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            }
        }
    }

    /**
     * Shows the chosen photo in the image view. The target is fixed at 500 by 500, so Glide
     * decodes a bitmap scaled for that size rather than the full image. Each callback writes to
     * the view directly: placeholder while loading, placeholder again on failure, bitmap on
     * success.
     */
    private void loadGroupPhoto(Uri fileUri) {
        Glide.with(this)
                .load(fileUri)
                .asBitmap()
                .error(R.drawable.image_placeholder)
                .placeholder(R.drawable.image_placeholder)
                .into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        photoImageView.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        photoImageView.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        Timber.d("onResourceReady");
                        photoImageView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Quits without a message when there is no camera or no app for ACTION_IMAGE_CAPTURE. From
     * Android M on, missing storage permissions are requested and the method returns;
     * EasyPermissions calls it again after a grant thanks to the annotation.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void launchCamera() {
        Timber.d("launchCamera");

        // Check if this Android phone has a camera
        if (!Utils.deviceHasCamera(this)) {
            return;
        }

        // Check if any app that can handle the intent ACTION_IMAGE_CAPTURE is available
        if (!Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            return;
        }

        // Ensure permission to read and write external storage is granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.rationale_storage),
                        RC_STORAGE_PERMS,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                );
                return;
            }
        }

        // Start camera
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A fresh random file name under external storage is wrapped by the FileProvider
        // authority, so the camera app gets a content URI it can write to. It is stored in
        // mCameraUri before launch so the result handler knows where the image went.
        mCameraUri = FileProvider.getUriForFile(this,
                "com.solvelia.provider",
                new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() +
                        ".jpg"));
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
    }

    /**
     * Asks the user to confirm before anything is written. Only the publish action's Runnable does
     * work; the edit action passes null. The random count is still the raw text from the form.
     */
    private void showConfirmationDialog(final GroupModel group, final String randomCount) {
        DialogUtils.showAlertDialog(CreateGroupActivity.this,
                R.string.confirm_create_group_title,
                R.string.confirm_create_group_content,
                R.string.publish_action,
                R.string.edit_action,
                true,
                new Runnable() {
                    @Override
                    public void run() {
                        showProgressDialog(getString(R.string.creating_group));
                        // Hidden while saving so the create action cannot start a second save; it
                        // comes back only when saving the group fails.
                        createOptionButton.setVisible(false);

                        // The count was already validated for random mode. In other modes the
                        // field is empty, parsing throws, and value stays 0, so no passwords are
                        // made. Example: "" gives 0 and nothing is written, while "5" asks for 5
                        // passwords.
                        int value = 0;
                        try {
                            value = Integer.valueOf(randomCount);
                        } catch (NumberFormatException e) {
                            Timber.w(e, "Invalid total number of voters");
                        }

                        if (value > 0) {
                            Set<String> passwords = Utils.generateRandomPassword(value);
                            // Random passwords live under the group passwords node keyed by group
                            // id, one child per password with value false.
                            DatabaseReference passwordRef =
                                    FirebaseDatabase.getInstance()
                                            .getReference()
                                            .child(getString(R.string.API_GROUP_PASSWORDS))
                                            .child(group.getId());
                            for (String password : passwords) {
                                // These writes start before the group itself is saved and do not
                                // wait for it.
                                passwordRef.child(password).setValue(false);
                            }
                        }

                        // Finish if no photo
                        FirebaseHelper.setGroup(group)
                                .addOnSuccessListener(CreateGroupActivity.this,
                                        new OnSuccessListener<Void>() {
                                            @Override
                                            public void onSuccess(Void aVoid) {
                                                Timber.d("addGroup - onSuccess");

                                                sendJoinGroupPush(group);
                                                // With a photo, finishing waits for the upload to
                                                // end; uploadFromUri dismisses the progress dialog
                                                // itself. Without a photo the dialog is dismissed
                                                // here before finishing.
                                                if (mFileUri != null) {
                                                    uploadFromUri(mFileUri, group.getId(),
                                                            new OnSuccessListener<UploadTask
                                                                    .TaskSnapshot>() {
                                                                @Override
                                                                public void onSuccess(
                                                                        UploadTask.TaskSnapshot
                                                                                taskSnapshot) {
                                                                    Timber.d("onSuccess loading " +
                                                                            "photo");

                                                                    Timber.d
                                                                            ("Download url: %s",
                                                                                    taskSnapshot
                                                                                            .getMetadata().getDownloadUrl().toString());
                                                                    // The upload's download URL becomes the group's
                                                                    // image field and is then written to the saved group
                                                                    // through FirebaseHelper.
                                                                    group.setImage(taskSnapshot
                                                                            .getMetadata()
                                                                            .getDownloadUrl()
                                                                            .toString());
                                                                    FirebaseHelper.setGroupImage
                                                                            (group,
                                                                                    group.getImage());

                                                                    completeGroup(group);
                                                                }
                                                            }, new OnFailureListener() {
                                                                @Override
                                                                public void onFailure(@NonNull Exception e) {
                                                                    // The group is saved, so it is
                                                                    // completed without its photo.
                                                                    Toast.makeText(CreateGroupActivity.this,
                                                                            getString(R.string.unable_upload_photo),
                                                                            Toast.LENGTH_SHORT).show();
                                                                    completeGroup(group);
                                                                }
                                                            });
                                                } else {
                                                    dismissProgressDialog();
                                                    completeGroup(group);
                                                }

                                            }
                                        })
                                .addOnFailureListener(CreateGroupActivity.this,
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                Timber.e(e, "addGroup - onFailure");
                                                createOptionButton.setVisible(true);
                                                dismissProgressDialog();
                                                Toast.makeText(CreateGroupActivity.this,
                                                        getString(R.string.failed_creating_group),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        });


                    }
                },
                null);
    }

    private void sendJoinGroupPush(GroupModel group) {
        String currentUserId = mCurrentUser.getUid();
        String municipalityId = null;
        String districtId = null;

        if (municipalitySpinner.getSelectedItemPosition() > 2) {
            municipalityId = municipalities
                    .get(municipalitySpinner.getSelectedItemPosition() - 2).getId();
        }

        if (districtSpinner.getSelectedItemPosition() > 2) {
            districtId = districts
                    .get(districtSpinner.getSelectedItemPosition() - 2).getId();
        }
    }

    /**
     * Links the members to the saved group, invites the selected users and closes this screen.
     */
    private void completeGroup(GroupModel group) {
        linkMembersToGroup(group);
        NotificationHelper.sendGroupInvitationPush(group, EveyApp.getInstance().getCurrentUser(), selectedUsers);
        // finish runs right after the member writes and the invitation push have been started;
        // none of them is awaited.
        finish();
    }

    /**
     * Records the new group id in the group-id list of the creator and of each invited member. A
     * null group leaves every record untouched.
     */
    private void linkMembersToGroup(final GroupModel group) {
        if (group == null) {
            return;
        }

        final DatabaseReference databaseReference = FirebaseDatabase.getInstance()
                .getReference()
                .child(getString(R.string.API_USERS));

        // Add group to creator group ids
        UserModel currentUser = EveyApp.getInstance().getCurrentUser();
        // The creator's copy is updated in memory, saved through EveyApp, and then its whole
        // groupIds list is written to the database.
        currentUser.addGroupId(group.getId());
        EveyApp.getInstance().saveUser(currentUser);
        databaseReference.child(currentUser.getUid()).child("groupIds")
                .setValue(currentUser.getGroupIds());

        // Add group to the group ids of each member
        List<String> memberIds = group.getMemberIds();
        // Each member is read once from the users node, the group id is added to the copy that was
        // read, and the full list is written back. Members whose record is missing are skipped.
        for (String memberId : memberIds) {
            databaseReference.child(memberId).addListenerForSingleValueEvent(
                    new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            try {
                                UserModel member = dataSnapshot.getValue(UserModel.class);
                                if (member != null) {
                                    member.addGroupId(group.getId());
                                    databaseReference.child(member.getUid()).child("groupIds")
                                            .setValue(member.getGroupIds());
                                }
                            } catch (DatabaseException e) {
                                Timber.e(e);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            Timber.w(databaseError.toException());
                        }
                    });

        }
    }

    /**
     * Upload the given URI for the given group to Firebase Storage
     */
    private void uploadFromUri(final Uri sourceUri, String firebaseId,
                               final OnSuccessListener<UploadTask.TaskSnapshot> successListener,
                               @Nullable final OnFailureListener failureListener) {
        Timber.d("uploadFromUri:src: %s", sourceUri.toString());

        // Reference to store the file at <groups storage>/<groupId>
        final StorageReference photoRef = FirebaseStorage.getInstance()
                .getReference().child(getString(R.string.STORAGE_GROUPS))
                .child(firebaseId);

        Timber.d("uploadFromUri:dst: %s", photoRef.getPath());

        // The progress dialog is dismissed on every outcome of the decode and the upload, right
        // before the matching listener runs.
        showProgressDialog();
        // The image is decoded again at a 500 by 500 target with no disk cache, so the uploaded
        // bytes come from the current content of the URI.
        Glide.with(this)
                .load(sourceUri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        // A photo that cannot be decoded counts as an upload failure, so the
                        // caller's failure listener still completes the group.
                        dismissProgressDialog();
                        if (failureListener != null) {
                            failureListener.onFailure(e);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap bitmap, GlideAnimation glideAnimation) {
                        Timber.d("onResourceReady");

                        // Upload photo
                        byte[] imageData = Utils.convertBitmapToByteArray(bitmap, 100);

                        // Upload to Firebase
                        photoRef.putBytes(imageData)
                                .addOnSuccessListener(
                                        new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                            @Override
                                            public void onSuccess(UploadTask.TaskSnapshot
                                                                          taskSnapshot) {
                                                Timber.d("Success photo upload");
                                                dismissProgressDialog();
                                                // The success listener is checked for null even
                                                // though only the failure listener is marked
                                                // nullable.
                                                if (successListener != null) {
                                                    successListener.onSuccess(taskSnapshot);
                                                }
                                            }
                                        })
                                .addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(@NonNull Exception e) {
                                                // Upload failed
                                                Timber.e(e, "Failure photo upload");
                                                dismissProgressDialog();
                                                if (failureListener != null) {
                                                    failureListener.onFailure(e);
                                                }
                                            }
                                        });

                    }
                });

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Results are forwarded to EasyPermissions, which fires the @AfterPermissionGranted method
        // (launchCamera) when the request code matches and all permissions were granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing extra is done on grant; the annotated launchCamera handles it. On denial the camera
     * is simply not started.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        // The up button leaves without saving.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.menu_action_create) {
            // Every check below runs, even after one fails, so all invalid fields show their
            // errors together.
            String groupName = nameEditText.getText().toString().trim();
            String password = passwordInputView.getText().toString();
            String randomCount = randomCountEditText.getText().toString();
            boolean valid = true;

            // The trimmed name must have at least 2 characters: "A" or " A " fails, "AB" passes.
            if (groupName.length() <= 1) {
                nameEditText.requestFocus();
                nameInputLayout.setErrorEnabled(true);
                nameInputLayout.setError(getString(R.string.group_name_input_invalid));
                valid = false;
            }

            // A password is required only in password mode and must be at least 6 characters.
            if (passwordRadioButton.isChecked() && password.length() < 6) {
                Timber.w("passwordRadioButton.isChecked() && password.length() < 6");
                passwordInputLayout.setErrorEnabled(true);
                passwordInputLayout.setError(getString(R.string.group_password_error));
                valid = false;
            }

            // In random mode the count must be non-empty and above 0; empty text is caught first,
            // before the number is parsed.
            if (randomRadioButton.isChecked() && (TextUtils.isEmpty(randomCount) ||
                    Integer.valueOf(randomCount) <= 0)) {
                Timber.w("randomRadioButton.isChecked() && Integer" +
                        ".valueOf(randomCount) <= 0");
                randomInputLayout.setErrorEnabled(true);
                randomInputLayout.setError(getString(R.string.group_random_count_error));
                valid = false;
            }

            // The hint is the first spinner entry; the error mark is put on the spinner's
            // displayed view, not on a text field.
            if ((municipalitySpinner.getSelectedItem()).equals(
                    getString(R.string.municipalityHint))) {
                TextView errorText = (TextView) municipalitySpinner.getChildAt(0);
                errorText.setError("");
                valid = false;
            }

            // The group is built here but only saved after the user confirms in
            // showConfirmationDialog.
            if (valid) {
                // Create group model
                GroupModel group = new GroupModel(groupName,
                        EveyApp.getInstance().getCurrentUser().getUid(),
                        Utils.getCurrentTimeStamp());
                group.setPublic(publicRadioButton.isChecked());
                // New groups start with both invites and publishing by members turned off.
                group.setAllowInvites(false);
                group.setAllowPublish(false);

                // Public mode sets no password. Random mode stores a fixed marker instead of a
                // real password, since the actual passwords are written to their own node.
                if (passwordRadioButton.isChecked()) {
                    group.setPassword(password);
                } else if (randomRadioButton.isChecked()) {
                    group.setPassword("randomly-generated-passwords");
                }

                // Member ids come from selectedUsers with null users, null ids and repeats
                // skipped, so each id appears once. The creator is passed to the constructor and
                // is not added here.
                group.setMemberIds(new ArrayList<String>());
                for (UserModel selectedUser : selectedUsers) {
                    if (selectedUser != null && selectedUser.getUid() != null && !group
                            .getMemberIds().contains(selectedUser.getUid())) {
                        group.getMemberIds().add(selectedUser.getUid());
                    }
                }

                // Municipality and district are always saved as "all", whatever the spinners show.
                group.setMunicipality("all");
                group.setDistrict("all");

                showConfirmationDialog(group, randomCount);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The photo tap shows a popup of photo actions; the invite button opens the user picker.
        switch (v.getId()) {
            case R.id.photoImageView:
                // Show options for choosing photo
                Utils.hideKeyboard(this);
                PopupMenu popup = new PopupMenu(v.getContext(), v);
                popup.getMenuInflater()
                        .inflate(R.menu.photo_choose_options, popup.getMenu());
                // Removing is offered only when a photo is chosen.
                popup.getMenu().findItem(R.id.action_remove_photo).setVisible(mFileUri != null);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_remove_photo:
                                // Clearing mFileUri means the confirmation flow will skip the
                                // upload.
                                mFileUri = null;
                                photoImageView.setImageResource(R.drawable.image_placeholder);
                                return true;
                            case R.id.action_take_photo:
                                launchCamera();
                                return true;
                            case R.id.action_choose_photo:
                                // Start gallery
                                if (Utils.isIntentAvailable(CreateGroupActivity.this,
                                        Intent.ACTION_PICK)) {
                                    Intent pickIntent = new Intent(Intent.ACTION_PICK,
                                            android.provider.MediaStore.Images.Media
                                                    .EXTERNAL_CONTENT_URI);
                                    pickIntent.setType("image/*");
                                    startActivityForResult(pickIntent, RC_GALLERY_PHOTO);
                                }

                                return true;
                            default:
                                return onMenuItemClick(item);
                        }
                    }
                });
                popup.show();
                break;
            case R.id.inviteUsersButton:
                // The current selection is sent as JSON so the picker can show it, and the picker
                // returns the whole new selection.
                Intent i = new Intent(this, SelectGroupUsersActivity.class);
                i.putExtra("key_selected_users", gson.toJson(selectedUsers));
                startActivityForResult(i, REQUEST_USERS_TO_INVITE);
                break;
            default:
        }

    }

    /**
     * A chip's label id is the user's uid. The chip is removed, then the first user with that uid
     * is taken out of selectedUsers, keeping both in step.
     */
    @Override
    public void onUserLabelClicked(String labelId) {
        Timber.d("onUserLabelClicked - userId= %s", labelId);

        chipsTextView.removeLabel(labelId);
        for (int n = 0; n < selectedUsers.size(); n++) {
            UserModel user = selectedUsers.get(n);
            if (user.getUid().equals(labelId)) {
                selectedUsers.remove(user);
                break;
            }
        }
    }
}
