// Stand-in for com.google.firebase.storage.StorageReference: putBytes writes a file and answers with its file Uri,
// which carries a token that changes with each upload, as Firebase's download URLs do.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class StorageReference {
    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    public StorageReference child(String pathString) {
        return new StorageReference(mPath + "/" + pathString);
    }

    public String getPath() {
        return mPath.isEmpty() ? "/" : mPath;
    }

    public UploadTask putBytes(byte[] bytes) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        FirebaseApp app = FirebaseApp.getInstance();
        File root = app != null ? app.getApplicationContext().getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        File file = new File(new File(root, "firebase-storage"), mPath);
        file.getParentFile().mkdirs();
        // The file is written before putBytes returns, so the task is already complete; Firebase
        // uploads in the background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
            source.setResult(new UploadTask.TaskSnapshot(new StorageMetadata(Uri.fromFile(file).buildUpon().appendQueryParameter("token", UUID.randomUUID().toString()).build())));
        } catch (IOException e) {
            source.setException(e);
        }
        return new UploadTask(source.getTask());
    }
}
