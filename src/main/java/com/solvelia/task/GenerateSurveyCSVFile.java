/*
 * Exports one survey to CSV in stages driven by asynchronous Firebase reads. run() writes the
 * survey row and then reads the owner's user record. That callback writes the owner section and
 * reads all votes for the survey. The votes callback tallies selections per option, writes the
 * option statistics and the voters header, and then starts one user lookup per vote. Each lookup
 * posts a message to syncHandler, which closes the writer and reports success once the message
 * count equals the survey's total votes. Any stage failure posts FAILED_WRITING_DATA, which closes
 * the writer and reports failure. Row writes lock on the task instance, because they come from
 * different callbacks.
 */
package com.solvelia.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.OptionModel;
import com.solvelia.model.SurveyModel;
import com.solvelia.model.UserModel;
import com.solvelia.model.VoteModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapWriter;
import org.supercsv.io.ICsvMapWriter;
import org.supercsv.prefs.CsvPreference;

import timber.log.Timber;

public class GenerateSurveyCSVFile extends GenerateCSVFile {

    /**
     * FAILED_WRITING_DATA ends the export at once. The two vote codes are counted toward
     * completion.
     */
    private static final int FAILED_WRITING_DATA = 0;
    private static final int SUCCESS_WRITING_VOTE_DATA = 1;
    private static final int FAILED_WRITING_VOTE_DATA = 2;
    private static final String[] SURVEY_HEADER = new String[]{"Vote ID", "Date de Création", "Titre", "Options", "Total des Vus", "Total Commentaires", "Total Votes"};
    private static final String[] OWNER_HEADER = new String[]{"Owner ID", "Nom", "Photo", "Email", "Age", "Genre"};
    private static final String[] OPTIONS_HEADER = new String[]{"Option", "Nombre de Votes", "Pourcentage"};
    private static final String[] VOTERS_HEADER = new String[]{"Votant ID", "Nom", "Image", "Email", "Age", "Genre", "Option"};
    private static final CellProcessor[] SURVEY_PROCESSORS = new CellProcessor[]{
            new Optional(), // Survey ID
            new Optional(), // Created Date
            new Optional(), // Title
            new Optional(), // Options
            new Optional(), // Total views
            new Optional(), // Total comments
            new Optional(), // Total votes
    };
    private static final CellProcessor[] OWNER_PROCESSORS = new CellProcessor[]{
            new Optional(), // Owner ID
            new Optional(), // Name
            new Optional(), // Avatar
            new Optional(), // Email
            new Optional(), // Age
            new Optional(), // Gender
    };
    private static final CellProcessor[] OPTIONS_PROCESSORS = new CellProcessor[]{
            new Optional(), // Option
            new Optional(), // Votes
            new Optional(), // Percentage
    };
    private static final CellProcessor[] VOTERS_PROCESSORS = new CellProcessor[]{
            new Optional(), // Voter ID
            new Optional(), // Name
            new Optional(), // Avatar
            new Optional(), // Email
            new Optional(), // Age
            new Optional(), // Gender
            new Optional(), // Vote

    };

    /**
     * setTotalVotes is called on this model in the votes callback, and syncHandler reads that
     * value as its target count.
     */
    private SurveyModel survey;

    public GenerateSurveyCSVFile(Context context, SurveyModel survey, GenerateCSVFileListener listener) throws IOException {
        this.survey = survey;
        this.listener = listener;

        // The title is cut to at most 15 characters and trimmed before it is put into the file
        // name, as in the group export.
        int length = Math.min(survey.getTitle().length(), 15);
        String fileName = context.getString(R.string.csv_filename, survey.getTitle().substring(0, length).trim(), Utils.convertDate(Utils.getCurrentTimeStamp()));
        this.destinationFile = generateDestinationFile(context, fileName);
    }

    @Override
    public void run() {
        Timber.d("Generating CSV file for Survey");
        try {
            // The survey header, the survey row and a separator are written here, synchronously.
            // Every later section is appended from callbacks after run() has returned.
            this.mapWriter = new CsvMapWriter(new FileWriter(destinationFile), CsvPreference.STANDARD_PREFERENCE);
            this.mapWriter.writeHeader(SURVEY_HEADER);
            writeSurveyData(this.mapWriter, this.survey);
            this.mapWriter.writeHeader(EMPTY_LINE);
            // A single-value read of the owner's node under the users path. The path name comes
            // from the API_USERS string resource.
            FirebaseDatabase.getInstance().getReference()
                    .child(EveyApp.getInstance().getString(R.string.API_USERS))
                    .child(survey.getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    UserModel user = dataSnapshot.getValue(UserModel.class);
                    try {
                        mapWriter.writeHeader(OWNER_HEADER);
                        writeOwnerData(mapWriter, user);
                        // Fetching votes only after the owner row is written keeps the sections in
                        // file order.
                        fetchVotesData();

                    } catch (Exception ex) {
                        Timber.e(ex, "");
                        syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Timber.e(databaseError.toException(), "Error loading Survey user owner");
                    syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
                }
            });
        } catch (Exception e) {
            Timber.e(e, "Error writing data");
            syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
        }
    }

    /**
     * A single-value read of the votes node for this survey's id. Its callback fills mVotes and
     * mVotesCount before anything reads them.
     */
    private void fetchVotesData() throws IOException {

        DatabaseReference ref = FirebaseDatabase.getInstance()
                .getReference(EveyApp.getInstance().getString(R.string.API_VOTES))
                .child(survey.getId());

        ref.orderByChild("timeStamp");
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Total votes becomes the number of vote children, which is the count syncHandler
                // waits for. The survey row already written keeps the earlier value.
                survey.setTotalVotes((int) dataSnapshot.getChildrenCount());
                // Indexed by option id and sized to the number of options, so option ids must lie
                // in 0..size-1. An entry stays null until its first selection.
                mVotes = new Integer[survey.getOptions().size()];
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    VoteModel vote = data.getValue(VoteModel.class);
                    // A vote can carry several option ids, so mVotesCount counts selections, not
                    // votes. Three votes where one picks two options give 4.
                    for (Integer optionId : vote.getOptionIds()) {
                        Integer count = mVotes[optionId];
                        if (count == null) {
                            mVotes[optionId] = 1;
                        } else {
                            mVotes[optionId] = count + 1;
                        }
                        mVotesCount++;
                    }


                }
                // With no selections, the export is reported as a failure, and no option or voter
                // sections are written.
                if (mVotesCount == 0) {
                    syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
                    return;
                }

                try {
                    mapWriter.writeHeader(EMPTY_LINE);
                    mapWriter.writeHeader(EMPTY_LINE);
                    mapWriter.writeHeader(OPTIONS_HEADER);
                    // Must run after the tally above, because it reads mVotes and divides by
                    // mVotesCount.
                    writeOptionsData(mapWriter);
                    mapWriter.writeHeader(EMPTY_LINE);
                    mapWriter.writeHeader(EMPTY_LINE);
                    mapWriter.writeHeader(VOTERS_HEADER);
                    // Completion is now reported through syncHandler as the per-vote lookups
                    // finish.
                    loadvotes(dataSnapshot);

                } catch (Exception e) {
                    Timber.e(e);
                    syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.e(databaseError.toException(), "Error loading Survey votes");
                syncHandler.sendEmptyMessage(FAILED_WRITING_DATA);
            }
        });
    }

    private void writeSurveyData(ICsvMapWriter mapWriter, SurveyModel survey) throws Exception {
        synchronized (this) {
            Map<String, Object> data = new HashMap<>();
            data.put(SURVEY_HEADER[0], survey.getId());
            data.put(SURVEY_HEADER[1], Utils.convertDate(survey.getTimeStamp()));
            data.put(SURVEY_HEADER[2], survey.getTitle());
            // Arrays.toString gives a bracketed, comma-separated list of each option's toString. A
            // null options list is written as "-".
            data.put(SURVEY_HEADER[3], survey.getOptions() != null ? Arrays.toString(survey.getOptions().toArray()) : "-");
            data.put(SURVEY_HEADER[4], survey.getTotalViews());
            data.put(SURVEY_HEADER[5], survey.getTotalComments());
            data.put(SURVEY_HEADER[6], survey.getTotalVotes());


            mapWriter.write(data, SURVEY_HEADER, SURVEY_PROCESSORS);
        }
    }

    private void writeOptionsData(ICsvMapWriter mapWriter) throws Exception {
        for (OptionModel option : this.survey.getOptions()) {
            synchronized (this) {
                Integer votes = mVotes[option.getId()];
                // An option nobody chose has a null tally and is shown as 0.
                if (votes == null) votes = 0;
                // This is a share of all selections, not of votes. An option with 1 of 4
                // selections gives 25.00 %, with the decimal separator of the default locale.
                float percentage = 100f * votes / mVotesCount;
                Map<String, Object> data = new HashMap<>();
                data.put(OPTIONS_HEADER[0], option.getTitle());
                data.put(OPTIONS_HEADER[1], votes);
                data.put(OPTIONS_HEADER[2], String.format(Locale.getDefault(), "%.2f", percentage) + " %");
                mapWriter.write(data, OPTIONS_HEADER, OPTIONS_PROCESSORS);
            }
        }

    }

    private void writeOwnerData(ICsvMapWriter mapWriter, UserModel owner) throws Exception {
        synchronized (this) {
            Map<String, Object> data = new HashMap<>();
            data.put(OWNER_HEADER[0], owner.getUid());
            data.put(OWNER_HEADER[1], owner.getDisplayName());
            // Blank avatar, email and gender values are written as "-".
            data.put(OWNER_HEADER[2], !TextUtils.isEmpty(owner.getAvatarUrl()) ? owner.getAvatarUrl() : "-");
            data.put(OWNER_HEADER[3], !TextUtils.isEmpty(owner.getEmail()) ? owner.getEmail() : "-");
            // Gives an age in years, or "-" if the birth date cannot be used.
            data.put(OWNER_HEADER[4], getAgeFromDateOfBirth(owner.getDateOfBirth()));
            data.put(OWNER_HEADER[5], !TextUtils.isEmpty(owner.getGender()) ? owner.getGender() : "-");
            mapWriter.write(data, OWNER_HEADER, OWNER_PROCESSORS);

        }
    }

    private void writeVoteData(ICsvMapWriter mapWriter, SurveyModel survey, VoteModel vote, UserModel user) throws Exception {
        synchronized (this) {
            Map<String, Object> data = new HashMap<>();
            data.put(VOTERS_HEADER[0], user.getUid());
            data.put(VOTERS_HEADER[1], user.getDisplayName());
            data.put(VOTERS_HEADER[2], !TextUtils.isEmpty(user.getAvatarUrl()) ? user.getAvatarUrl() : "-");
            data.put(VOTERS_HEADER[3], !TextUtils.isEmpty(user.getEmail()) ? user.getEmail() : "-");
            data.put(VOTERS_HEADER[4], getAgeFromDateOfBirth(user.getDateOfBirth()));
            data.put(VOTERS_HEADER[5], !TextUtils.isEmpty(user.getGender()) ? user.getGender() : "-");
            // The option text for this vote comes from Utils.getUserVote.
            data.put(VOTERS_HEADER[6], Utils.getUserVote(survey, vote));
            mapWriter.write(data, VOTERS_HEADER, VOTERS_PROCESSORS);

        }
    }

    /**
     * Parses the birth date as yyyy-MM-dd in the default locale and time zone. Any exception, such
     * as an unparseable or null value, is logged and "-" is returned.
     */
    private String getAgeFromDateOfBirth(String dob) {
        String age = "-";
        try {
            long dobTimestamp = Utils.dateToTimestamp(dob, "yyyy-MM-dd", Locale.getDefault(), TimeZone.getDefault());
            Calendar dobCal = Calendar.getInstance();
            dobCal.setTimeInMillis(dobTimestamp);

            Calendar todayCal = Calendar.getInstance();
            // This is the difference in calendar years. For a birthday in August with today in
            // March, 24 years later, the result is 24 and is then lowered to 23.
            int diff_year = todayCal.get(Calendar.YEAR) - dobCal.get(Calendar.YEAR);

            // birthday not reached yet this year
            if (dobCal.get(Calendar.MONTH) > todayCal.get(Calendar.MONTH)
                    || dobCal.get(Calendar.MONTH) == todayCal.get(Calendar.MONTH) && dobCal.get(Calendar.DAY_OF_MONTH) > todayCal.get(Calendar.DAY_OF_MONTH)) {
                diff_year--;
            }


            age = diff_year + "";

        } catch (Exception e) {
            Timber.e(e, "getAgeFromDateOfBirth");

        }
        return age;
    }

    /**
     * Per-option selection counts, filled by the votes callback.
     */
    private Integer[] mVotes;
    /**
     * Total selections across all votes. It is the divisor for the percentages.
     */
    private int mVotesCount;


    /**
     * Bound to the Looper of the constructing thread. Its counter is never reset.
     */
    private Handler syncHandler = new Handler() {
        int writeVoteDatacounter = 0;

        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
                case FAILED_WRITING_DATA:
                    try {
                        mapWriter.close();
                    } catch (Exception e) {
                        Timber.e(e, "Error closing writer");
                    }
                    sendCallback(false);
                    break;
                case SUCCESS_WRITING_VOTE_DATA:
                case FAILED_WRITING_VOTE_DATA:
                    // Failures are counted too, so one failed user lookup does not keep the export
                    // from finishing.
                    writeVoteDatacounter++;
                    // The count must reach the total exactly. A user lookup that is cancelled or
                    // throws sends FAILED_WRITING_VOTE_DATA, which is counted too.
                    if (writeVoteDatacounter == survey.getTotalVotes()) {
                        try {
                            mapWriter.close();
                            sendCallback(true);
                        } catch (Exception e) {
                            Timber.e(e, "Error closing writer");
                            sendCallback(false);
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts one thread per vote, and each thread issues a single-value read of that voter's user
     * record. Every callback path posts exactly one vote message, so syncHandler gets one message
     * per vote.
     */
    private void loadvotes(DataSnapshot dataSnapshot) throws IOException {
        final List<VoteModel> votes = new ArrayList<>();
        final List<UserModel> users = new ArrayList<>();

        final long count = dataSnapshot.getChildrenCount();

        for (DataSnapshot data : dataSnapshot.getChildren()) {
            final VoteModel vote = data.getValue(VoteModel.class);
            votes.add(vote);

            Thread t = new Thread() {
                @Override
                public void run() {
                    FirebaseDatabase.getInstance().getReference()
                            .child(EveyApp.getInstance().getString(R.string.API_USERS))
                            .child(vote.getUserId())
                            .addListenerForSingleValueEvent(new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    UserModel user = dataSnapshot.getValue(UserModel.class);
                                    users.add(user);
                                    try {
                                        // A voter row is written only when the survey is neither
                                        // anonymous nor accepting anonymous votes. The success
                                        // message is still sent either way, so the count keeps
                                        // pace with the total.
                                        if (!survey.isVotesAnonymous() && !survey.isAcceptAnonymousVotes()) {
                                            writeVoteData(mapWriter, survey, vote, user);
                                        }
                                        syncHandler.sendEmptyMessage(SUCCESS_WRITING_VOTE_DATA);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        syncHandler.sendEmptyMessage(FAILED_WRITING_VOTE_DATA);
                                    }
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    Timber.e(databaseError.toException(), "Error loading Survey vote user");
                                    syncHandler.sendEmptyMessage(FAILED_WRITING_VOTE_DATA);
                                }
                            });
                }
            };
            t.start();
        }

    }
}
