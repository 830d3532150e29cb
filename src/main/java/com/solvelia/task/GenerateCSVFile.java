package com.solvelia.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.supercsv.io.ICsvMapWriter;

import java.io.File;
import java.io.IOException;

/**
 * Base of the CSV exports: the work runs on this thread, the listener is called on the main
 * thread. Files go to getFilesDir()/exports, which the FileProvider exposes.
 */
public abstract class GenerateCSVFile extends Thread {
    public static final String EXPORTS_DIR = "exports";
    // SuperCSV rejects an empty column array, so a blank row is one empty cell.
    protected static final String[] EMPTY_LINE = new String[]{""};

    protected ICsvMapWriter mapWriter;
    protected File destinationFile;
    protected GenerateCSVFileListener listener;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    protected File generateDestinationFile(Context context, String fileName) throws IOException {
        File dir = new File(context.getFilesDir(), EXPORTS_DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return new File(dir, fileName.replaceAll("[\\\\/:*?\"<>|]", "_"));
    }

    protected void sendCallback(final boolean success) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (success) {
                    listener.onSuccessGeneratingCSVFile(destinationFile);
                } else {
                    listener.onFailureGeneratingCSVFile();
                }
            }
        });
    }
}
