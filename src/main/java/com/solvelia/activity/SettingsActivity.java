/*
 * Shows and edits the locally stored preferences through SharedPreferencesUtil. Both switches go
 * through onCheckedChanged, and the spinner writes the first tab on each selection. onPause saves
 * the two text fields, so leaving the screen by Back, the up arrow or moving to the background
 * commits them. The push switch also registers or unregisters push notifications, placing the
 * stored flag before or after those calls.
 */
package com.solvelia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.solvelia.R;
import com.solvelia.helper.Enums;
import com.solvelia.helper.NotificationHelper;
import com.solvelia.helper.SharedPreferencesUtil;

import timber.log.Timber;

/**
 * Local settings. Switches and the first tab apply at once; the page size and the featured survey
 * id are stored when the screen is left. MainActivity reads them on its next start.
 */
public class SettingsActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        AdapterView.OnItemSelectedListener {

    private EditText listPageCountEditText;
    private EditText featuredSurveyIdEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        initActionBar();

        initSwitch(R.id.pushNotificationsSwitch, SharedPreferencesUtil.isPushNotificationsEnabled());
        initSwitch(R.id.viewUsersVotesSwitch, SharedPreferencesUtil.isViewUsersVotesEnabled());

        Spinner firstTabSpinner = (Spinner) findViewById(R.id.firstTabSpinner);
        firstTabSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.spinner_view, Enums.HomeTabs.values()));
        // The adapter lists HomeTabs.values() in order, so a tab's ordinal equals its spinner
        // position. The listener is attached afterwards; a selection callback that still arrives
        // on layout writes back the stored value.
        firstTabSpinner.setSelection(SharedPreferencesUtil.getFirstVisibleList().ordinal());
        firstTabSpinner.setOnItemSelectedListener(this);

        listPageCountEditText = (EditText) findViewById(R.id.listPageCountEditText);
        listPageCountEditText.setText(String.valueOf(SharedPreferencesUtil.getListPageCount()));
        featuredSurveyIdEditText = (EditText) findViewById(R.id.featuredSurveyIdEditText);
        featuredSurveyIdEditText.setText(SharedPreferencesUtil.getFeaturedSurveyId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Only positive integers replace the stored count. "0" and "-3" are ignored by the
            // check, and "" or "abc" by the NumberFormatException; in each case the previous value
            // stays.
            int count = Integer.parseInt(listPageCountEditText.getText().toString().trim());
            if (count > 0) SharedPreferencesUtil.setListPageCount(count);
        } catch (NumberFormatException e) {
            Timber.w("invalid list page count");
        }
        String surveyId = featuredSurveyIdEditText.getText().toString().trim();
        // A blank field clears the featured survey id by storing null rather than an empty string.
        SharedPreferencesUtil.setFeaturedSurveyId(TextUtils.isEmpty(surveyId) ? null : surveyId);
    }

    private void initSwitch(int id, boolean checked) {
        SwitchCompat switchView = (SwitchCompat) findViewById(id);
        // The state is set before the listener is attached, so filling the screen does not trigger
        // registration.
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.pushNotificationsSwitch:
                // An exception from registering or unregistering is logged. The stored flag below
                // is still written with the switch state.
                try {
                    if (isChecked) {
                        SharedPreferencesUtil.setPushNotificationsEnabled(true);
                        NotificationHelper.registerPushNotifications();
                    } else {
                        // Unsubscribing reads the switch, so it is saved off afterwards
                        NotificationHelper.unregisterPushNotifications();
                    }
                } catch (Exception e) {
                    Timber.e(e, "push notifications switch");
                }
                // This write covers both branches; when turning on, it repeats the earlier write.
                SharedPreferencesUtil.setPushNotificationsEnabled(isChecked);
                break;
            case R.id.viewUsersVotesSwitch:
                SharedPreferencesUtil.setViewUsersVotesEnabled(isChecked);
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes values() in the same order the adapter uses.
        SharedPreferencesUtil.setFirstVisibleList(Enums.HomeTabs.values()[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Do nothing
    }

    private void initActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow only finishes; onPause still runs and saves the text fields.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
