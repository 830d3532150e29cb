/*
 * Edits an existing survey passed in the launch intent. onCreate fills the title, option fields,
 * checkboxes, state spinner, linked group and image from the SurveyModel. The user can add or
 * import option fields, pick an image from the camera, the gallery or an incoming share or view
 * intent, and choose groups through SelectSurveyGroupsActivity. The update menu action checks the
 * input and copies the form into the same SurveyModel, asking for a required-choice count when the
 * survey is multi-choice. After the user confirms, FirebaseHelper writes the survey; a new image
 * is then uploaded and the survey written again with its URL. mFileUri, mCameraUri, selectedGroups
 * and inputOptionViews carry state between these callbacks, and the two URIs also survive
 * recreation through saved state.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import com.google.firebase.storage.StorageMetadata;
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

public class SurveyEditActivity extends BaseActivity implements
        GoogleApiClient.OnConnectionFailedListener, EasyPermissions.PermissionCallbacks, View.OnClickListener {

    /**
     * Saved-state key for mFileUri, written in onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_FILE_URI = "key_file_uri";
    /**
     * Saved-state key for mCameraUri, so a pending camera capture can still be matched after
     * recreation.
     */
    private static final String KEY_CAMERA_URI = "key_camera_uri";
    /**
     * Request codes must differ from each other, because onActivityResult routes results by these
     * values alone.
     */
    private static final int RC_GALLERY_PHOTO = 201;
    private static final int RC_TAKE_PICTURE = 200;
    private static final int RC_STORAGE_PERMS = 100;
    private static final int REQUEST_GROUPS_TO_LINK = 202;
    /**
     * Extra key used both ways: the current selection goes out to SelectSurveyGroupsActivity as
     * Gson JSON, and the chosen groups come back as JSON under the same key.
     */
    public static final String KEY_SELECTED_GROUPS = "key_selected_groups";

    /**
     * Launch extra holding the Serializable SurveyModel to edit. Without it onCreate shows an
     * error and finishes.
     */
    public static final String KEY_SURVEY = "KEY_SURVEY";
    // =============================
    // Member Variables
    // =============================

    private SurveyModel mSurvey;
    // The group the survey was saved under when this screen opened.
    private String mInitialGroupId;
    /**
     * Root storage reference; uploadFromUri stores images under its STORAGE_SURVEYS child.
     */
    private StorageReference mStorageRef;
    private UserModel currentUser;
    /**
     * Set in onCreateOptionsMenu. It is hidden while a save is running and shown again if the
     * database write fails, so the user can retry.
     */
    private MenuItem updateOptionButton;
    private ImageView mImageView;
    private EditText contentEditText;
    private TextInputLayout titleInputLayout;
    private LinearLayout layoutContentContainer;
    /**
     * Image picked during this session. Null means the survey's current image is kept. When
     * non-null, the image is uploaded after the survey write succeeds.
     */
    private Uri mFileUri = null;
    // The camera's output file; it becomes mFileUri only when the capture succeeds.
    private Uri mCameraUri = null;
    /**
     * Serializes selectedGroups for the group picker and parses its result.
     */
    private Gson gson = new Gson();

    /**
     * Option input layouts in the order they appear on screen. The update action reads them in
     * this order, and addOptionView numbers new hints from the list's size.
     */
    private List<TextInputLayout> inputOptionViews = new ArrayList<>();
    /**
     * Groups linked to the survey. On save only the first entry's id becomes the survey's groupId.
     * Every entry whose id differs from mInitialGroupId has its survey count raised.
     */
    private List<GroupModel> selectedGroups = new ArrayList<>();


    private Spinner stateSpinner;
    private CheckBox anonymousVotingCheckbox;
    private CheckBox hideVotesCheckbox;
    private CheckBox multiChoiceVotingCheckbox;
    private TextView surveyGroupsTextView;

    private boolean isComingFromDeepLink = false;

    // =============================
    // Lifecycle Methods
    // =============================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_survey);

        // Restored because the camera app can run while this activity is recreated. The
        // RC_TAKE_PICTURE result reads the target URI from mCameraUri, not from the returned
        // intent.
        if (savedInstanceState!=null) {
            mFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            mCameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        }

        // Initialize Storage
        mStorageRef = FirebaseStorage.getInstance().getReference();

        currentUser = EveyApp.getInstance().getCurrentUser();

        mImageView = findViewById(R.id.avatarImageView);
        titleInputLayout = findViewById(R.id.titleInputLayout);
        contentEditText = findViewById(R.id.contentEditText);
        layoutContentContainer = findViewById(R.id.layoutContentContainer);

        stateSpinner = findViewById(R.id.stateSpinner);
        anonymousVotingCheckbox = findViewById(R.id.anonymousVotingCheckbox);
        hideVotesCheckbox = findViewById(R.id.hideVotesCheckbox);
        multiChoiceVotingCheckbox = findViewById(R.id.multiChoiceVotingCheckbox);
        surveyGroupsTextView = findViewById(R.id.surveyGroupsTextView);
        // Kept local; it is hidden when groups are disabled, but its click listener is still
        // attached further down.
        View surveyGroupsLayout = findViewById(R.id.surveyGroupsLayout);

        // Listeners
        findViewById(R.id.addOptionButton).setOnClickListener(this);
        findViewById(R.id.importOptionsButton).setOnClickListener(this);

        findViewById(R.id.fab).setOnClickListener(this);

        // Hiding votes forces anonymous voting off and locks it. Unchecking unlocks the box but
        // does not restore its previous value. The listener is already attached when onCreate
        // calls setChecked, so a loaded survey with hidden votes also ends up with anonymous
        // voting cleared and disabled.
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

        contentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Clears any error on the title layout as soon as the text changes.
                titleInputLayout.setErrorEnabled(false);
                titleInputLayout.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        contentEditText.requestFocus();

        Bundle dataBundle = getIntent().getExtras();

        // Edit mode needs the KEY_SURVEY extra. finish() does not return, so the rest of onCreate
        // still runs after the else branch.
        if (dataBundle != null && dataBundle.get(KEY_SURVEY) != null) {
            // Receiving from another activity
            mSurvey = (SurveyModel) getIntent().getExtras().getSerializable(KEY_SURVEY);

            if (mSurvey==null) {
                throw new IllegalArgumentException("SurveyEditActivity cannot be instantiated without a valid passed mGroup #KEY_SURVEY");
            }
            // Recorded before any group change. The save step compares against it so the group the
            // survey already belongs to is not counted twice.
            mInitialGroupId = mSurvey.getGroupId();

            contentEditText.setText(mSurvey.getTitle());
            // Puts the cursor after the loaded title. getTitle() must not be null here.
            contentEditText.setSelection(mSurvey.getTitle().length());
            anonymousVotingCheckbox.setChecked(mSurvey.isAcceptAnonymousVotes());
            hideVotesCheckbox.setChecked(mSurvey.isVotesAnonymous());

            // The checkbox is checked only for the MULTI_CHOICE type. Any other type leaves it
            // unchecked.
            multiChoiceVotingCheckbox.setChecked(
                    mSurvey.getTypeValue()== BaseSurveyModel.SurveyType.MULTI_CHOICE);

            // Spinner Adapter
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                    new String[] {
                            BaseSurveyModel.SurveyState.PENDING.toString(),
                            BaseSurveyModel.SurveyState.OPEN.toString(),
                            BaseSurveyModel.SurveyState.CLOSED.toString(),
                    });
            // Spinner positions are 0 PENDING, 1 OPEN and 2 CLOSED. The switch below and the save
            // step, which stores the string at the selected position, both rely on this order.
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            stateSpinner.setAdapter(adapter);

            // A null state, OPEN, and any state not listed all select position 1 (OPEN).
            if (mSurvey.getStateValue()!=null) {
                switch (mSurvey.getStateValue()) {
                    case PENDING:
                        stateSpinner.setSelection(0);
                        break;
                    case CLOSED:
                        stateSpinner.setSelection(2);
                        break;
                    case OPEN:
                    default:
                        stateSpinner.setSelection(1);
                        break;
                }
            } else {
                stateSpinner.setSelection(1);
            }

            // The group is fetched asynchronously by id. The label is refreshed in both callbacks
            // and in the no-group branch, so it gets set whatever the outcome.
            selectedGroups.clear();
            if (!TextUtils.isEmpty(mSurvey.getGroupId())) {
                FirebaseDatabase.getInstance().getReference(getString(R.string.API_GROUPS))
                        .child(mSurvey.getGroupId())
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                GroupModel model = dataSnapshot.getValue(GroupModel.class);
                                // A missing or deleted group reads back as null and is skipped,
                                // leaving the list empty, so the label falls back to the public
                                // text.
                                if (model!=null && !TextUtils.isEmpty(model.getId()))  {
                                    selectedGroups.add(model);
                                }
                                updateGroupSelectionTextView();
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Timber.w(databaseError.toException());
                                updateGroupSelectionTextView();
                            }
                        });

            } else {
                updateGroupSelectionTextView();
            }

            // Existing options come back as required, unfocused fields in stored order. The save
            // step renumbers them from 0.
            for (OptionModel option : mSurvey.getOptions()) {
                addOptionView(false, true, option.getTitle());
            }

            // Only previews the stored image URL. mFileUri stays null, so an unchanged image is
            // not uploaded again.
            Glide.with(this).load(mSurvey.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(mImageView);
        } else {
            // Without a survey there is nothing to update.
            Toast.makeText(this, getString(R.string.error_loading_data), Toast.LENGTH_SHORT).show();
            finish();
        }

        // If groups not enabled, hide
        if (!EveyApp.getInstance().isGroupsEnabled()) {
            // Only the row is hidden. selectedGroups is still filled from the survey and still
            // used on save.
            surveyGroupsLayout.setVisibility(View.GONE);
        }

        surveyGroupsLayout.setOnClickListener(this);

        mImageView.setOnClickListener(this);

        setupActionBar();
        // Runs after the survey is loaded, so an image shared into this screen replaces the
        // preview and sets mFileUri for upload.
        manageReceivedSendAction();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_survey_menu, menu);
        // Kept so showConfirmationDialog can hide and show the update action.
        updateOptionButton = menu.findItem(R.id.menu_action_update);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A null URI is stored as null and comes back as null.
        out.putParcelable(KEY_FILE_URI, mFileUri);
        out.putParcelable(KEY_CAMERA_URI, mCameraUri);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The camera writes to the EXTRA_OUTPUT target, so the result intent is ignored. The
            // pending mCameraUri becomes the chosen image only on RESULT_OK.
            case RC_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    if (mCameraUri != null) {
                        mFileUri = mCameraUri;
                        loadSurveyPhoto(mFileUri);
                    } else {
                        Timber.w("File URI is null");
                    }
                } else {
                    Toast.makeText(this, getString(R.string.taking_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;
            // The gallery returns the picked content URI in the result intent's data. A missing
            // URI counts as a failure.
            case RC_GALLERY_PHOTO:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mFileUri = data.getData();
                    loadSurveyPhoto(mFileUri);
                } else {
                    Toast.makeText(this, getString(R.string.fetching_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;

            // A confirmed result replaces the whole selection. A cancelled picker leaves the
            // previous selection and its label as they were.
            case REQUEST_GROUPS_TO_LINK:
                if (resultCode == RESULT_OK) {
                    selectedGroups.clear();
                    if (data!=null && data.hasExtra(KEY_SELECTED_GROUPS)) {
                        // The TypeToken gives Gson the generic List<GroupModel> type. An OK result
                        // without the extra leaves the selection empty and the label shows the
                        // public text.
                        List<GroupModel> groups = gson.fromJson(data.getStringExtra(KEY_SELECTED_GROUPS), new TypeToken<List<GroupModel>>(){}.getType());
                        if (groups!=null) {
                            for (int i = 0; i < groups.size(); ++i) {
                                GroupModel groupModel = groups.get(i);
                                selectedGroups.add(groupModel);
                            }
                        }
                    }
                    updateGroupSelectionTextView();
                }
                break;
        }
    }


    /**
     * OnConnectionFailedListener
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only logs and tells the user; the screen keeps working.
        Timber.d("onConnectionFailed: %s", connectionResult);
        Toast.makeText(this,
                getString(R.string.google_service_error),
                Toast.LENGTH_SHORT).show();
    }

    // =============================
    // Private Methods
    // =============================
    private void setupActionBar() {
        // The close icon stands in for the up arrow. Choosing it finishes through
        // onOptionsItemSelected without setting a result.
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
        if (getIntent() == null) return;

        String action = intent.getAction();
        if (action == null) return;

        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            isComingFromDeepLink = true;

            // Non-image SEND types still set isComingFromDeepLink but load nothing.
            if (type.startsWith("image/")) {
                if (intent.getParcelableExtra(Intent.EXTRA_STREAM) == null) return;
                mFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                loadSurveyPhoto(mFileUri);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            isComingFromDeepLink = true;

            Uri data = intent.getData();

            if (data==null) return;

            // The suffix match is case-sensitive on the full URI string: ".../photo.jpg" is taken,
            // while ".../photo.JPG" or a URI ending in a query string is ignored.
            if (data.toString().endsWith(".png") ||
                    data.toString().endsWith(".jpg") ||
                    data.toString().endsWith(".jpeg")) {
                mFileUri = data;
                loadSurveyPhoto(mFileUri);
            }
        }
    }

    /**
     * An empty list shows the public label. Otherwise the groups are joined with ", " using each
     * GroupModel's toString, for example two groups give "A, B" inside the survey_groups_link
     * text.
     */
    private void updateGroupSelectionTextView() {
        if (selectedGroups==null || selectedGroups.size()==0) {
            surveyGroupsTextView.setText(getString(R.string.group_public_label));
        } else {
            surveyGroupsTextView.setText(getString(R.string.survey_groups_link,
                    TextUtils.join(", ", selectedGroups)));
        }
    }

    /**
     * Inflates one option field and appends it to the screen and to inputOptionViews. The tag
     * stores asRequired as a Boolean. The hint number is the current list size plus one, so with
     * two fields present the new hint shows 3.
     */
    private void addOptionView(boolean focus, boolean asRequired, String text) {
        final TextInputLayout layoutOption = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_option, null, false);
        final EditText editText = (EditText)layoutOption.findViewById(R.id.optionEditText);
        editText.setTag(asRequired);
        editText.setHint(getString(asRequired ? R.string.input_hint_option_required : R.string.input_hint_option, "" + (inputOptionViews.size()+1)));
        editText.setText(text);

        // Clears the option field's error state whenever its text changes.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                layoutOption.setErrorEnabled(false);
                layoutOption.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Focus is requested only for fields the user adds by hand, not for the ones loaded with
        // the survey.
        if (focus) editText.requestFocus();
        // Added to the container and to the list in the same call, so the list order always
        // matches the on-screen order.
        layoutContentContainer.addView(layoutOption);
        inputOptionViews.add(layoutOption);
    }

    /**
     * Preview only: decodes the URI to a bitmap bounded by 500x500 and shows the placeholder while
     * loading and on error. It does not touch mFileUri, so an image that fails to preview is still
     * uploaded on save.
     */
    private void loadSurveyPhoto(Uri fileUri) {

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
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        Timber.d("onResourceReady");
                        mImageView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * Re-decodes the source at 500x500 and uploads it as bytes to STORAGE_SURVEYS/<id>, so saving
     * the same survey again overwrites the same object. The disk cache is skipped so the current
     * file content is read. The progress dialog is dismissed on decode failure, upload success and
     * upload failure. On decode failure the failure listener is called.
     */
    private void uploadFromUri(Uri src, String id,
                               final OnSuccessListener<UploadTask.TaskSnapshot> successListener,
                               final OnFailureListener failureListener) {
        Timber.d("uploadFromUri:src: %s", src.toString());

        // Reference to store the image at <STORAGE_SURVEYS>/<id>
        final StorageReference photoRef = mStorageRef.child(getString(R.string.STORAGE_SURVEYS))
                .child(id);

        Timber.d("uploadFromUri:dst: %s", photoRef.getPath());

        // Dismissed only in the decode-failure, upload-success and upload-failure callbacks below.
        showProgressDialog();

        // Upload file to Firebase Storage
        Glide.with(this)
                .load(src)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(500,500) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        dismissProgressDialog();
                        if (failureListener!=null) failureListener.onFailure(e);
                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation glideAnimation) {
                        Timber.d("onResourceReady");
                        // Compressed at quality 100 by Utils before upload.
                        byte[] data = Utils.convertBitmapToByteArray(resource, 100);
                        photoRef.putBytes(data)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                        Timber.d("Success photo upload");
                                        dismissProgressDialog();
                                        if (successListener!=null) successListener.onSuccess(taskSnapshot);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception exception) {
                                        Timber.e(exception, "Failure photo upload");
                                        dismissProgressDialog();
                                        if (failureListener!=null) failureListener.onFailure(exception);
                                    }
                                });
                    }
                });

    }

    /**
     * After the user grants the storage permissions, EasyPermissions calls this method again and
     * it passes the checks this time.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void launchCamera() {
        Timber.d("launchCamera");

        // Check for device support
        if (!Utils.deviceHasCamera(this)) return;
        if (!Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) return;

        // Check for permissions granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!EasyPermissions.hasPermissions(
                    this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                        RC_STORAGE_PERMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }

        // Launch taking picture
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each launch uses a new random file name in the external storage root, so earlier
        // captures are never overwritten.
        File photoFile = new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".jpg");
        // The authority string must match a FileProvider declared in the manifest. The URI is
        // stored before the camera starts so it is saved if this activity is recreated during the
        // capture.
        mCameraUri = FileProvider.getUriForFile(this, "com.solvelia.provider", photoFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
    }

    /**
     * BackPressed
     */
    @Override
    public void onBackPressed() {
        // The default back handling already finishes without a result, so the caller sees
        // RESULT_CANCELED.
        super.onBackPressed();
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // EasyPermissions passes grants and denials to the callbacks below and runs
        // @AfterPermissionGranted methods.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * @see android.app.Activity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without a result. The update action checks the form, writes it into
        // mSurvey and starts confirmation.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            case R.id.menu_action_update:
                // Blank option fields are skipped and the rest are numbered in order. For example,
                // fields "A", "", "B" give OptionModel(0,"A") and OptionModel(1,"B").
                String inputTitle = contentEditText.getText().toString().trim();
                ArrayList<OptionModel> inputOptions = new ArrayList<>();
                for (TextInputLayout inputLayout : inputOptionViews) {
                    EditText inputEdit = inputLayout.findViewById(R.id.optionEditText);
                    String inputOption = inputEdit.getText().toString().trim();
                    if (!TextUtils.isEmpty(inputOption)) {
                        inputOptions.add(inputOptions.size(), new OptionModel(inputOptions.size(), inputOption));
                    }
                }

                // A title is required, and so are at least two non-blank options. With zero or one
                // option the save stops with a toast.
                if (TextUtils.isEmpty(inputTitle)) {
                    Toast.makeText(this, getString(R.string.vote_question_text), Toast.LENGTH_SHORT).show();
                } else if (inputOptions.size()<=1) {
                    Toast.makeText(this, getString(R.string.vote_options_text), Toast.LENGTH_SHORT).show();
                } else {
                    // These setters change mSurvey in memory before the user confirms, so
                    // declining the dialog leaves the edited values on the object.
                    mSurvey.setTitle(inputTitle);
                    mSurvey.setOptions(inputOptions);
                    mSurvey.setType(multiChoiceVotingCheckbox.isChecked() ?
                            BaseSurveyModel.SurveyType.MULTI_CHOICE.toString() : BaseSurveyModel.SurveyType.STANDARD.toString());
                    // Every save through this screen sets results to not public.
                    mSurvey.setResultPublic(false);
                    mSurvey.setAcceptAnonymousVotes(anonymousVotingCheckbox.isChecked());
                    mSurvey.setVotesAnonymous(hideVotesCheckbox.isChecked());
                    // Stores the spinner's display string, i.e. the SurveyState toString value at
                    // the selected position.
                    mSurvey.setState((String)stateSpinner.getAdapter().getItem(stateSpinner.getSelectedItemPosition()));

                    // With no groups selected, the survey keeps the groupId it had. Otherwise only
                    // the first group's id is used.
                    if (selectedGroups!=null && selectedGroups.size()>0)
                        mSurvey.setGroupId(selectedGroups.get(0).getId());

                    // For multi-choice, the dialog gets the option count and returns how many
                    // choices are required in params[0]. The confirmation is then posted 500 ms
                    // later. A failure callback does nothing, so the save stops there.
                    if (mSurvey.getTypeValue()== BaseSurveyModel.SurveyType.MULTI_CHOICE) {
                        DialogUtils.requestSurveyMultipleChoicesDialog(this, mSurvey.getOptions().size(),
                                new Listeners.SuccessListener() {
                                    @Override
                                    public void onSuccess(Object... params) {
                                        int optionsRequired = (int)params[0];
                                        mSurvey.setMultiChoiceOptionsRequired(optionsRequired);
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                showConfirmationDialog(mSurvey);
                                            }
                                        }, 500);
                                    }

                                    @Override
                                    public void onFailure(Exception e) {

                                    }
                                });
                    } else {
                        showConfirmationDialog(mSurvey);
                    }
                }
                break;
        }

        // Also reached after the update case, so both the update and any unknown items return the
        // superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // The fab and the image both open the photo menu, where position 0 is the camera and 1 is
        // the gallery.
        switch (v.getId()) {
            case R.id.fab:
            case R.id.avatarImageView:
                Utils.hideKeyboard(this);
                DialogUtils.showMenuDialog(this, "Select Photo",
                        new DialogUtils.DialogMenuItem[] {
                                new DialogUtils.DialogMenuItem(null, "Camera"),
                                new DialogUtils.DialogMenuItem(null, "Gallery"),
                        }, new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                switch (position) {
                                    case 0:
                                        launchCamera();
                                        break;
                                    case 1:
                                        // With no app to handle ACTION_PICK, choosing the gallery
                                        // does nothing.
                                        if (Utils.isIntentAvailable(SurveyEditActivity.this, Intent.ACTION_PICK)) {
                                            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                            pickPhoto.setType("image/*");
                                            startActivityForResult(pickPhoto, RC_GALLERY_PHOTO);
                                        }
                                        break;
                                }

                            }
                        });
                break;
            case R.id.surveyGroupsLayout:
                // The current selection is sent as JSON so the picker can preselect it. The result
                // comes back in onActivityResult.
                Intent intent = new Intent(this, SelectSurveyGroupsActivity.class);
                intent.putExtra(KEY_SELECTED_GROUPS, gson.toJson(selectedGroups));
                startActivityForResult(intent, REQUEST_GROUPS_TO_LINK);
                break;
            case R.id.addOptionButton:
                // Hand-added options are optional, empty and focused.
                addOptionView(true, false, "");
                break;
            case R.id.importOptionsButton:
                importOptions();
                break;
        }
    }

    /**
     * Adds one option field per comma-separated piece typed into the dialog. Newlines are removed
     * before splitting, so "a,\nb" gives "a" and "b" but "a\nb" gives "ab". Pieces are not trimmed
     * and blank pieces still create fields. The save step later trims them and drops blanks.
     * Unlike addOptionView, these fields get no tag, hint or error-clearing watcher.
     */
    private void importOptions() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_import_options);

        final EditText editText = (EditText) dialog.findViewById(R.id.optionEditText);
        Button buttonImport = (Button) dialog.findViewById(R.id.importButton);
        buttonImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before its text is read. Its views stay readable after
                // dismissal.
                dialog.dismiss();
                String inputText = editText.getText().toString().trim();
                inputText = inputText.replaceAll("\n", "");
                String[] inputs = inputText.split(",");
                for (String item : inputs) {
                    TextInputLayout layoutOption = (TextInputLayout) getLayoutInflater().inflate(R.layout.view_input_option, null, false);
                    EditText inputEditText = layoutOption.findViewById(R.id.optionEditText);
                    inputEditText.setText(item);
                    layoutContentContainer.addView(layoutOption);
                    inputOptionViews.add(layoutOption);
                }
            }
        });
        dialog.show();
    }

    /**
     * Returns the survey to the caller under "key_survey", lowercase and unlike KEY_SURVEY, and
     * closes this screen.
     */
    private void returnSurvey() {
        Bundle resultBundle = new Bundle();
        // Serializable, so the caller gets a deserialized copy of the updated survey.
        resultBundle.putSerializable("key_survey", mSurvey);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(resultBundle);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * After the user confirms, writes the survey, then increments the local totalSurveys of every
     * selected group the survey was not already in and persists each new count. With a new image
     * the survey is written a second time once the upload gives its download URL. In both paths a
     * create push is sent and the survey is returned under "key_survey", lowercase and unlike
     * KEY_SURVEY.
     */
    private void showConfirmationDialog(final SurveyModel survey) {
        DialogUtils.showAlertDialog(this, R.string.confirm_edit_survey_title, R.string.confirm_edit_survey_content,
                R.string.publish_action, R.string.edit_action, true, new Runnable() {
                    @Override
                    public void run() {
                        // Shown for the database write. In the image path uploadFromUri shows and
                        // dismisses its own dialog.
                        showProgressDialog(getString(R.string.updating_survey));

                        // Hidden so the update cannot be started again while this write is
                        // pending.
                        updateOptionButton.setVisible(false);
                        FirebaseHelper.setSurvey(survey)
                                .addOnSuccessListener(SurveyEditActivity.this, new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        Timber.d("updateSurvey - onSuccess");

                                        // The count comes from the GroupModel held here, loaded
                                        // from the database or the picker's JSON, plus one; it is
                                        // not re-read. For example, with initial group g1 and
                                        // selection [g2] at 4 surveys, g2 is written as 5, while a
                                        // selection of [g1] writes nothing.
                                        for (GroupModel groupModel : selectedGroups) {
                                            if (groupModel==null || TextUtils.equals(groupModel.getId(), mInitialGroupId)) continue;
                                            groupModel.setTotalSurveys(groupModel.getTotalSurveys()+1);
                                            FirebaseHelper.updateGroupTotalSurveys(groupModel, groupModel.getTotalSurveys());
                                        }

                                        // The survey is already saved at this point, and only the
                                        // image remains. Without a new image the flow finishes
                                        // right away.
                                        if (mFileUri != null) {
                                            uploadFromUri(mFileUri, survey.getId(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                    Timber.d("onSuccess loading photo");
                                                    StorageMetadata metadata = taskSnapshot.getMetadata();
                                                    Timber.d("Download url: %s", metadata.getDownloadUrl());
                                                    survey.setImage(metadata.getDownloadUrl().toString());

                                                    // The second write is not awaited. The push and
                                                    // returnSurvey run at once, so the returned copy
                                                    // carries the new image URL even if this write later
                                                    // fails.
                                                    FirebaseHelper.setSurvey(survey);
                                                    NotificationHelper.sendCreatePush(survey);

                                                    returnSurvey();
                                                }
                                            }, new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull Exception exception) {
                                                    // The survey is saved; only its new image is not.
                                                    Toast.makeText(SurveyEditActivity.this, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
                                                    NotificationHelper.sendCreatePush(survey);
                                                    returnSurvey();
                                                }
                                            });
                                        } else {
                                            // Dismisses the updating dialog, which only this
                                            // branch does directly.
                                            dismissProgressDialog();

                                            NotificationHelper.sendCreatePush(survey);
                                            returnSurvey();
                                        }
                                    }
                                })
                                .addOnFailureListener(SurveyEditActivity.this, new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull Exception e) {
                                        Timber.e(e, "updateSurvey - onFailure");
                                        // The database write failed. The action comes back and the
                                        // screen stays open so the user can retry.
                                        updateOptionButton.setVisible(true);
                                        dismissProgressDialog();
                                        Toast.makeText(SurveyEditActivity.this,
                                                getString(R.string.failed_updating_survey),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                }, null);
    }

    /**
     * Nothing to do here. A granted storage permission re-runs launchCamera through its
     * annotation.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * A denial leaves the photo flow stopped with no message.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

    }
}
