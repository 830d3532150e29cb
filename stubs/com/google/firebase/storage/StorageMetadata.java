// Stand-in for com.google.firebase.storage.StorageMetadata: holds the download Uri of a stored file.
package com.google.firebase.storage;

import android.net.Uri;

public class StorageMetadata {
    private final Uri mDownloadUrl;

    StorageMetadata(Uri downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    public Uri getDownloadUrl() {
        return mDownloadUrl;
    }
}
