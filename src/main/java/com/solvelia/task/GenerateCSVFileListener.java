/*
 * Callback for the outcome of generating a CSV file.
 */
package com.solvelia.task;

import java.io.File;

public interface GenerateCSVFileListener {
    void onSuccessGeneratingCSVFile(File file);
    void onFailureGeneratingCSVFile();
}
