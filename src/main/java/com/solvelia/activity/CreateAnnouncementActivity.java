/*
 * Lets the user write an announcement with a title, a message, an optional photo and an optional
 * link, then stores it in Firebase. A photo comes from the camera or the gallery and is previewed
 * with Glide. The URI of the previewed photo is kept in mFileUri and saved across recreation. On
 * submit, a one-time database read starts the write. If a photo is set, it is scaled, uploaded to
 * Firebase Storage, and its download URL is put on the model before the model is written under the
 * announcements node with the same generated key. The activity finishes only after that database
 * write succeeds.
 */
package com.solvelia.activity;

import android.Manifest;
import android.app.Activity;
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
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.DialogUtils;
import com.solvelia.helper.Utils;
import com.solvelia.model.AnnouncementModel;
import com.solvelia.model.UserModel;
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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class CreateAnnouncementActivity extends BaseActivity implements View.OnClickListener {


    private static final int RC_STORAGE_PERMS = 100;
    private static final int RC_TAKE_PICTURE = 200;
    private static final int RC_GALLERY_PHOTO = 201;

    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String KEY_FILE_URI = "key_file_uri";
    private static final String KEY_CAMERA_URI = "key_camera_uri";

    private EditText messageEditText;
    private EditText titleEditText;

    private ImageView mImageView;
    private UserModel currentUser;

    /**
     * True only after a photo preview has loaded in loadAnnouncementPhoto, and false again after
     * discard; it decides whether the photo menu offers the third, discard entry.
     */
    private boolean selectedImage = false;

    /**
     * Source of the photo to upload. For the camera it is the capture file once the capture
     * succeeds. For the gallery it is the returned URI.
     */
    private Uri mFileUri = null;

    /**
     * The camera's capture file, set before launch because the capture result carries no URI.
     */
    private Uri mCameraUri = null;

    /**
     * Link attached to the announcement in createNewAnnouncement; it changes only when the link
     * dialog's save button is pressed, so cancelling keeps the previous value.
     */
    private String linkText ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_announcement);
        messageEditText = (EditText) findViewById(R.id.messageEditText);
        titleEditText = (EditText) findViewById(R.id.titleEditText);
        mImageView = (ImageView) findViewById(R.id.avatarImageView);
        mImageView.setOnClickListener(this);
        findViewById(R.id.addLinkTextView).setOnClickListener(this);
        findViewById(R.id.fab).setOnClickListener(this);
        findViewById(R.id.fabButton).setOnClickListener(this);
        // The user is read once here, and its uid is used both inside the model and in the
        // generated key, so submission depends on this value being set.
        currentUser = EveyApp.getInstance().getCurrentUser();

        // Restores the photo URIs when the bundle holds them, so a camera result delivered
        // after recreation can still be loaded.
        if (savedInstanceState != null) {
            mFileUri = savedInstanceState.getParcelable(KEY_FILE_URI);
            mCameraUri = savedInstanceState.getParcelable(KEY_CAMERA_URI);
        }
        initActionBar(getString(R.string.title_create_announcement));

    }


    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Both URIs are saved because the camera app can outlive this activity; without mCameraUri
        // the capture result would have no file to load.
        out.putParcelable(KEY_FILE_URI, mFileUri);
        out.putParcelable(KEY_CAMERA_URI, mCameraUri);
    }

    private void initActionBar(String title) {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setTitle(title);
                ab.setDisplayHomeAsUpEnabled(true);
                // Show the ActionBar title
                ab.setDisplayShowTitleEnabled(true);
            }
        }



    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up arrow uses the same exit animation as finishAndAnimate rather than the
                // default navigation.
                finishAndAnimate();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    private void finishAndAnimate(){
        finish();
        // Must follow finish() so the slide-out animation replaces the default close transition.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.avatarImageView:
            case R.id.fab:
                Utils.hideSoftKeyboard(this);
                // The two menus differ only by the discard entry; item positions must match the
                // array order, so camera is 0, gallery is 1 and discard is 2.
                if(!selectedImage)
                {
                    DialogUtils.DialogMenuItem[] dialogMenuItems = new DialogUtils.DialogMenuItem[]{new DialogUtils.DialogMenuItem(null, getString(R.string.menu_camera)),
                            new DialogUtils.DialogMenuItem(null, getString(R.string.menu_gallery))};

                    DialogUtils.showMenuDialog(this, getString(R.string.select_photo), dialogMenuItems, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            switch (position) {
                                case 0:
                                    launchCamera();
                                    break;
                                case 1:
                                    // If no app handles ACTION_PICK, the tap does nothing and no
                                    // message is shown.
                                    if (Utils.isIntentAvailable(CreateAnnouncementActivity.this, Intent.ACTION_PICK)) {
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        photoPickerIntent.setType("image/*");
                                        startActivityForResult(photoPickerIntent, RC_GALLERY_PHOTO);
                                    }
                            }
                        }
                    });
                }else
                {
                    DialogUtils.DialogMenuItem[] dialogMenuItems = new DialogUtils.DialogMenuItem[]{new DialogUtils.DialogMenuItem(null, getString(R.string.menu_camera)),
                            new DialogUtils.DialogMenuItem(null, getString(R.string.menu_gallery)),
                            new DialogUtils.DialogMenuItem(null, getString(R.string.menu_discard_photo))};
                    DialogUtils.showMenuDialog(this, getString(R.string.select_photo), dialogMenuItems, new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                            switch (position) {
                                case 0:
                                    launchCamera();
                                    break;
                                case 1:
                                    if (Utils.isIntentAvailable(CreateAnnouncementActivity.this, Intent.ACTION_PICK)) {
                                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        photoPickerIntent.setType("image/*");
                                        startActivityForResult(photoPickerIntent, RC_GALLERY_PHOTO);
                                    }
                                    break;
                                case 2:
                                    // Discarding shows the placeholder again and clears mFileUri,
                                    // so a later submit skips the upload branch and writes the
                                    // announcement without an image.
                                    Glide.with(CreateAnnouncementActivity.this)
                                            .load(R.drawable.image_placeholder)
                                            .into(mImageView);
                                    selectedImage=false;
                                    mFileUri=null;
                            }
                        }
                    });
                }

                break;

            case R.id.addLinkTextView:
                addLinkPopup();

                break;

            case R.id.fabButton:
                addAnnouncement();
                break;

        }

    }

    private void addAnnouncement() {

        // Both title and message must be non-empty; otherwise only a toast is shown and nothing is
        // sent.
        if (!TextUtils.isEmpty(messageEditText.getText()) && !TextUtils.isEmpty(titleEditText.getText())) {
            AnnouncementModel announcement = new AnnouncementModel(currentUser.getUid(), messageEditText.getText().toString(),"", titleEditText.getText().toString(), Utils.getCurrentTimeStamp());
            addNewAnnouncement(announcement);
        } else {
            Toast.makeText(this, getString(R.string.check_data), Toast.LENGTH_SHORT).show();
        }
    }

    private void addNewAnnouncement(final AnnouncementModel announcement) {
        // All of the work below runs inside the callback of a one-time read of the messagesPins
        // node; if that read is cancelled, the error is shown and nothing is uploaded or written.
        final DatabaseReference database = FirebaseDatabase.getInstance().getReference();
        database.child("messagesPins").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        // Key made from the current time in milliseconds and the user's uid, for
                        // example 1234 and u1 give "1234_u1"; it names the stored image and is
                        // also the announcement's database child and uid.
                        final String key = System.currentTimeMillis()+"_"+currentUser.getUid();
                        final Map<String, Object> childUpdates = new HashMap<>();

                        // The photo branch writes the announcement only from the upload's success
                        // callback, because it needs the image URL first; without a photo the
                        // write happens at once.
                        if(mFileUri!=null) {
                            uploadFromUri(mFileUri, key, new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    // When metadata or its download URL is missing, the user sees
                                    // a toast, but the announcement is still written, just without
                                    // the image URL.
                                    if (taskSnapshot.getMetadata() != null) {
                                        if (taskSnapshot.getMetadata().getDownloadUrl() != null) {
                                            String downloadUrl = taskSnapshot.getMetadata().getDownloadUrl().toString();
                                            Log.d("Loading Photo", "onSuccess loading photo");
                                            Log.d("Loading Photo", "Download url: %s" + taskSnapshot.getMetadata().getDownloadUrl().toString());
                                            announcement.setImage(downloadUrl);
                                        } else {
                                            Log.e("Upload Image", "Unable to upload image: DownloadUri is null");
                                            Toast.makeText(CreateAnnouncementActivity.this, getString(R.string.unable_upload_photo), Toast.LENGTH_SHORT).show();
                                        }

                                    } else {
                                        Log.e("Upload Image", "Unable to upload image: MetaData is null");
                                        Toast.makeText(CreateAnnouncementActivity.this, getString(R.string.null_meta_data), Toast.LENGTH_SHORT).show();

                                    }

                                    // No failure listener is passed to uploadFromUri, so when the
                                    // upload or the bitmap load fails, this write never runs and
                                    // the activity stays open for another try.
                                    createNewAnnouncement(announcement, key, childUpdates);
                                }
                            }, null);
                        }else{
                            createNewAnnouncement(announcement, key, childUpdates);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.e("Create Announcement", "Uploading Photo Cancelled");
                        // Closes a progress dialog that may be open, so the screen is not left
                        // blocked.
                        dismissProgressDialog();
                        Toast.makeText(CreateAnnouncementActivity.this, getString(R.string.failure_uploading_photo) + databaseError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void createNewAnnouncement(final AnnouncementModel announcement, String postKey, Map<String, Object> childUpdates) {
        // The model's uid is overwritten with the generated post key, so its uid and its database
        // child name are the same.
        announcement.setUid(postKey);
        announcement.setLink(linkText);
        // The leading slash makes the key a child path for updateChildren, so the announcement
        // lands at announcements/<key> without touching its siblings.
        childUpdates.put("/" + postKey, announcement);
        FirebaseDatabase.getInstance().getReference().child(getString(R.string.API_ANNOUNCEMENTS)).updateChildren(childUpdates).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                final Activity context = CreateAnnouncementActivity.this;
                // The activity closes only after the database confirms the write, and the toast
                // uses the finishing activity as its context.
                context.finish();
                Toast.makeText(context, getString(R.string.successCreate_announcement), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void uploadFromUri(Uri uri, String key, final OnSuccessListener<UploadTask.TaskSnapshot> successListener, final OnFailureListener failureListener) {
        Log.d("uploadFromUri:src: %s", uri.toString());



        // The image is stored under the announcements storage folder with the same key as the
        // database entry, so each announcement has one image object.
        final StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(getString(R.string.STORAGE_ANNOUNCEMENTS)).child(key);

        Log.d("uploadFromUri:dst: %s", storageReference.getPath());
            // The progress dialog opens before the bitmap is decoded and is closed on each
            // outcome: decode failure, upload success and upload failure.
            showProgressDialog();
            // Glide decodes the picked URI into a bitmap of at most 500 by 500 with no disk cache,
            // so the upload always comes from a fresh decode of the source and not from an earlier
            // cached result.
            Glide.with(this)
                    .load(uri)
                    .asBitmap()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new SimpleTarget<Bitmap>(500, 500) {
                        @Override
                        public void onLoadStarted(Drawable placeholder) {

                            super.onLoadStarted(placeholder);
                            Log.d("onLoadStarted", "onLoadStarted");

                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            Log.e("onLoadFailed", "onLoadFailed" + e);
                            super.onLoadFailed(e, errorDrawable);
                            // A failed decode ends the flow here, with no upload and no database
                            // write, and only the dialog and a toast as feedback.
                            dismissProgressDialog();
                            Toast.makeText(CreateAnnouncementActivity.this, getString(R.string.failure_upload_file) + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            Log.d("onResourceReady", "onResourceReady");

                            // The scaled bitmap is turned into bytes at quality 100 and sent with
                            // putBytes, so the stored file is the scaled copy and not the original
                            // image.
                            byte[] imageBytes = Utils.convertBitmapToByteArray(resource, 100);
                            UploadTask uploadTask = storageReference.putBytes(imageBytes);
                            // The listeners are not bound to this activity, so an upload that
                            // ends while the activity is stopped still writes the announcement.
                            uploadTask.addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    Log.d("Upload Photo", "Success photo upload");
                                    // The dialog closes before the caller's listener runs, because
                                    // that listener goes on to start the database write.
                                    dismissProgressDialog();
                                    if (successListener != null) {
                                        successListener.onSuccess(taskSnapshot);
                                    }
                                }

                            }).addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    Log.e("Upload Photo", "Failure photo upload" + e);
                                    dismissProgressDialog();
                                    Toast.makeText(CreateAnnouncementActivity.this, getString(R.string.failure_uploading_photo) + e.getMessage(), Toast.LENGTH_SHORT).show();
                                    // Caller-supplied failure handling is optional; this method
                                    // has already shown a toast before calling it.
                                    if (failureListener != null) {
                                        failureListener.onFailure(e);
                                    }
                                }
                            });
                        }
                    });
        }

    /**
     * EasyPermissions calls this method again after the user grants RC_STORAGE_PERMS, so the steps
     * before the permission check must still be safe to repeat.
     */
    @AfterPermissionGranted(RC_STORAGE_PERMS)
    private void launchCamera() {
        Log.d("Launch Camera", "launchCamera");

        // Check if this device has a camera
        if (!Utils.deviceHasCamera(this)) {
            // With no camera, or no app that can take a picture, the method returns without any
            // message.
            return;
        }

        // Check that an app can handle the image capture intent
        if (!Utils.isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
            return;
        }

        // Check for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // On Android M and later, the request ends this call; the camera is launched only when
            // the annotated method is run again after the grant.
            EasyPermissions.requestPermissions(
                    this, getString(R.string.rationale_storage), RC_STORAGE_PERMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }


        // Launch camera to take photo
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Each capture gets a new random UUID file name in the external storage root, so a new
        // photo never overwrites an earlier one.
        File photoFile = new File(Environment.getExternalStorageDirectory(), UUID.randomUUID().toString() + ".jpg");
        // FileProvider needs a provider with the authority packageName + ".provider" that covers
        // this path; otherwise getUriForFile throws before the camera starts.
        mCameraUri = FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".provider",
                photoFile);


        // The camera app writes the full image to this URI, which is why onActivityResult reads
        // mCameraUri and not the returned Intent.
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraUri);
        startActivityForResult(takePictureIntent, RC_TAKE_PICTURE);
    }

    private void addLinkPopup(){
        // Single-line link input; the saved text goes to linkText and is attached only when the
        // announcement is written.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.add_link_announcement));
        builder.setMessage(getString(R.string.link));

        final EditText input = new EditText(this);
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        input.setSingleLine();
        input.setHint(getString(R.string.add_link_announcement)+"..");
        // Sets the input as the dialog body with side padding of 30 on the left and right and none
        // on top or bottom.
        builder.setView(input, 30, 0, 30, 0);

        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Reachable only when the save button is enabled, which means the whole text
                // matched the link pattern.
                linkText = input.getText().toString();
                dialog.dismiss();
            }
        });

        // The dialog must be shown before getButton, because the AlertDialog's buttons exist only
        // after show.
        final AlertDialog dialog = builder.create();

        dialog.show();

        // Save starts disabled, so an empty input can't be saved until the text watcher enables
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // String.matches needs the whole input to match the pattern from resources; each
                // edit re-checks it and switches save on or off.
                if (charSequence.toString().matches(getString(R.string.matches_valid_link))) {
                    //Enable the dialog's save button
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);

                } else {
                    //Disable the save button if the link is not valid
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // Invalid text also gets an inline error on the field, while a valid match
                    // leaves the existing error state as it is.
                    input.setError(getString(R.string.invalid_url));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // The camera wrote to the EXTRA_OUTPUT file, so the result Intent is ignored and
            // mCameraUri becomes the photo instead.
            case RC_TAKE_PICTURE:
                // A cancelled or failed capture only shows a toast and leaves mFileUri and the
                // current preview as they were.
                if (resultCode == RESULT_OK) {
                    if (mCameraUri != null) {
                        mFileUri = mCameraUri;
                        loadAnnouncementPhoto(mFileUri);
                    } else {
                        Log.w("Create Announcement", "File URI is null");
                    }
                } else {
                    Toast.makeText(this, "Taking picture failed. Retry again." , Toast.LENGTH_SHORT).show();
                }
                break;

            case RC_GALLERY_PHOTO:
                // The gallery result is accepted only with RESULT_OK and a non-null data URI; that
                // URI becomes the upload source directly.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    mFileUri = data.getData();
                    loadAnnouncementPhoto(mFileUri);
                } else {
                    // Closes a progress dialog that may be open, the same as on the other failure
                    // paths.
                    dismissProgressDialog();
                    Toast.makeText(this, "Fetching picture from gallery failed. Retry again." , Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void loadAnnouncementPhoto(Uri fileUri){
        // Previews the chosen photo at up to 500 by 500, showing the placeholder while loading and
        // on error; mFileUri is already set by the caller, so a failed preview leaves it set and
        // selectedImage unchanged.
        Glide.with(CreateAnnouncementActivity.this)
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
                        Log.e("Create Announcement", "onLoadFailed" + e);
                        dismissProgressDialog();
                        Toast.makeText(CreateAnnouncementActivity.this, "Failed loading announcement photo: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        super.onLoadFailed(e, errorDrawable);
                        mImageView.setImageDrawable(errorDrawable);

                    }

                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        Log.d("Create Announcement", "onResourceReady");
                        mImageView.setImageBitmap(resource);
                        // Set only here, after a successful preview, so from now on the photo menu
                        // includes the discard entry.
                        selectedImage = true;
                    }
                });
    }
}
