/*
 * Writes a CSV export of one group's passwords: a row with the group name and password count, a
 * separator line, then the passwords laid out five to a row. The constructor builds the
 * destination file. run() opens the CSV writer and writes these sections in order. Each password
 * row posts a message to syncHandler, which counts the messages against the expected row count and
 * then closes the writer and reports success. A failure message makes it close the writer and
 * report failure instead.
 */
package com.solvelia.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import timber.log.Timber;

public class GenerateGroupPasswordsCSVFile extends GenerateCSVFile {

    /**
     * Message codes sent to syncHandler. The two failure codes are handled the same way.
     */
    private static final int FAILED_WRITING_DATA = 0;
    private static final int SUCCESS_WRITING_PASSWORDS_DATA = 1;
    private static final int FAILED_WRITING_PASSWORDS_DATA = 2;
    /**
     * Passwords per row. syncHandler also uses this to work out how many row messages to expect.
     */
    private static final int NUM_COLUMNS = 5;
    private static final String[] GROUP_HEADER = new String[]{"Nom du Groupe", "Nombre Total des Mots de Passe"};
    private static final String[] PASSWORDS_HEADER = new String[]{"Mots de Passe"};
    private static final CellProcessor[] GROUP_PROCESSORS = new CellProcessor[]{
            new Optional(),
            new Optional()
    };
    private static final CellProcessor[] PASSWORDS_PROCESSORS = new CellProcessor[]{
            new Optional()
    };


    private Set<String> passwords;
    private GroupModel group;

    private final CellProcessor[] CUSTOM_PASSWORDS_PROCESSORS;
    private static String[] CUSTOM_PASSWORDS_HEADER;

    /**
     * The name used in the file name is cut to at most 15 characters and then trimmed, so a
     * 25-character name such as "Marketing Department" plus suffix keeps only "Marketing Depar".
     */
    public GenerateGroupPasswordsCSVFile(Context context, GroupModel group, Set<String> passwords, GenerateCSVFileListener callback) throws IOException {
        this.group = group;
        this.passwords = passwords;
        this.listener = callback;
        int nameLength = Math.min(group.getName().length(), 15);
        String fileName = context.getString(R.string.csv_filename, group.getName().substring(0, nameLength).trim(), Utils.convertDate(Utils.getCurrentTimeStamp()));
        this.destinationFile = generateDestinationFile(context, fileName);

        // Column keys are the strings "0" to "4", with one Optional processor per column.
        CUSTOM_PASSWORDS_PROCESSORS = new CellProcessor[NUM_COLUMNS];
        CUSTOM_PASSWORDS_HEADER = new String[NUM_COLUMNS];
        for (int i = 0; i < NUM_COLUMNS; i++) {
            CUSTOM_PASSWORDS_PROCESSORS[i] = new Optional();
            CUSTOM_PASSWORDS_HEADER[i] = i + "";
        }


    }

    @Override
    public void run() {

        Timber.d("Generating CSV file for Group Passwords");

        try {
            // The writer is shared with syncHandler, which is the only place it gets closed.
            mapWriter = new CsvMapWriter(new FileWriter(destinationFile), CsvPreference.STANDARD_PREFERENCE);
            writeGroupData();
            writeEmptyLine();
            // writePasswordsCustom handles its own IOExceptions, so the catch below only covers
            // opening the file, the group row and the separator.
            writePasswordsCustom();
        } catch (IOException e) {
            Timber.e(e, "Error writing data");
            syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
        }
    }

    /**
     * Writes the inherited EMPTY_LINE as a header row to separate two sections.
     */
    private void writeEmptyLine() throws IOException {
        this.mapWriter.writeHeader(EMPTY_LINE);
    }

    /**
     * Writes one password per row under a single column and sends one success message per row.
     */
    private void writePasswords() {
        try {
            this.mapWriter.writeHeader(PASSWORDS_HEADER);
            for (String password : this.passwords) {
                writePasswordData(this.mapWriter, 0, PASSWORDS_HEADER, password, PASSWORDS_PROCESSORS);
                syncHandler.sendEmptyMessage(SUCCESS_WRITING_PASSWORDS_DATA);
            }
        } catch (IOException e) {
            Timber.e(e);
            syncHandler.sendEmptyMessage(FAILED_WRITING_PASSWORDS_DATA);
        }
    }

    private void writePasswordsCustom() {
        try {
            this.mapWriter.writeHeader(CUSTOM_PASSWORDS_HEADER);
            // Copies the set into a list so passwords can be read by index. Row order follows the
            // set's iteration order.
            List<String> passwords = new ArrayList<>();
            passwords.addAll(this.passwords);
            if (passwords.isEmpty()) {
                syncHandler.sendEmptyMessage(SUCCESS_WRITING_PASSWORDS_DATA);
            }

            // For 7 passwords, the row at i=0 takes passwords 0 to 4. The row at i=5 takes
            // passwords 5 and 6 and pads columns 2 to 4 with "".
            for (int i = 0; i < passwords.size(); i += NUM_COLUMNS) {
                Map<String, Object> data = new HashMap<>();
                for (int j = i; j < i + NUM_COLUMNS; j++) {
                    // j - i runs from 0 to 4, which picks the column key. Positions past the end
                    // of the list become empty cells.
                    data.put(CUSTOM_PASSWORDS_HEADER[j - i], passwords.size() > j ? passwords.get(j) : "");
                }
                this.mapWriter.write(data, CUSTOM_PASSWORDS_HEADER, this.CUSTOM_PASSWORDS_PROCESSORS);
                // One message per row, which the handler counts against the expected row total. An
                // empty password set writes no rows and sends the one message above.
                syncHandler.sendEmptyMessage(SUCCESS_WRITING_PASSWORDS_DATA);
            }
        } catch (IOException e) {
            Timber.e(e);
            // A failed row closes the writer and reports failure.
            syncHandler.sendEmptyMessage(FAILED_WRITING_PASSWORDS_DATA);
        }
    }

    /**
     * Locks on the task instance, the same lock that writePasswordData uses. The count is the set
     * size, written as a number.
     */
    private void writeGroupData() throws IOException {
        synchronized (this) {
            this.mapWriter.writeHeader(GROUP_HEADER);
            Map<String, Object> data = new HashMap<>();
            data.put(GROUP_HEADER[0], this.group.getName());
            data.put(GROUP_HEADER[1], this.passwords.size());
            this.mapWriter.write(data, GROUP_HEADER, GROUP_PROCESSORS);
        }
    }

    private void writePasswordData(ICsvMapWriter mapWriter, int index, String[] header, String password, CellProcessor[] processors) throws IOException {
        synchronized (this) {
            Map<String, Object> data = new HashMap<>();
            data.put(header[index], password);
            mapWriter.write(data, header, processors);
        }
    }

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
     * the task, and its messages are handled there.
     */
    private Handler syncHandler = new Handler() {
        int writePasswordsDataCounter = 0;

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILED_WRITING_DATA:
                case FAILED_WRITING_PASSWORDS_DATA:
                    try {
                        mapWriter.close();
                    } catch (Exception e) {
                        Timber.e(e, "Error closing writer");
                    }
                    sendCallback(false);
                    break;
                case SUCCESS_WRITING_PASSWORDS_DATA:
                    // Close the writer only once every row of passwords has reported back
                    int remainingPasswordsData = passwords.size() % NUM_COLUMNS;
                    // This is a rounded-up row count. For 12 passwords, 12 % 5 = 2 and 12 / 5 = 2,
                    // which gives 3 rows. For 0 passwords it gives 0.
                    int totalPasswordsData = (passwords.size() / NUM_COLUMNS) + (remainingPasswordsData == 0 ? 0 : 1);
                    writePasswordsDataCounter++;
                    // Using >= rather than == lets the empty case finish: the one message sent for
                    // an empty set makes the counter 1, which is at least 0.
                    if (writePasswordsDataCounter >= totalPasswordsData) {
                        try {
                            mapWriter.close();

                            sendCallback(true);
                        } catch (Exception e) {
                            Timber.e(e, "Error closing writer");
                            sendCallback(false);
                        }
                    }
                    break;
            }
        }
    };
}
