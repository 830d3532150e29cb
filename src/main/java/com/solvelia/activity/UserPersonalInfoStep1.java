/*
 * Collects gender and date of birth, writes them to the user record and moves on. saveAndContinue
 * is shared by the three sign-up steps. It changes only the given keys of the stored record, saves
 * the locally changed UserModel after the write succeeds, and lets AuthActivity.nextScreen pick
 * the next incomplete step. This keeps the step order in one place.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.FirebaseDatabase;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.model.UserModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Sign-up step 1: gender (stored as R.string.man / R.string.woman) and date of birth
 * ("yyyy-MM-dd").
 */
public class UserPersonalInfoStep1 extends BaseActivity implements View.OnClickListener {

    private RadioGroup genderRadioGroup;
    private DatePicker birthDatePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_personal_info_step1);
        genderRadioGroup = (RadioGroup) findViewById(R.id.radiogroupGender);
        birthDatePicker = (DatePicker) findViewById(R.id.birthDatePicker);
        // The picker starts on 1 January 1990, and the maximum is now, so a future date cannot be
        // chosen.
        birthDatePicker.init(1990, Calendar.JANUARY, 1, null);
        birthDatePicker.setMaxDate(System.currentTimeMillis());
        findViewById(R.id.validateFab).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int checkedId = genderRadioGroup.getCheckedRadioButtonId();
        // With no button checked, nothing is written and the screen stays.
        if (checkedId == View.NO_ID) {
            Toast.makeText(this, R.string.step_gender_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any checked button other than the male one counts as woman, and the localised string
        // itself is stored.
        String gender = getString(checkedId == R.id.radioGenderMale ? R.string.man : R.string.woman);
        // DatePicker months start at 0, hence +1. For example, year 1990, month 0, day 5 gives
        // "1990-01-05".
        String dateOfBirth = String.format(Locale.US, "%04d-%02d-%02d", birthDatePicker.getYear(),
                birthDatePicker.getMonth() + 1, birthDatePicker.getDayOfMonth());

        // The in-memory user is changed before the write, but saveUser runs only once the write
        // has succeeded.
        UserModel user = EveyApp.getInstance().getCurrentUser();
        user.setGender(gender);
        user.setDateOfBirth(dateOfBirth);
        Map<String, Object> values = new HashMap<>();
        values.put("gender", gender);
        values.put("dateOfBirth", dateOfBirth);
        saveAndContinue(this, user, values);
    }

    /**
     * Writes the step's values under API_USERS/<uid>, saves the user locally and opens the next
     * missing step (or MainActivity).
     */
    static void saveAndContinue(final BaseActivity activity, final UserModel user, Map<String, Object> values) {
        activity.showProgressDialog();
        // updateChildren writes only the keys in values, so groups, topics and the other stored
        // fields keep their values.
        FirebaseDatabase.getInstance().getReference()
                .child(activity.getString(R.string.API_USERS))
                .child(user.getUid())
                .updateChildren(values)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        // The dialog is dismissed before launch, because launch finishes the
                        // activity.
                        activity.dismissProgressDialog();
                        EveyApp.getInstance().saveUser(user);
                        // nextScreen sees the updated user, so a user who already has interests
                        // and a job goes straight from this step to MainActivity.
                        AuthActivity.launch(activity, new Intent(activity, AuthActivity.nextScreen(user)));
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Timber.e(e, "saveAndContinue");
                        activity.dismissProgressDialog();
                        // On failure the screen stays open, so the user can tap again to retry.
                        Toast.makeText(activity, R.string.step_save_failure, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
