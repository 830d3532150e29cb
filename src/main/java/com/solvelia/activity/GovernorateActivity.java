/*
 * Asks the user to pick a governorate from a spinner filled from a string array. The validate
 * button goes on to LocationsActivity only when the selected item equals the BEJA enum's string.
 * For any other choice it hides the picker and shows an HTML-formatted unavailable message
 * instead.
 */
package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.solvelia.R;
import com.solvelia.helper.Utils;
import com.solvelia.model.UserModel;

public class GovernorateActivity extends BaseActivity implements View.OnClickListener {

    private Spinner governorateSpinner;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_governorate);
        governorateSpinner = (Spinner) findViewById(R.id.governorateSpinner);
        final String[] items = getResources().getStringArray(R.array.governorate_string);
        // The adapter uses the application context and the spinner_view layout for each row.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_view, items);
        governorateSpinner.setAdapter(adapter);
        findViewById(R.id.validateFab).setOnClickListener(this);
    }


    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.validateFab:
                showNextScreen();
                break;
        }
    }

    private void showNextScreen() {
        // Compares the selected String with the enum's toString, so the matching array entry must
        // be exactly that text.
        if (governorateSpinner.getSelectedItem().equals(UserModel.GovernorateState.BEJA.toString())) {
            launchNextActivity(LocationsActivity.class);
        } else {
            findViewById(R.id.unavailableText).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.unavailableText)).setText(Utils.fromHtml(getString(R.string.unavailable_governorate_text)));
            findViewById(R.id.governorateView).setVisibility(View.GONE);
        }
    }

    private void launchNextActivity(final Class<?> destination) {
        final Intent intent = new Intent(this, destination);
        // Clearing the task means Back from the next screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        finish();
        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
