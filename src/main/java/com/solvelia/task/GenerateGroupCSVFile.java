/*
 * Exports a group to a CSV file in three sections: the group, then its owner, then its members.
 * run opens the shared writer, writes the group row synchronously, and starts one Firebase read
 * for the owner. The owner callback writes the owner section and then calls fetchUsersData, which
 * starts one read per member id. Each member reply writes a row, in the order the reads complete,
 * and posts a message to syncHandler. That handler counts replies, closes the writer once every
 * member has answered, and reports success or failure through sendCallback.
 */
package com.solvelia.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.GroupModel;
import com.solvelia.model.UserModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import timber.log.Timber;

public class GenerateGroupCSVFile extends GenerateCSVFile {

    /**
     * Message codes posted to syncHandler; the two member codes are counted the same way.
     */
    private static final int FAILED_WRITING_DATA = 0;
    private static final int SUCCESS_WRITING_MEMBER_DATA = 1;
    private static final int FAILED_WRITING_MEMBER_DATA = 2;

    /**
     * The header strings double as map keys. writeUserData indexes header[0] to header[5], so
     * OWNER_HEADER and MEMBER_HEADER must keep six entries in matching order.
     */
    private static final String [] GROUP_HEADER = new String[]{"groupId", "groupCreatedDate", "groupName", "groupImageUrl"};
    private static final String [] OWNER_HEADER = new String[]{"ownerId", "ownerDisplayName", "ownerImageUrl", "ownerEmail", "ownerAge", "ownerSexe"};
    private static final String [] MEMBER_HEADER = new String[]{"memberId", "memberDisplayName", "memberImageUrl", "memberEmail", "memberAge", "memberSexe"};

    /**
     * Optional passes each value through unchanged and lets a null be written as an empty cell.
     */
    private static final CellProcessor[] GROUP_PROCESSORS = new CellProcessor[] {
            new Optional(), // groupId
            new Optional(), // groupCreatedDate
            new Optional(), // groupName
            new Optional(), // groupImageUrl
    };

    private static final CellProcessor[] USERS_PROCESSORS = new CellProcessor[] {
            new Optional(), // userId
            new Optional(), // userDisplayName
            new Optional(), // userImage
            new Optional(), // userEmail
            new Optional(), // userAge
            new Optional(), // userSexe
    };

    private GroupModel group;

    /**
     * Built with no Looper argument, the handler runs messages on the thread that constructs this
     * object. All completion bookkeeping is therefore serialised on that thread.
     */
    private Handler syncHandler = new Handler() {
        // Counts member replies received so far; it is never reset, so an instance supports one
        // export.
        int writeMembersDataCounter = 0;
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILED_WRITING_DATA:
                    try{
                        mapWriter.close();
                    } catch (Exception e) {
                        Timber.e(e, "Error closing writer");
                    }
                    sendCallback(false);
                    break;

                case SUCCESS_WRITING_MEMBER_DATA:
                case FAILED_WRITING_MEMBER_DATA:
                    // For three members, the writer closes on the third reply. With an empty
                    // member list, fetchUsersData posts one message: the counter becomes 1, which
                    // is >= 0, so it closes at once.
                    if (group.getMemberIds() == null || ++writeMembersDataCounter >= group.getMemberIds().size()) {
                        try{
                            mapWriter.close();
                            // sendCallback(true) sits inside the try, so a failing close reports
                            // false instead.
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

    public GenerateGroupCSVFile(Context context, GroupModel group, GenerateCSVFileListener listener) throws IOException {
        this.group = group;
        this.listener = listener;
        // The file name takes at most the first 15 characters of the group name, trimmed. For
        // example, "Weekend hiking club" becomes "Weekend hiking", followed by the current date in
        // the csv_filename format.
        int max_length = Math.min(group.getName().length(), 15);
        String fileName = context.getString(R.string.csv_filename,
                                            group.getName().substring(0, max_length).trim(),
                                            Utils.convertDate(Utils.getCurrentTimeStamp()));
        destinationFile = generateDestinationFile(context, fileName);
    }

    @Override
    public void run() {
        Timber.d("Generating CSV file for Group");
        try {
            // The writer is kept in a field because the asynchronous callbacks below keep writing
            // to it after run returns.
            mapWriter = new CsvMapWriter(new FileWriter(destinationFile), CsvPreference.STANDARD_PREFERENCE);
            mapWriter.writeHeader(GROUP_HEADER);
            writeGroupData(mapWriter, group);
            // Writing EMPTY_LINE as a header yields a separator row between sections.
            mapWriter.writeHeader(EMPTY_LINE);

            // Read owner data
            FirebaseDatabase.getInstance().getReference()
                    .child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(group.getOwnerId())
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        // The owner read is a single-value read: whether it succeeds, finds no
                        // user or is cancelled, the owner section is written and the member stage
                        // always follows.
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            UserModel user = dataSnapshot.getValue(UserModel.class);
                            // A missing record or empty uid writes a placeholder row keyed by the
                            // owner id.
                            if (user == null || TextUtils.isEmpty(user.getUid())) {
                                failedGettingUserData(group.getOwnerId());
                            } else {
                                successGettingUserData(user);
                            }

                            // Read group members data
                            fetchUsersData();
                        }

                        @Override
                        public void onCancelled(DatabaseError error) {
                            Timber.e(error.toException(), "Error loading Group owner");
                            failedGettingUserData(group.getOwnerId());

                            // Read group members data
                            fetchUsersData();
                        }

                        // The owner header is written on both paths so the section always exists.
                        // Write errors are only logged, so the member stage still runs.
                        private void successGettingUserData(UserModel user) {
                            try {
                                mapWriter.writeHeader(OWNER_HEADER);
                                writeUserData(mapWriter, OWNER_HEADER, user);
                            } catch (Exception e) {
                                Timber.e(e, "");
                            }
                        }

                        private void failedGettingUserData(String userId) {
                            try {
                                mapWriter.writeHeader(OWNER_HEADER);
                                writeUnknownUserData(mapWriter, OWNER_HEADER, userId);
                            } catch (Exception e) {
                                Timber.e(e, "");
                            }
                        }
                    });

        } catch (Exception e) {
            // Only failures while opening the file or writing the group row reach here; errors in
            // the later callbacks are handled in those callbacks.
            Timber.e(e, "Error writing data");
            syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
        }
    }

    /**
     * Writes two blank rows and the member header, then starts one read per member id.
     */
    private void fetchUsersData() {
        try {
            mapWriter.writeHeader(EMPTY_LINE);
            mapWriter.writeHeader(EMPTY_LINE);
            mapWriter.writeHeader(MEMBER_HEADER);
        } catch (Exception e) {
            Timber.w(e);
        }

        // An empty list still posts one message so the handler closes the file and reports
        // success.
        if (group.getMemberIds().isEmpty()) {
            syncHandler.sendEmptyMessage(SUCCESS_WRITING_MEMBER_DATA);
            return;
        }
        for (String id : group.getMemberIds()) {

            DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(id);
            ref.orderByChild("displayName");
            // Each read posts exactly one message on success, missing data or cancellation, so the
            // handler's counter reaches the member count.
            ref.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserModel user = dataSnapshot.getValue(UserModel.class);
                    if (user == null || TextUtils.isEmpty(user.getUid())) {
                        failedGettingUserData(id);
                    } else {
                        successGettingUserData(user);
                    }
                }

                @Override
                public void onCancelled(DatabaseError error) {
                    Timber.e(error.toException(), "Error loading Group member");
                    failedGettingUserData(id);
                }

                private void successGettingUserData(UserModel user) {
                    try {
                        writeUserData(mapWriter, MEMBER_HEADER, user);
                    } catch (Exception e) {
                        Timber.e(e, "");
                    }
                    // The message is posted even if the row write threw, so the count still
                    // advances.
                    syncHandler.sendEmptyMessage(SUCCESS_WRITING_MEMBER_DATA);
                }

                private void failedGettingUserData(String userId) {
                    try {
                        writeUnknownUserData(mapWriter, MEMBER_HEADER, userId);
                    } catch (Exception e) {
                        Timber.e(e, "");
                    }
                    // A missing or unreadable member still produces a placeholder row and counts
                    // as one reply.
                    syncHandler.sendEmptyMessage(FAILED_WRITING_MEMBER_DATA);
                }
            });
        }
    }

    private void writeGroupData(ICsvMapWriter mapWriter, GroupModel group) throws Exception {
        // Locks on the exporter instance; the user-row writers take the same lock, so rows from
        // concurrent callbacks are not interleaved.
        synchronized (this) {
            final Map<String, Object> groupMap = new HashMap<>();
            groupMap.put(GROUP_HEADER[0], group.getId());
            groupMap.put(GROUP_HEADER[1], Utils.convertDate(group.getTimeStamp()));
            groupMap.put(GROUP_HEADER[2], group.getName());
            // An empty image is written as "-" rather than a blank cell.
            groupMap.put(GROUP_HEADER[3], TextUtils.isEmpty(group.getImage()) ? "-" : group.getImage());
            mapWriter.write(groupMap, GROUP_HEADER, GROUP_PROCESSORS);
        }
    }

    private void writeUserData(ICsvMapWriter mapWriter, String[] header, UserModel user) throws Exception {
        synchronized (this) {
            final Map<String, Object> personMap = new HashMap<>();
            personMap.put(header[0], user.getUid());
            personMap.put(header[1], user.getDisplayName());
            personMap.put(header[2], TextUtils.isEmpty(user.getAvatarUrl()) ? "-" : user.getAvatarUrl());
            personMap.put(header[3], TextUtils.isEmpty(user.getEmail()) ? "-" : user.getEmail());
            // Age is derived from the date of birth, or "-" if it cannot be computed.
            personMap.put(header[4], getAgeFromDateOfBirth(user.getDateOfBirth()));
            personMap.put(header[5], TextUtils.isEmpty(user.getGender()) ? "-" : user.getGender());
            mapWriter.write(personMap, header, USERS_PROCESSORS);
        }
    }

    private void writeUnknownUserData(ICsvMapWriter mapWriter, String[] header, String userId) throws Exception {
        synchronized (this) {
            final Map<String, Object> personMap = new HashMap<>();
            personMap.put(header[0], userId);
            // The display name comes from a string resource; every other column is "-".
            personMap.put(header[1], EveyApp.getInstance().getString(R.string.evey_user));
            personMap.put(header[2], "-");
            personMap.put(header[3], "-");
            personMap.put(header[4], "-");
            personMap.put(header[5], "-");
            mapWriter.write(personMap, header, USERS_PROCESSORS);
        }
    }

    // dateOfBirth format: "1950-01-01"
    private String getAgeFromDateOfBirth(String dateOfBirth) {
        // Age is the year difference minus one if this year's birthday has not come yet. For
        // example, with a June birthday and today in March, a difference of 30 gives 29.
        try {
            // Convert dateOfBirth to Calendar date
            long timestamp = Utils.dateToTimestamp(dateOfBirth, "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());
            Calendar dob = Calendar.getInstance();
            dob.setTimeInMillis(timestamp);

            Calendar today = Calendar.getInstance();
            int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
            // The same month with a later day also subtracts one; a birthday falling today counts
            // as reached.
            if (dob.get(Calendar.MONTH) > today.get(Calendar.MONTH) ||
                    (dob.get(Calendar.MONTH) == today.get(Calendar.MONTH) && dob.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH))) {
                age--;
            }
            return age + "";
        } catch (Exception e) {
            Timber.e(e, "getAgeFromDateOfBirth");
        }
        // Any exception while parsing or computing gives "-" in the age column.
        return "-";
    }
}
