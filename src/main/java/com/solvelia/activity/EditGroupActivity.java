/*
 * Lets the user edit an existing group that arrives in the intent: its name, an optional password
 * and a photo. onCreate fills the form from the group. Tapping the photo opens a menu that starts
 * the camera (after storage permissions) or a gallery picker, and onActivityResult stores the
 * chosen image in mFileUri and shows a preview. The update action checks the input, changes mGroup
 * in place and asks for confirmation. A confirmed save writes the whole group to the Realtime
 * Database, then, if a photo was chosen, uploads it to Firebase Storage and writes its download
 * URL into the group's image child. mFileUri and mCameraUri survive activity recreation through
 * the saved instance state.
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
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.R;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.view.PasswordInputView;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import java.io.File;
import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import timber.log.Timber;

public class EditGroupActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

    /**
     * Bundle keys under which onSaveInstanceState stores the two URIs and onCreate reads them
     * back.
     */
    private static final String KEY_FILE_URI = "key_file_uri";
    private static final String KEY_CAMERA_URI = "key_camera_uri";

    /**
     * Intent extra key; its value must be a Serializable GroupModel, which onCreate casts it to.
     */
    public static final String EXTRA_GROUP = "EXTRA_GROUP";

    /**
     * Image to upload on save; null means no new photo. The camera result and the gallery result
     * set it, and the remove-photo menu item clears it.
     */
    private Uri mFileUri = null;
    // The camera's output file; it becomes mFileUri only when the capture succeeds.
    private Uri mCameraUri = null;

    /**
     * The group being edited; the update action changes it in place and passes it to the save.
     */
    private GroupModel mGroup;

    private ImageView photoImageView;
    private TextInputLayout nameInputLayout;
    private TextInputLayout passwordInputLayout;

    private PasswordInputView passwordInputView;
    private CheckBox passwordCheckbox;

    private EditText nameEditText;
    /**
     * Assigned in onCreateOptionsMenu; the save hides it while running and shows it again when the
     * database write fails.
     */
    private MenuItem updateOptionButton;

    private static final int RC_STORAGE_PERMS = 100;

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result.
     */
    private static final int RC_TAKE_PICTURE = 200;
    private static final int RC_GALLERY_PHOTO = 201;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_group);

        // Restore instance state
        if (savedInstanceState != null) {
            // URIs are restored before the views are set up, so a camera capture whose activity
            // was recreated can still find its output URI when the result arrives.
            mFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            mCameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        }

        setupActionBar();

        photoImageView = (ImageView) findViewById(R.id.photoImageView);
        nameInputLayout = (TextInputLayout) findViewById(R.id.nameInputLayout);
        nameEditText = (EditText) findViewById(R.id.nameEditText);
        passwordCheckbox = (CheckBox) findViewById(R.id.passwordRadioButton);
        passwordInputLayout = (TextInputLayout) findViewById(R.id.passwordInputLayout);
        passwordInputView = (PasswordInputView) findViewById(R.id.passwordInputView);


        // Only when the group extra is present is the form filled from it: the name with the
        // cursor at the end, and the stored image.
        if (getIntent().getExtras().get(EXTRA_GROUP) != null) {
            mGroup = (GroupModel) getIntent().getExtras().getSerializable(EXTRA_GROUP);

            if (mGroup == null) {
                throw new IllegalArgumentException(
                        "EditGroupActivity cannot be instantiated without a valid passed mGroup #EXTRA_GROUP");
            }
            nameEditText.setText(mGroup.getName());
            nameEditText.setSelection(mGroup.getName().length());
            // Shows the group's current stored image; DiskCacheStrategy.SOURCE caches the original
            // download instead of only the resized result.
            Glide.with(this)
                    .load(mGroup.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(photoImageView);
        }
        // A non-empty stored password ticks the box, reveals the password field and pre-fills it.
        // The checkbox listener is attached further down, so this setChecked does not run it, and
        // visibility is set here directly.
        if (!TextUtils.isEmpty(mGroup.getPassword())) {
            passwordCheckbox.setChecked(true);
            passwordInputLayout.setVisibility(View.VISIBLE);
            passwordInputView.setText(mGroup.getPassword());
        }
        passwordInputView.hideInputText();

        photoImageView.setOnClickListener(this);

        // Unticking clears the password text and any error, so the update action skips the length
        // check and saves an empty password.
        passwordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                if (isChecked) {
                    passwordInputLayout.setVisibility(View.VISIBLE);
                } else {
                    passwordInputView.setText("");
                    passwordInputLayout.setVisibility(View.GONE);
                    passwordInputLayout.setErrorEnabled(false);
                    passwordInputLayout.setError("");
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_group_menu, menu);
        // The delete item is hidden on this screen; the update item is kept so the save can hide
        // it while it runs.
        menu.findItem(R.id.menu_action_delete).setVisible(false);
        updateOptionButton = menu.findItem(R.id.menu_action_update);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both URIs are saved so a camera or gallery flow in progress survives recreation.
        outState.putParcelable(KEY_FILE_URI, mFileUri);
        outState.putParcelable(KEY_CAMERA_URI, mCameraUri);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the camera, the picture is written to mCameraUri by the camera app and the result
        // intent is not read. For the gallery, the image URI comes from data.getData().
        switch (requestCode) {
            case RC_TAKE_PICTURE:
                if (resultCode == RESULT_OK) {
                    if (mCameraUri != null) {
                        // The camera output is accepted as the photo only on RESULT_OK, so a
                        // cancelled capture keeps the previous choice.
                        mFileUri = mCameraUri;
                        loadGroupPhoto(mFileUri);
                    } else {
                        Timber.w("File URI is null");
                    }
                } else {
                    // Any result other than RESULT_OK, including a cancel, shows the failure
                    // toast.
                    Toast.makeText(this, getString(R.string.taking_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;

            case RC_GALLERY_PHOTO:
                // The result must be OK and must carry a URI; otherwise it is treated as a failure
                // and mFileUri keeps its old value.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mFileUri = data.getData();
                    loadGroupPhoto(mFileUri);

                } else {
                    Toast.makeText(this, getString(R.string.taking_picture_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }


    /**
     * Uses the toolbar as the action bar with a close icon as the up button. onOptionsItemSelected
     * handles home by finishing without saving.
     */
    private void setupActionBar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowHomeEnabled(false);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            }
        }
    }

    /**
     * Previews a local image by decoding it into a bitmap requested at 500 by 500. SimpleTarget is
     * not bound to a view, so each callback sets the placeholder, the error drawable or the bitmap
     * on photoImageView itself.
     */
    private void loadGroupPhoto(final Uri fileUri) {
        Glide.with(this)
                .load(fileUri)
                .asBitmap()
                .error(R.drawable.image_placeholder)
                .placeholder(R.drawable.image_placeholder)
                .into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onLoadStarted(final Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        photoImageView.setImageDrawable(placeholder);
                    }

                    @Override
                    public void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        photoImageView.setImageDrawable(errorDrawable);
                    }

                    @Override
                    public void onResourceReady(final Bitmap resource, final GlideAnimation<? super Bitmap> animation) {
                        Timber.d("onResourceReady");
                        photoImageView.setImageBitmap(resource);
                    }
                });
    }

    /**
     * EasyPermissions calls this method again once every permission requested with
     * RC_STORAGE_PERMS is granted, so the camera flow resumes after the user allows it. If there
     * is no camera or no app for ACTION_IMAGE_CAPTURE, nothing happens.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void launchCamera() {
        Timber.d("launchCamera");

        // Check if this Android phone supports taking Pictures
        if (Utils.deviceHasCamera(this) &&
                Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {

            // for API >= 23 we need to check specifically that we have permissions to read and write external storage.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    !EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String[] perms = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                EasyPermissions.requestPermissions(this, getString(R.string.rationale_storage),
                        RC_STORAGE_PERMS, perms);
                // Returns after asking; the camera is launched on the annotated re-call, not here.
                return;
            }

            // Launch camera to take photo for the group
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Create file based Uri to save image
            mCameraUri = FileProvider.getUriForFile(this,
                    "com.solvelia.provider", new File(Environment.getExternalStorageDirectory(),
                            UUID.randomUUID().toString() + ".jpg"));
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
            startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
        }
    }

    /**
     * Shows the confirm dialog; only the runnable passed here performs the save, showing progress
     * and hiding the update item first.
     */
    private void showConfirmationDialog(final GroupModel group) {
        DialogUtils.showAlertDialog(this,
                R.string.confirm_edit_group_title,
                R.string.confirm_edit_group_content,
                R.string.publish_action,
                R.string.edit_action,
                true,
                new Runnable() {
                    @Override
                    public void run() {
                        EditGroupActivity.this.showProgressDialog(getString(R.string.updating_group));
                        updateOptionButton.setVisible(false);

                        // Archived groups are stored under a separate endpoint, so the group is
                        // written to that endpoint's child named by its id.
                        final String endpoint = getString(group.isArchived() ? R.string.API_GROUPS_ARCHIVE : R.string.API_GROUPS);
                        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference().child(endpoint);

                        // setValue replaces the whole group node with the serialized model,
                        // including its current image field. The listeners are scoped to the
                        // activity.
                        ref.child(group.getId())
                                .setValue(group)
                                .addOnSuccessListener(EditGroupActivity.this, new OnSuccessListener<Void>() {
                                    @Override
                                    public void onSuccess(final Void aVoid) {
                                        Timber.d("editGroup - onSuccess");
                                        // The photo is uploaded only after the group write
                                        // succeeds, so a failed write never uploads. Without a new
                                        // photo the dialog is dismissed and the screen closes.
                                        if (mFileUri != null) {
                                            // The group id is the storage file name, so uploading
                                            // a new photo for the same group reuses the same
                                            // storage path.
                                            uploadFromUri(mFileUri, group.getId(), new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                @Override
                                                public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                                                    Timber.d("onSuccess loading photo");
                                                    Timber.d("Download url: %s", taskSnapshot.getMetadata().getDownloadUrl().toString());
                                                    // The download URL is set on the model and written
                                                    // only to the image child. finish is called without
                                                    // waiting for that write to complete.
                                                    group.setImage(taskSnapshot.getMetadata().getDownloadUrl().toString());
                                                    ref.child(group.getId()).child("image").setValue(group.getImage());
                                                    finish();
                                                }
                                            }, new OnFailureListener() {
                                                @Override
                                                public void onFailure(@NonNull final Exception e) {
                                                    // The group data is saved; only its photo is not.
                                                    Toast.makeText(EditGroupActivity.this, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
                                                    finish();
                                                }
                                            });
                                        } else {
                                            EditGroupActivity.this.dismissProgressDialog();
                                            finish();
                                        }
                                    }
                                })
                                .addOnFailureListener(EditGroupActivity.this, new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull final Exception e) {
                                        Timber.e(e, "editGroup - onFailure");
                                        // Shows the update item again and removes the progress so
                                        // the user can retry after a failed write.
                                        updateOptionButton.setVisible(true);
                                        EditGroupActivity.this.dismissProgressDialog();
                                        Toast.makeText(EditGroupActivity.this, getString(R.string.failed_updating_group), Toast.LENGTH_SHORT).show();
                                    }
                                });
                    }
                },
                null
        );
    }

    /**
     * Decodes the image with Glide into a bitmap requested at 500 by 500, converts it to bytes
     * with quality 100 and uploads them to STORAGE_GROUPS/childName. Every outcome (decode
     * failure, upload success or upload failure) dismisses the progress dialog before calling the
     * matching callback, and a null callback is skipped.
     */
    private void uploadFromUri(final Uri fileUri, final String childName, final OnSuccessListener<UploadTask.TaskSnapshot> success, final OnFailureListener failure) {
        Timber.d("uploadFromUri:src: %s", fileUri.toString());
        // Get a reference to store file at STORAGE_GROUPS/<childName>
        final StorageReference photoRef = FirebaseStorage.getInstance().getReference()
                .child(getString(R.string.STORAGE_GROUPS))
                .child(childName);

        Timber.d("uploadFromUri:dst: %s", photoRef.getPath());

        showProgressDialog();
        Glide.with(this)
                .load(fileUri)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onLoadStarted(final Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    @Override
                    public void onLoadFailed(final Exception e, final Drawable errorDrawable) {
                        Timber.e(e, "onLoadFailed");
                        super.onLoadFailed(e, errorDrawable);
                        EditGroupActivity.this.dismissProgressDialog();
                        if (failure != null)
                            failure.onFailure(e);
                    }

                    @Override
                    public void onResourceReady(final Bitmap resource, final GlideAnimation<? super Bitmap> animation) {
                        Timber.d("onResourceReady");
                        // Convert Bitmap to File bytes
                        final byte[] data = Utils.convertBitmapToByteArray(resource, 100);

                        // putBytes uploads the whole byte array in one request. These listeners
                        // are not scoped to the activity, unlike the database listeners in the
                        // save.
                        photoRef.putBytes(data)
                                .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                    @Override
                                    public void onSuccess(final UploadTask.TaskSnapshot taskSnapshot) {
                                        Timber.d("Success photo upload");
                                        EditGroupActivity.this.dismissProgressDialog();
                                        if (success != null)
                                            success.onSuccess(taskSnapshot);
                                    }
                                })
                                .addOnFailureListener(new OnFailureListener() {
                                    @Override
                                    public void onFailure(@NonNull final Exception e) {
                                        Timber.e(e, "Failure photo upload");
                                        EditGroupActivity.this.dismissProgressDialog();
                                        if (failure != null)
                                            failure.onFailure(e);
                                    }
                                });

                    }
                });


    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which calls the callbacks below and re-runs the
        // annotated launchCamera once all permissions are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> perms) {
        // Some permissions have been granted
    }

    @Override
    public void onPermissionsDenied(final int requestCode, final List<String> perms) {
        // Some permissions have been denied
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.menu_action_update:
                // The name is trimmed before it is checked and saved; the password is taken
                // exactly as typed.
                final String name = nameEditText.getText().toString().trim();
                final String password = passwordInputView.getText().toString();

                boolean canSubmit = true;

                // The trimmed name needs at least two characters: "  a " trims to "a", length 1,
                // and is rejected.
                if (name.length() <= 1) {
                    nameEditText.requestFocus();
                    nameInputLayout.setErrorEnabled(true);
                    nameInputLayout.setError(getString(R.string.group_name_input_invalid));
                    canSubmit = false;
                }


                // The six-character minimum applies only while the box is ticked, e.g. "abc12" (5)
                // fails. With the box unticked the listener has already cleared the field, so an
                // empty password is saved.
                if (passwordCheckbox.isChecked()) {
                    if (password.length() < 6) {
                        final String passwordErrorDescription = getString(R.string.group_password_error);
                        Timber.e("passwordCheckbox.isChecked() && password.length() < 6");
                        passwordInputLayout.setErrorEnabled(true);
                        passwordInputLayout.setError(passwordErrorDescription);

                        canSubmit = false;
                    }
                }


                // Both checks run before this test, so name and password errors can show at the
                // same time and nothing is saved.
                if (canSubmit) {
                    // Update model with new data
                    mGroup.setName(name);
                    // Every save sets public, invites and publish to false, whatever the group had
                    // before.
                    mGroup.setPublic(false);
                    mGroup.setAllowInvites(false);
                    mGroup.setAllowPublish(false);
                    mGroup.setPassword(password);
                    // Show confirmation message
                    showConfirmationDialog(mGroup);
                }
                return true;
            // Delete removes the group node, then reads the group's survey list and deletes each
            // survey entry, and for each removed survey also its votes and comments. The activity
            // finishes as soon as the read has started, without waiting for these deletions.
            case R.id.menu_action_delete:
                DialogUtils.showAlertDialog(this, R.string.group_delete_dialog_title, R.string.group_delete_dialog_message,
                        R.string.proceed_action, R.string.cancel, true,
                        new Runnable() {
                            @Override
                            public void run() {
                                // The group is removed from the same endpoint it is saved to,
                                // chosen by its archived flag.
                                final String endpoint = getString(mGroup.isArchived() ? R.string.API_GROUPS_ARCHIVE : R.string.API_GROUPS);
                                FirebaseDatabase.getInstance().getReference()
                                        .child(endpoint)
                                        .child(mGroup.getId())
                                        .removeValue(new DatabaseReference.CompletionListener() {
                                            @Override
                                            public void onComplete(final DatabaseError databaseError, final DatabaseReference databaseReference) {
                                                // If the group removal fails, the error is only
                                                // logged and the screen stays open; its surveys are
                                                // not touched.
                                                if (databaseError != null) {
                                                    Timber.e(databaseError.toException(),
                                                            "Unable to remove Group, id=%s", mGroup.getId());
                                                } else {
                                                    FirebaseDatabase.getInstance().getReference()
                                                            .child(getString(R.string.API_GROUP_SURVEYS))
                                                            .child(mGroup.getId())
                                                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                                                @Override
                                                                public void onDataChange(final DataSnapshot dataSnapshot) {
                                                                    // Each child is deserialized only to read its id;
                                                                    // every survey is removed one at a time from the
                                                                    // group's survey list.
                                                                    for (final DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                                                        final SurveyModel survey = snapshot.getValue(SurveyModel.class);
                                                                        FirebaseDatabase.getInstance().getReference()
                                                                                .child(getString(R.string.API_GROUP_SURVEYS))
                                                                                .child(mGroup.getId())
                                                                                .child(survey.getId())
                                                                                .removeValue(new DatabaseReference.CompletionListener() {
                                                                                    @Override
                                                                                    public void onComplete(final DatabaseError databaseError, final DatabaseReference databaseReference) {
                                                                                        if (databaseError != null) {
                                                                                            Timber.e(databaseError.toException(),
                                                                                                    "Unable to remove Survey, id=%s", survey.getId());
                                                                                        } else {
                                                                                            // Votes and comments for a survey are removed only
                                                                                            // after its entry is gone, and with no completion
                                                                                            // listener their results are not checked.
                                                                                            FirebaseDatabase.getInstance().getReference()
                                                                                                    .child(getString(R.string.API_VOTES))
                                                                                                    .child(survey.getId())
                                                                                                    .removeValue(null);

                                                                                            FirebaseDatabase.getInstance().getReference()
                                                                                                    .child(getString(R.string.API_COMMENTS))
                                                                                                    .child(survey.getId())
                                                                                                    .removeValue(null);
                                                                                        }
                                                                                    }
                                                                                });
                                                                    }
                                                                }

                                                                @Override
                                                                public void onCancelled(final DatabaseError databaseError) {
                                                                    Timber.e(databaseError.toException(), "Unable to remove Group surveys");
                                                                }
                                                            });
                                                    EditGroupActivity.this.finish();
                                                }
                                            }
                                        });
                            }

                        }, null);
                // Returns at once after showing the dialog; the deletion happens only if the user
                // confirms.
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.photoImageView:
                Utils.hideKeyboard(this);
                final PopupMenu photoPopupMenu = new PopupMenu(v.getContext(), v);
                photoPopupMenu.getMenuInflater().inflate(R.menu.photo_choose_options, photoPopupMenu.getMenu());
                // "Remove photo" is shown only while a new local photo is pending. It clears that
                // choice and the preview but does not touch the image already stored for the
                // group.
                photoPopupMenu.getMenu().findItem(R.id.action_remove_photo).setVisible(mFileUri != null);
                photoPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_take_photo:
                                launchCamera();
                                break;
                            case R.id.action_remove_photo:
                                mFileUri = null;
                                photoImageView.setImageResource(R.drawable.image_placeholder);
                                break;
                            case R.id.action_choose_photo:
                                // Check if this Android phone supports choosing Pictures
                                if (Utils.isIntentAvailable(EditGroupActivity.this, Intent.ACTION_PICK)) {
                                    final Intent choosePictureIntent = new Intent(Intent.ACTION_PICK,
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    choosePictureIntent.setType("image/*");
                                    startActivityForResult(choosePictureIntent, RC_GALLERY_PHOTO);
                                }

                                break;
                            default:
                                return onMenuItemClick(item);
                        }
                        return true;
                    }
                });
                // The popup is rebuilt on every tap, so the remove item's visibility always
                // follows the current mFileUri.
                photoPopupMenu.show();
                break;
        }
    }
}
