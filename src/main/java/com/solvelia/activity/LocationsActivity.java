/*
 * Collects a user's home and office location from four spinners, stores it with derived
 * notification topics on the user's Firebase record, then moves on to the next onboarding screen
 * and joins matching groups in the background. Municipalities come from
 * Utils.getMunicipalitiesJsonFile, and every spinner puts a hint string at position 0, so spinner
 * position p maps to list index p - 1. Picking a municipality rebuilds that side's district
 * spinner through onItemSelected. Tapping the validate button runs validateForm, then
 * saveAddressUser, which calls joinPushTopics before the database write so the topics go out in
 * the same write.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.helper.Listeners;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.RxBus;
import com.solvelia.helper.Utils;
import com.solvelia.model.DistrictModel;
import com.solvelia.model.GroupModel;
import com.solvelia.model.MunicipalityModel;
import com.solvelia.model.UserModel;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class LocationsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    public static final String PATH_MUNICIPALITIES_FILE = "data/municipalities.json";

    /**
     * The user object from the app singleton; the setters and addTopic change it in place, and
     * this same object is written to the database and handed to EveyApp.saveUser.
     */
    private UserModel mCurrentUser;
    private DatabaseReference mDatabaseReference;
    /**
     * Holds whichever district list onItemSelected built last, for either the home or the office
     * side.
     */
    private List<DistrictModel> mDistricts;
    /**
     * Order matters: the municipality at index i is shown at spinner position i + 1, and
     * joinPushTopics relies on that when it turns positions back into models.
     */
    private List<MunicipalityModel> mMunicipalities;

    private Spinner municipalityHomeSpinner;
    private Spinner districtHomeSpinner;
    private Spinner municipalityOfficeSpinner;
    private Spinner districtOfficeSpinner;

    /**
     * Reassigned every time a list is built, so it only ever holds the newest adapter; each
     * spinner keeps its own reference to the adapter it was given.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        mCurrentUser = EveyApp.getInstance().getCurrentUser();
        mDatabaseReference = FirebaseDatabase.getInstance().getReference();

        municipalityHomeSpinner = (Spinner) findViewById(R.id.municipalityHomeSpinner);
        districtHomeSpinner = (Spinner) findViewById(R.id.districtHomeSpinner);
        municipalityOfficeSpinner = (Spinner) findViewById(R.id.municipalityOfficeSpinner);
        districtOfficeSpinner = (Spinner) findViewById(R.id.districtOfficeSpinner);
        // Only the municipality spinners listen, because their choice decides the district list;
        // district choices are just read when saving.
        municipalityHomeSpinner.setOnItemSelectedListener(this);
        municipalityOfficeSpinner.setOnItemSelectedListener(this);

        findViewById(R.id.validateFab).setOnClickListener(this);

        // Builds the hint followed by the titles in file order, which sets up the
        // position-minus-one mapping.
        mMunicipalities = Utils.getMunicipalitiesJsonFile();
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.municipalityHint));
        for (MunicipalityModel municipality : mMunicipalities) {
            spinnerArray.add(municipality.getTitle());
        }
        adapter = new ArrayAdapter<>(
                getApplicationContext(), R.layout.spinner_view, spinnerArray);
        municipalityHomeSpinner.setAdapter(adapter);
        // Both municipality spinners share one adapter and therefore one list of entries.
        municipalityOfficeSpinner.setAdapter(adapter);

        // District spinners start with only the hint until a municipality is picked and
        // onItemSelected swaps in the real list.
        spinnerArray = new ArrayList<String>();
        spinnerArray.add(getString(R.string.districtHint));
        adapter = new ArrayAdapter<>(
                getApplicationContext(), R.layout.spinner_view, spinnerArray);
        districtHomeSpinner.setAdapter(adapter);
        districtOfficeSpinner.setAdapter(adapter);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.validateFab:
                // validateForm checks only the home fields, so the office fields are optional.
                if (validateForm()) {
                    saveAddressUser();
                }
                break;
        }
    }

    private void showNextScreen() {
        // Checks the profile in a fixed order and stops at the first gap: gender or birth date
        // goes to step 1, empty or null interests to step 2, a null job to step 3, and otherwise
        // the main screen. For example, a user with a gender and birth date but no interests goes
        // to step 2.
        if (TextUtils.isEmpty(EveyApp.getInstance().getCurrentUser().getGender())) {
            launchUserInfoStep1Activity();
        } else if (TextUtils.isEmpty(EveyApp.getInstance().getCurrentUser().getDateOfBirth())) {
            launchUserInfoStep1Activity();
        } else if (EveyApp.getInstance().getCurrentUser().getInterests() == null ||
                EveyApp.getInstance().getCurrentUser().getInterests().isEmpty()) {
            launchUserInfoStep2Activity();
        } else if (EveyApp.getInstance().getCurrentUser().getJob() == null) {
            launchUserInfoStep3Activity();
        } else {
            launchNextActivity(MainActivity.class);
        }
    }

    private void launchNextActivity(Class<?> activity) {
        Intent i = new Intent(this, activity);
        // Clearing the task means Back cannot return to this screen or to earlier onboarding
        // screens.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    private void launchUserInfoStep1Activity() {
        launchNextActivity(UserPersonalInfoStep1.class);
    }

    private void launchUserInfoStep2Activity() {
        launchNextActivity(UserPersonalInfoStep2.class);
    }

    private void launchUserInfoStep3Activity() {
        launchNextActivity(UserPersonalInfoStep3.class);
    }

    /**
     * save the current user
     */
    public void saveAddressUser() {

        // Any field still on its hint is left alone, so the user keeps whatever value it had
        // before; for example, leaving the office municipality on the hint keeps the earlier
        // officeMunicipality.
        if (!municipalityHomeSpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
            mCurrentUser.setHomeMunicipality(municipalityHomeSpinner.getSelectedItem().toString());
        }
        if (!districtHomeSpinner.getSelectedItem().equals(getString(R.string.districtHint))) {
            mCurrentUser.setHomeDistrict(districtHomeSpinner.getSelectedItem().toString());
        }
        if (!municipalityOfficeSpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
            mCurrentUser.setOfficeMunicipality(municipalityOfficeSpinner.getSelectedItem().toString());
        }
        if (!districtOfficeSpinner.getSelectedItem().equals(getString(R.string.districtHint))) {
            mCurrentUser.setOfficeDistrict(districtOfficeSpinner.getSelectedItem().toString());
        }

        // Join push topics
        joinPushTopics();

        // save the user
        mDatabaseReference.child(
                getString(R.string.API_USERS))
                .child(mCurrentUser.getUid())
                .setValue(mCurrentUser)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The user is saved locally first because showNextScreen reads the user
                        // through EveyApp right after.
                        EveyApp.getInstance().saveUser(mCurrentUser);

                        // Navigation starts before the group lookup, so groups are joined while
                        // the next screen is already opening.
                        showNextScreen();

                        // get all the group and find the group(s) matching with the user location
                        FirebaseDatabase.getInstance().getReference()
                                .child(getString(R.string.API_GROUPS))
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(DataSnapshot dataSnapshot) {
                                        // Each group whose municipality matches the home
                                        // municipality, or whose district matches the home
                                        // district, is joined. Any other group is skipped.
                                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                                            final GroupModel group = snapshot.getValue(GroupModel.class);
                                            if (TextUtils.equals(group.getMunicipality(), mCurrentUser.getHomeMunicipality())
                                                    || TextUtils.equals(group.getDistrict(), mCurrentUser.getHomeDistrict())) {
                                                // automatically join the group
                                                FirebaseDatabase.getInstance().getReference()
                                                        .child(getString(R.string.API_USERS))
                                                        .child(group.getOwnerId())
                                                        .addListenerForSingleValueEvent(new ValueEventListener() {
                                                            @Override
                                                            public void onDataChange(DataSnapshot dataSnapshot) {
                                                                // This is the group owner's record, loaded from the
                                                                // group's owner id, and it is passed on for the join
                                                                // notification.
                                                                final UserModel user = dataSnapshot.getValue(UserModel.class);
                                                                Utils.currentUserJoinGroup(LocationsActivity.this, group, new Listeners.SuccessListener() {
                                                                    @Override
                                                                    public void onSuccess(Object... args) {
                                                                        Timber.d("Success Join Group");
                                                                        // Runs once for each group joined, so joining
                                                                        // several groups sends several refresh events and
                                                                        // pushes.
                                                                        joinGroupSuccessAction(group, user);
                                                                    }

                                                                    @Override
                                                                    public void onFailure(Exception e) {
                                                                        // A failed join is only logged; it is not retried
                                                                        // and the user is not told.
                                                                        Timber.e(e, "Failed Join Group");
                                                                    }
                                                                });
                                                            }

                                                            @Override
                                                            public void onCancelled(DatabaseError databaseError) {
                                                                Timber.e(databaseError.getMessage());
                                                            }
                                                        });
                                            }
                                        }
                                    }

                                    @Override
                                    public void onCancelled(DatabaseError databaseError) {
                                        // If reading the groups is cancelled, nothing is joined
                                        // and only a warning is logged.
                                        Timber.w(databaseError.toException());
                                    }
                                });
                    }
                });

    }

    /**
     * Posts the "KEY_REFRESH_LIST" event so group lists listening on RxBus reload, then sends the
     * join push for the group and its owner.
     */
    public void joinGroupSuccessAction(GroupModel group, UserModel user) {
        // refresh groups list
        RxBus.getInstance().send("KEY_REFRESH_LIST");

        // send push to group owner
        NotificationHelper.sendGroupJoinPush(group, user);
    }

    public void joinPushTopics() {
        // Subtracts one to skip the hint; for example, spinner position 3 gives
        // mMunicipalities.get(2). This relies on validateForm having already rejected the hint for
        // both home spinners.
        final MunicipalityModel homeMunicipality = mMunicipalities.get(municipalityHomeSpinner.getSelectedItemPosition() -1);
        // Topic names take the form "m_" plus the municipality id, and "c_" plus the municipality
        // id, "_" and the district id; for example, municipality id 5 with district id 12 gives
        // "m_5" and "c_5_12".
        final String mTopic = "m_" + homeMunicipality.getId();
        final String dTopic = "c_" + homeMunicipality.getId()
                + "_" + homeMunicipality.getDistricts().get(districtHomeSpinner.getSelectedItemPosition() -1).getId();

        // The contains test stops duplicate topics from building up over repeated saves, and the
        // null test lets addTopic run when the user has no topic list yet.
        if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(mTopic)) {
            mCurrentUser.addTopic(mTopic);
        }
        if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(dTopic)) {
            mCurrentUser.addTopic(dTopic);
        }

        // Office topics are added only when the user picked an actual office value rather than the
        // hint.
        if (!municipalityOfficeSpinner.getSelectedItem().toString().equals(getString(R.string.municipalityHint))) {
            final String omTopic = "m_" + mMunicipalities.get(municipalityOfficeSpinner.getSelectedItemPosition() -1).getId();
            if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(omTopic)) {
                mCurrentUser.addTopic(omTopic);
            }
        }
        if (!districtOfficeSpinner.getSelectedItem().toString().equals(getString(R.string.districtHint))) {
            // Uses the office municipality position to find the district list; this matches the
            // spinner because a real office district can only be shown after an office
            // municipality was picked.
            final MunicipalityModel officeMunicipality = mMunicipalities.get(municipalityOfficeSpinner.getSelectedItemPosition() -1);
            final String odTopic = "c_" + officeMunicipality.getId()
                    + "_" + officeMunicipality.getDistricts().get(districtOfficeSpinner.getSelectedItemPosition() -1).getId();
            if (mCurrentUser.getTopics() == null || !mCurrentUser.getTopics().contains(odTopic)) {
                mCurrentUser.addTopic(odTopic);
            }
        }
    }

    /**
     * The && stops at the first failure, so when the municipality is missing only that spinner is
     * marked.
     */
    public boolean validateForm() {
        return validateMunicipalitySpinner() && validateDistrictSpinner();
    }

    private boolean validateMunicipalitySpinner() {
        if (municipalityHomeSpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
            // Child 0 is the view showing the current selection, built from spinner_view and cast
            // to TextView; setError marks it with the error indicator.
            TextView errorText = (TextView)municipalityHomeSpinner.getChildAt(0);
            errorText.setError("");
            return false;
        } else {
            return true;
        }
    }

    private boolean validateDistrictSpinner() {
        if (districtHomeSpinner.getSelectedItem().equals(getString(R.string.districtHint))) {
            // Same marking as for the municipality, applied to the district spinner's selected
            // view.
            TextView errorText = (TextView)districtHomeSpinner.getChildAt(0);
            errorText.setError("");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Both municipality spinners share this listener, so the spinner's id decides which
        // district spinner gets rebuilt.
        switch (parent.getId()) {
            case R.id.municipalityHomeSpinner:
                // Android also calls this when the spinner is first laid out with the hint
                // selected; the hint test skips that call.
                if (!municipalityHomeSpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
                    for (MunicipalityModel municipality : mMunicipalities) {
                        // Finds the chosen municipality by title and uses the first match. The
                        // district spinner is rebuilt with the hint followed by that
                        // municipality's districts, which clears any earlier district choice.
                        if (municipality.getTitle().equals(parent.getSelectedItem().toString())) {
                            List<String> spinnerArray = new ArrayList<>();
                            spinnerArray.add(getString(R.string.districtHint));
                            mDistricts = municipality.getDistricts();
                            for (DistrictModel district : mDistricts) {
                                spinnerArray.add(district.getLibelle());
                            }
                            adapter = new ArrayAdapter<>(
                                    getApplicationContext(), R.layout.spinner_view, spinnerArray);
                            districtHomeSpinner.setAdapter(adapter);
                            break;
                        }
                    }
                }
                break;

            // Works the same way for the office side, and also resets the districts when the hint
            // is chosen again.
            case R.id.municipalityOfficeSpinner:
                if (!municipalityOfficeSpinner.getSelectedItem().equals(getString(R.string.municipalityHint))) {
                    for (MunicipalityModel municipality : mMunicipalities) {
                        if (municipality.getTitle().equals(parent.getSelectedItem().toString())) {
                            List<String> spinnerArray = new ArrayList<>();
                            spinnerArray.add(getString(R.string.districtHint));
                            mDistricts = municipality.getDistricts();
                            for (DistrictModel district : mDistricts) {
                                spinnerArray.add(district.getLibelle());
                            }
                            adapter = new ArrayAdapter<>(
                                    getApplicationContext(), R.layout.spinner_view, spinnerArray);
                            districtOfficeSpinner.setAdapter(adapter);
                            break;
                        }
                    }
                } else {
                    // Back on the hint, the office districts go back to only their hint, so no
                    // district is kept without its municipality.
                    List<String> spinnerArray = new ArrayList<>();
                    spinnerArray.add(getString(R.string.districtHint));
                    adapter = new ArrayAdapter<>(
                            getApplicationContext(), R.layout.spinner_view, spinnerArray);
                    districtOfficeSpinner.setAdapter(adapter);
                }
                break;
        }
    }

    /**
     * Nothing is selected only when the list empties, which does not happen here because every
     * list keeps its hint.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }
}
