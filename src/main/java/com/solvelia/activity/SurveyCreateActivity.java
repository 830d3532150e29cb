/*
 * Lets a user compose a survey: a question, answer options, a category, voting flags, linked
 * groups and an optional photo, and publishes it to Firebase. onCreate wires the views, starts two
 * required option fields and reads a shared or viewed image and a preselected group list from the
 * launching intent. mFileUri is the shared photo state, set by the camera result, the gallery
 * result or the incoming intent and read at publish time. selectedGroups is set from the intent
 * and from the group picker's result. The create menu item validates the form and builds a
 * SurveyModel, may ask how many choices are required, and then hands it to showConfirmationDialog.
 * That method saves the survey, updates group counters, notifies members, uploads the photo
 * through uploadFromUri and finally leaves through handleUpButton.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.Utils;
import com.solvelia.model.BaseSurveyModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.OptionModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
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
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

/**
 * onClick dispatches on the clicked view's id, so each view given this as its listener in onCreate
 * needs a matching case there.
 */
public class SurveyCreateActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener, EasyPermissions.PermissionCallbacks, View.OnClickListener {

    /**
     * A result with this code only triggers handleUpButton in onActivityResult.
     */
    private static final int REQUEST_CODE_SHARE = 0;
    /**
     * The request codes are distinct so the onActivityResult switch can tell camera, gallery and
     * group-picker results apart.
     */
    private static final int RC_TAKE_PICTURE = 200;
    private static final int RC_GALLERY_PHOTO = 201;
    private static final int REQUEST_GROUPS_TO_LINK = 202;
    private static final int RC_STORAGE_PERMS = 100;

    /**
     * Extra key used three ways: for the preselected groups in the launching intent, for the
     * current selection sent to SelectSurveyGroupsActivity, and for the picker's result. In each
     * case the value is a Gson JSON list of GroupModel.
     */
    public static final String KEY_SELECTED_GROUPS = "key_selected_groups";

    /**
     * Bundle key that keeps the chosen photo across activity recreation.
     */
    private static final String KEY_FILE_URI = "key_file_uri";

    /**
     * The camera writes to mCameraUri while this activity may be recreated. Without saving it
     * here, the RC_TAKE_PICTURE result would find it null.
     */
    private static final String KEY_CAMERA_URI = "key_camera_uri";

    /**
     * Root of Firebase Storage; uploadFromUri builds the photo path under it.
     */
    private StorageReference mStorageRef;

    /**
     * Photo attached to the survey. It is null until the camera, gallery or incoming intent
     * supplies one, and a non-null value at publish time triggers the upload.
     */
    private Uri mFileUri = null;
    /**
     * The camera's output file. It becomes mFileUri only when the capture succeeds.
     */
    private Uri mCameraUri = null;
    /**
     * Converts the group list to and from the JSON carried in intent extras.
     */
    private Gson gson = new Gson();
    private ImageView mImageView;
    /**
     * Stays null until onCreateOptionsMenu runs. It is hidden while a save is in flight and shown
     * again if the save fails.
     */
    private MenuItem createOptionButton;
    private TextInputLayout titleInputLayout;
    private LinearLayout layoutContentContainer;
    /**
     * Option fields in on-screen order. The create action reads only this list, and addOptionView
     * numbers each new hint from its size.
     */
    private List<TextInputLayout> inputOptionViews = new ArrayList<>();
    private EditText contentEditText;
    private UserModel currentUser;
    private CheckBox defaultStateCheckbox;

    /**
     * The two category arrays are read by the same spinner position, so they must have equal
     * length and matching order.
     */
    private String[] categorySurveyString;
    private TypedArray categorySurveyDrawable;

    private TextView surveyGroupsTextView;
    private List<GroupModel> selectedGroups = new ArrayList<>();
    /**
     * Set when the activity was opened by a share or view intent; handleUpButton then rebuilds the
     * parent stack instead of just finishing.
     */
    private boolean isComingFromDeepLink = false;
    private CheckBox anonymousVotingCheckbox;
    private CheckBox multiChoiceVotingCheckbox;
    /**
     * Visible only while multi-choice voting is checked, and reset to unchecked whenever that box
     * changes.
     */
    private CheckBox multiChoiceFixSelectionCheckbox;
    /**
     * The survey's result is made public when this box is unchecked, because its value is negated
     * before being stored.
     */
    private CheckBox publicResultVotesCheckbox;
    /**
     * While checked, it forces anonymous voting off and disables that box.
     */
    private CheckBox hideVotesCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_survey);

        // Restore instance state
        if (savedInstanceState != null) {
            // The camera URI must be restored as well, or a capture that finishes after recreation
            // would be lost.
            mFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            mCameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        }

        mStorageRef = FirebaseStorage.getInstance().getReference();
        // Becomes the survey's author and the sender of the member notifications.
        currentUser = EveyApp.getInstance().getCurrentUser();

        mImageView = (ImageView) findViewById(R.id.avatarImageView);
        titleInputLayout = (TextInputLayout) findViewById(R.id.titleInputLayout);
        contentEditText = (EditText) findViewById(R.id.contentEditText);
        layoutContentContainer = (LinearLayout) findViewById(R.id.layoutContentContainer);
        defaultStateCheckbox = (CheckBox) findViewById(R.id.defaultStateCheckbox);
        surveyGroupsTextView = (TextView) findViewById(R.id.surveyGroupsTextView);
        anonymousVotingCheckbox = (CheckBox) findViewById(R.id.anonymousVotingCheckbox);
        hideVotesCheckbox = (CheckBox) findViewById(R.id.hideVotesCheckbox);
        multiChoiceVotingCheckbox = (CheckBox) findViewById(R.id.multiChoiceVotingCheckbox);
        multiChoiceFixSelectionCheckbox = (CheckBox) findViewById(R.id.multiChoiceFixSelectionCheckbox);
        publicResultVotesCheckbox = (CheckBox) findViewById(R.id.publicResultVotesCheckbox);
        categorySurveyString = getResources().getStringArray(R.array.category_survey_string);
        categorySurveyDrawable = getResources().obtainTypedArray(R.array.category_survey_drawable);
        Spinner categorySurveySpinner = (Spinner) findViewById(R.id.categorySurveySpinner);
        // The spinner's selected item is the category label string, which the create action maps
        // back to a SurveyCategory.
        categorySurveySpinner.setAdapter(new SpinnerAdapter(this, R.layout.cell_category_survey, categorySurveyString));

        View surveyGroupsLayout = findViewById(R.id.surveyGroupsLayout);

        findViewById(R.id.addOptionButton).setOnClickListener(this);
        findViewById(R.id.importOptionsButton).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        // Every change first clears the fix-selection box. For example, checking multi-choice,
        // then fix-selection, then unchecking multi-choice leaves fix-selection hidden and
        // unchecked, so it cannot apply to a standard survey.
        multiChoiceVotingCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                multiChoiceFixSelectionCheckbox.setChecked(false);
                if (multiChoiceVotingCheckbox.isChecked()) {
                    multiChoiceFixSelectionCheckbox.setVisibility(View.VISIBLE);
                } else {
                    multiChoiceFixSelectionCheckbox.setVisibility(View.GONE);
                }
            }
        });
        // Hidden votes and anonymous votes exclude each other here. Checking hide unchecks and
        // locks anonymous, and unchecking hide only unlocks it without restoring its earlier
        // value.
        hideVotesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (hideVotesCheckbox.isChecked()) {
                    anonymousVotingCheckbox.setChecked(false);
                    anonymousVotingCheckbox.setEnabled(false);
                } else {
                    anonymousVotingCheckbox.setEnabled(true);
                }
            }
        });
        // contentEditText holds the survey question, so typing into it clears the error shown on
        // the title layout.
        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                titleInputLayout.setErrorEnabled(false);
                titleInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        contentEditText.requestFocus();

        // Two required fields to start, matching the create rule that a survey needs at least two
        // non-empty options. Their hints are numbered 1 and 2.
        addOptionView(false, true);
        addOptionView(false, true);
        // The group row is only hidden here; its click listener is still attached below.
        if (!EveyApp.getInstance().isGroupsEnabled()) {
            surveyGroupsLayout.setVisibility(View.GONE);
        }
        surveyGroupsLayout.setOnClickListener(this);

        mImageView.setOnClickListener(this);

        setupActionBar();
        // Runs after the views exist, because an incoming image is loaded straight into
        // mImageView.
        manageReceivedSendAction();


        // Replaces any selection with the groups passed by the caller. If the JSON parses to null
        // the list stays empty and the label shows the public text.
        if (getIntent().hasExtra(KEY_SELECTED_GROUPS)) {
            selectedGroups.clear();
            List<GroupModel> myList = gson.fromJson(getIntent().getStringExtra(KEY_SELECTED_GROUPS), new TypeToken<List<GroupModel>>() {
            }.getType());
            if (myList != null) {
                for (int i = 0; i < myList.size(); i++) {
                    GroupModel group = myList.get(i);
                    selectedGroups.add(group);
                }
            }
            updateGroupSelectionTextView();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.create_group_menu, menu);
        // Kept so showConfirmationDialog can hide the create item during a save.
        createOptionButton = menu.findItem(R.id.menu_action_create);

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Both URIs are saved: mFileUri for the current photo and mCameraUri for a capture that
        // may still be in progress.
        out.putParcelable(KEY_FILE_URI, mFileUri);
        out.putParcelable(KEY_CAMERA_URI, mCameraUri);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RC_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    // launchCamera sets mCameraUri before starting the camera. Null here means it
                    // was not restored.
                    if (mCameraUri != null) {
                        // The camera URI becomes the survey photo only on RESULT_OK. On cancel,
                        // mFileUri keeps whatever photo was chosen before.
                        mFileUri = mCameraUri;
                        loadSurveyPhoto(mFileUri);
                    } else {
                        Timber.w("File URI is null");
                    }
                } else {
                    Toast.makeText(this, getString(R.string.taking_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case RC_GALLERY_PHOTO:
                // The gallery must return a content URI in the result intent; a missing intent or
                // URI is treated as a failure.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mFileUri = data.getData();
                    loadSurveyPhoto(mFileUri);
                } else {
                    Toast.makeText(this, getString(R.string.fetching_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_GROUPS_TO_LINK:
                if (resultCode == RESULT_OK) {
                    // The list is cleared before reading, so an OK result without the extra leaves
                    // no groups and shows the public label. A cancelled pick keeps the old
                    // selection.
                    selectedGroups.clear();
                    if (data != null && data.hasExtra(KEY_SELECTED_GROUPS)) {

                        List<GroupModel> myList = gson.fromJson(data.getStringExtra(KEY_SELECTED_GROUPS), new TypeToken<List<GroupModel>>() {
                        }.getType());
                        if (myList != null) {
                            for (int i = 0; i < myList.size(); i++) {
                                GroupModel group = myList.get(i);
                                selectedGroups.add(group);
                            }
                        }
                    }
                    updateGroupSelectionTextView();
                }
                break;
            case REQUEST_CODE_SHARE:
                handleUpButton();
                break;
        }
    }


    /**
     * Only logs the failure and shows a toast; the form stays usable.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Timber.d("onConnectionFailed: %s", connectionResult);
        Toast.makeText(this, getString(R.string.google_service_error), Toast.LENGTH_SHORT).show();
    }

    /**
     * Replaces the up arrow with a close icon and hides the title. All of this is skipped if the
     * layout has no toolbar.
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

    private void manageReceivedSendAction() {

        Intent intent = getIntent();
        if (getIntent() == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // The flag is set for any send with a type, before the image check, so a text share
            // still changes how the activity exits.
            isComingFromDeepLink = true;

            if (type.startsWith("image/")) {
                if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) {
                    return;
                }
                mFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                loadSurveyPhoto(mFileUri);
            }

        } else if (Intent.ACTION_VIEW.equals(action)) {
            isComingFromDeepLink = true;

            Uri incomingFileUri = intent.getData();
            if (incomingFileUri == null) {
                return;
            }
            // The suffix test is case-sensitive, so a URI ending in .JPG is not loaded, although
            // the deep-link flag is already set.
            if (incomingFileUri.toString().endsWith(".png") || incomingFileUri.toString().endsWith(".jpg") || incomingFileUri.toString().endsWith(".jpeg")) {
                mFileUri = incomingFileUri;
                loadSurveyPhoto(mFileUri);
            }
        }
    }

    /**
     * Used for up, back, share results and the end of a publish. When opened from another app, it
     * starts the manifest parent activity with its parent stack through TaskStackBuilder instead
     * of finishing.
     */
    private void handleUpButton() {
        if (isComingFromDeepLink) {
            TaskStackBuilder.create(this)
                    .addNextIntentWithParentStack(NavUtils.getParentActivityIntent(this))
                    .startActivities();
        } else {
            finish();
        }
    }


    private void updateGroupSelectionTextView() {

        // TextUtils.join uses each GroupModel's toString. For example, two groups whose strings
        // are A and B yield "A, B" inside the survey_groups_link text.
        if (selectedGroups == null || selectedGroups.size() == 0) {
            surveyGroupsTextView.setText(getString(R.string.group_public_label));
        } else {
            surveyGroupsTextView.setText(getString(R.string.survey_groups_link, TextUtils.join(", ", selectedGroups)));
        }
    }

    /**
     * Inflates one option field, adds it to both the container and inputOptionViews, and numbers
     * its hint from the current count. After the two initial fields, the next one gets 3. The
     * required flag picks the hint text and is stored as the EditText's tag.
     */
    private void addOptionView(boolean requestFocus, boolean isOptionRequired) {
        final TextInputLayout layoutOption = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_option, null, false);

        final EditText optionEditText = (EditText) layoutOption.findViewById(R.id.optionEditText);
        optionEditText.setTag(isOptionRequired);
        optionEditText.setHint(getString(isOptionRequired ? R.string.input_hint_option_required : R.string.input_hint_option, "" + (inputOptionViews.size() + 1)));
        optionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any error on this field's layout.
                layoutOption.setErrorEnabled(false);
                layoutOption.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (requestFocus) {
            optionEditText.requestFocus();
        }

        // The field must go into both the container and inputOptionViews; a field only in the
        // container would be shown but ignored at create.
        layoutContentContainer.addView(layoutOption);
        inputOptionViews.add(layoutOption);
    }

    /**
     * Shows the photo as a preview only, requesting a 500 by 500 bitmap with a placeholder while
     * loading and on error. Nothing is uploaded until publish.
     */
    private void loadSurveyPhoto(Uri fileUri) {
        // Load the image using Glide
        Glide.with(this)
                .load(fileUri)
                .asBitmap()
                .error(R.drawable.image_placeholder)
                .placeholder(R.drawable.image_placeholder)
                .into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        mImageView.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        mImageView.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Timber.d("onResourceReady");
                        mImageView.setImageBitmap(resource);
                    }
                });

    }


    /**
     * Re-decodes the source at 500x500 with the disk cache off and stores the bytes at
     * STORAGE_SURVEYS/<id>. The progress dialog shown here is dismissed on decode failure, upload
     * success or upload failure. On decode failure the failure handler runs, and either handler
     * may be null.
     */
    private void uploadFromUri(final Uri srcUri, String id, final OnSuccessListener<UploadTask.TaskSnapshot> successListener, final OnFailureListener failureListener) {
        Timber.d("uploadFromUri:src: %s", srcUri.toString());

        // The object name is the survey id, so one survey has at most one photo path.
        final StorageReference photoRef = mStorageRef.child(getString(R.string.STORAGE_SURVEYS)).child(id);

        Timber.d("uploadFromUri:dst: %s", photoRef.getPath());
        showProgressDialog();
        // Load the image using Glide
        Glide.with(this)
                .load(srcUri)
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
                        dismissProgressDialog();
                        if (failureListener != null) {
                            failureListener.onFailure(e);
                        }
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Timber.d("onResourceReady");
                        // The decoded 500 by 500 bitmap, not the original file, is what gets
                        // uploaded.
                        byte[] finalData = Utils.convertBitmapToByteArray(resource, 100);
                        photoRef.putBytes(finalData)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        Timber.d("Success photo upload");
                                        dismissProgressDialog();

                                        if (successListener != null) {
                                            successListener.onSuccess(taskSnapshot);
                                        }
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        Timber.e(exception, "Failure photo upload");

                                        dismissProgressDialog();
                                        if (failureListener != null) {
                                            failureListener.onFailure(exception);
                                        }
                                    }
                                });
                    }
                });
    }

    /**
     * Returns without a message if the device has no camera or no app handles image capture.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void launchCamera() {
        Timber.d("launchCamera");

        if (!Utils.deviceHasCamera(this)) {
            return;
        }

        if (!Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            return;
        }

        // Check that we have permission to read and write images on external storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Each call points the camera at a new random .jpg under the external storage root,
            // exposed through the FileProvider authority. It is stored before the camera starts so
            // onActivityResult can find it.
            mCameraUri = FileProvider.getUriForFile(this,
                    "com.solvelia.provider",
                    new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".jpg")
            );
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);

            startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
        } else {
            // Ask for the storage permissions
            EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage), RC_STORAGE_PERMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * super.onBackPressed runs first, then handleUpButton, which from a deep link also starts the
     * parent activity stack.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        handleUpButton();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Home runs handleUpButton. Create validates in a fixed order: a non-empty question, at least
     * two non-empty options, then at least one group, with a toast for the first rule that fails.
     * Even after handling create, the method falls through to the superclass result.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            handleUpButton();
            return true;
        } else if (id == R.id.menu_action_create) {
            String title = contentEditText.getText().toString().trim();
            String description = "";

            ArrayList<OptionModel> optionList = new ArrayList<>();
            // Blank fields are skipped and ids are assigned from the list's current size, so ids
            // stay contiguous. For example, fields Red, an empty one and Blue give options 0 Red
            // and 1 Blue.
            for (TextInputLayout layout : inputOptionViews) {
                EditText optionEditText = (EditText) layout.findViewById(R.id.optionEditText);
                String option = optionEditText.getText().toString().trim();
                if (!TextUtils.isEmpty(option)) {
                    optionList.add(optionList.size(), new OptionModel(optionList.size(), option));
                }
            }
            // The category is the one picked in the spinner, matched by its label.
            BaseSurveyModel.SurveyCategory category = BaseSurveyModel.SurveyCategory.getEnum((String) ((Spinner) findViewById(R.id.categorySurveySpinner)).getSelectedItem());
            if (TextUtils.isEmpty(title)) {
                Toast.makeText(this, getString(R.string.vote_question_text), Toast.LENGTH_SHORT).show();
            } else if (optionList.size() <= 1) {
                Toast.makeText(this, getString(R.string.vote_options_text), Toast.LENGTH_SHORT).show();
            } else if (selectedGroups.isEmpty()) {
                // A survey is written under its group, so one must be picked.
                Toast.makeText(this, getString(R.string.survey_select_groups), Toast.LENGTH_SHORT).show();
            } else {
                // Multi-choice voting selects the MULTI_CHOICE type. A checked default-state box
                // makes the survey PENDING, otherwise OPEN.
                final SurveyModel survey = new SurveyModel(
                        currentUser,
                        title,
                        description,
                        optionList,
                        multiChoiceVotingCheckbox.isChecked() ? BaseSurveyModel.SurveyType.MULTI_CHOICE : BaseSurveyModel.SurveyType.STANDARD,
                        category,
                        defaultStateCheckbox.isChecked() ? BaseSurveyModel.SurveyState.PENDING : BaseSurveyModel.SurveyState.OPEN,
                        Utils.getCurrentTimeStamp()
                );
                survey.setResultPublic(!publicResultVotesCheckbox.isChecked());
                survey.setAcceptAnonymousVotes(anonymousVotingCheckbox.isChecked());
                survey.setVotesAnonymous(hideVotesCheckbox.isChecked());
                // Only the first selected group's id is stored on the survey and decides where it
                // is saved. All selected groups still get their counters raised and their members
                // notified after the save.
                if (selectedGroups != null && selectedGroups.size() > 0) {
                    survey.setGroupId(selectedGroups.get(0).getId());
                }

                // With fixed selection, the dialog is given the option count. The chosen number
                // arrives as objects[0] and must be an Integer for the cast.
                if (survey.getTypeValue() == BaseSurveyModel.SurveyType.MULTI_CHOICE && multiChoiceFixSelectionCheckbox.isChecked()) {
                    // Show Num Options modal
                    DialogUtils.requestSurveyMultipleChoicesDialog(this, survey.getOptions().size(), new Listeners.SuccessListener() {
                        @Override
                        public void onSuccess(Object... objects) {
                            int optionsRequired = (int) objects[0];
                            survey.setMultiChoiceOptionsRequired(optionsRequired);

                            // The confirmation dialog opens 500 ms after the count is chosen.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showConfirmationDialog(survey);
                                }
                            }, 500);
                        }

                        @Override
                        public void onFailure(Exception e) {

                        }
                    });
                } else {
                    showConfirmationDialog(survey);
                }

            }
        }
        // Returned for every item, including the create action handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.avatarImageView:
            case R.id.fab:
                Utils.hideKeyboard(this);
                DialogUtils.showMenuDialog(this, "Select Photo",
                        new DialogUtils.DialogMenuItem[]{new DialogUtils.DialogMenuItem(null, "Camera"), new DialogUtils.DialogMenuItem(null, "Gallery")}, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                switch (position) {
                                    case 0:
                                        launchCamera();
                                        break;
                                    case 1:

                                        if (Utils.isIntentAvailable(SurveyCreateActivity.this, Intent.ACTION_PICK)) {
                                            Intent intent = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            intent.setType("image/*");
                                            startActivityForResult(intent, RC_GALLERY_PHOTO);
                                        }
                                        break;
                                }

                            }
                        });


                break;
            case R.id.addOptionButton:
                // Added fields are optional and take focus.
                addOptionView(true, false);

                break;
            case R.id.surveyGroupsLayout:
                Intent surveyGroups = new Intent(this, SelectSurveyGroupsActivity.class);
                // The picker receives the current selection as JSON so it can start from it; its
                // answer returns through REQUEST_GROUPS_TO_LINK.
                surveyGroups.putExtra(KEY_SELECTED_GROUPS, gson.toJson(selectedGroups));
                startActivityForResult(surveyGroups, REQUEST_GROUPS_TO_LINK);

                break;
            case R.id.importOptionsButton:
                importOptions();
                break;
        }
    }

    /**
     * Turns comma-separated text into option fields appended after the existing ones. The text is
     * trimmed, newlines are removed, then it is split on commas. For example, "Red, Green,\nBlue"
     * gives Red, " Green" and Blue. The leading space stays in the field, but create trims it.
     */
    private void importOptions() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_import_options);
        final EditText optionEditText = (EditText) dialog.findViewById(R.id.optionEditText);

        Button importButton = ((Button) dialog.findViewById(R.id.importButton));
        importButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                String text = optionEditText.getText().toString().trim();
                text = text.replaceAll("\n", "");
                // String.split drops trailing empty pieces, so "a,b," gives two fields, while
                // "a,,b" gives an empty middle field that create ignores. Empty input still yields
                // one empty field.
                String[] arrayText = text.split(",");
                for (String option : arrayText) {
                    // Unlike addOptionView, these fields get no hint, tag or error-clearing
                    // watcher.
                    final TextInputLayout layoutOption = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_option, null, false);
                    EditText optionField = (EditText) layoutOption.findViewById(R.id.optionEditText);
                    optionField.setText(option);
                    layoutContentContainer.addView(layoutOption);
                    inputOptionViews.add(layoutOption);
                }

            }
        });

        dialog.show();
    }


    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }

    /**
     * Inner class, so it reads the activity's category arrays directly. The closed spinner and its
     * dropdown share one row builder.
     */
    public class SpinnerAdapter extends ArrayAdapter<String> {

        public SpinnerAdapter(Context context, int resourceId, String[] objects
        ) {
            super(context, resourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView,
                            @NonNull ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        /**
         * Inflates a new row on every call without reusing convertView. The position indexes both
         * category arrays.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

            LayoutInflater inflater = getLayoutInflater();
            View row = inflater.inflate(R.layout.cell_category_survey, parent, false);

            TextView label = (TextView) row.findViewById(R.id.categorySurveyText);
            label.setText(categorySurveyString[position]);

            ImageView categoryImage = (ImageView) row.findViewById(R.id.categorySurveyDrawable);
            categoryImage.setImageDrawable(categorySurveyDrawable.getDrawable(position));

            return row;
        }
    }

    /**
     * On publish, shows progress and hides the create item so it cannot be tapped again. It then
     * writes the survey at API_GROUP_SURVEYS/<groupId>/<surveyId>, under the group picked in
     * selectedGroups. The edit action does nothing.
     */
    private void showConfirmationDialog(final SurveyModel survey) {
        // Publishing runs the Runnable; the edit action is passed as null.
        DialogUtils.showAlertDialog(this, R.string.confirm_create_survey_title, R.string.confirm_create_survey_content, R.string.publish_action, R.string.edit_action, true, new Runnable() {
            @Override
            public void run() {
                showProgressDialog(getString(R.string.saving_survey));
                // Hiding the create item stops a second tap from saving a duplicate while this
                // save runs.
                createOptionButton.setVisible(false);
                String groupModelId = survey.getGroupId();

                // The Activity-scoped listeners below are removed when the activity stops, so a
                // result arriving after that runs neither branch.
                FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_GROUP_SURVEYS)).child(groupModelId).child(survey.getId()).setValue(survey)
                        .addOnSuccessListener(SurveyCreateActivity.this, new OnSuccessListener<Void>() {
                            @Override
                            public void onSuccess(Void aVoid) {
                                Timber.d("addSurvey - onSuccess");

                                // For each non-null selected group, the count held in memory goes
                                // up by one and is written through FirebaseHelper. For example, a
                                // group parsed with 4 surveys is written as 5.
                                for (final GroupModel selectedGroup : selectedGroups) {
                                    if (selectedGroup == null) {
                                        continue;
                                    }
                                    selectedGroup.setTotalSurveys(selectedGroup.getTotalSurveys() + 1);
                                    // Increase group total surveys.
                                    FirebaseHelper.updateGroupTotalSurveys(selectedGroup, selectedGroup.getTotalSurveys());
                                    if (selectedGroup.getMemberIds() != null) {
                                        // Each member id triggers one single read of its user
                                        // record under API_USERS before the push is sent.
                                        for (String userId : selectedGroup.getMemberIds()) {
                                            FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_USERS)).child(userId).addListenerForSingleValueEvent(new ValueEventListener() {
                                                @Override
                                                public void onDataChange(DataSnapshot dataSnapshot) {
                                                    UserModel memberUser = dataSnapshot.getValue(UserModel.class);

                                                    // A member without a user record gets no push.
                                                    if (memberUser != null) {
                                                        NotificationHelper.newSurveyPush(currentUser, memberUser.getPushToken(), survey, selectedGroup, memberUser);
                                                    }

                                                }

                                                @Override
                                                public void onCancelled(DatabaseError databaseError) {

                                                }
                                            });

                                        }
                                    }
                                }

                                // With a photo, the survey is saved again via
                                // FirebaseHelper.setSurvey once the image URL is set, and
                                // uploadFromUri dismisses the progress dialog. If the photo cannot
                                // be sent, the saved survey is kept without it.
                                if (mFileUri != null) {
                                    // The survey id doubles as the photo's storage name.
                                    uploadFromUri(mFileUri, survey.getId(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                        @Override
                                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {

                                            // When the image has successfully uploaded, we get its download URL
                                            Uri photoLink = taskSnapshot.getDownloadUrl();
                                            // With no download URL the image stays unset, but the
                                            // survey is still saved again.
                                            if (photoLink != null) {
                                                Timber.d("onSuccess loading photo");
                                                Timber.d("Download url: %s", photoLink.toString());
                                                survey.setImage(photoLink.toString());
                                            }
                                            FirebaseHelper.setSurvey(survey);

                                            // The create push and the exit only happen after the
                                            // second save has been started.
                                            NotificationHelper.sendCreatePush(survey);
                                            handleUpButton();
                                        }
                                    }, new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception exception) {
                                            // The survey stays saved without an image; the user
                                            // gets a toast and the activity still exits.
                                            Toast.makeText(SurveyCreateActivity.this, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
                                            NotificationHelper.sendCreatePush(survey);
                                            handleUpButton();
                                        }
                                    });

                                } else {
                                    // Without a photo, uploadFromUri is never called, so the
                                    // progress dialog must be dismissed here.
                                    dismissProgressDialog();
                                    NotificationHelper.sendCreatePush(survey);
                                    handleUpButton();
                                }
                            }
                        })
                        .addOnFailureListener(SurveyCreateActivity.this, new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                Timber.e(exception, "addSurvey - onFailure");
                                // Restores the create item so the user can retry after a failed
                                // save.
                                createOptionButton.setVisible(true);
                                dismissProgressDialog();
                                Toast.makeText(SurveyCreateActivity.this, getString(R.string.failed_creating_survey), Toast.LENGTH_SHORT).show();
                            }
                        });

            }
        }, null);
    }
}
