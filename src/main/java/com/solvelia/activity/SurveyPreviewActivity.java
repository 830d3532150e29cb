/*
 * Shows a survey's image full screen, with its title in the toolbar, and closes at once when no
 * survey extra is present. Glide loads the image, shows a placeholder when loading fails, and the
 * up arrow finishes the activity.
 */
package com.solvelia.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.solvelia.R;
import com.solvelia.model.SurveyModel;

/**
 * Full-screen picture of the survey passed under "key_survey".
 */
public class SurveyPreviewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_survey_preview);

        // Missing extras and a missing key both give null, and the screen then finishes before
        // touching the toolbar or the image.
        SurveyModel survey = getIntent().getExtras() != null
                ? (SurveyModel) getIntent().getExtras().getSerializable("key_survey") : null;
        if (survey == null) {
            finish();
            return;
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(survey.getTitle());
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // fitCenter scales the whole image into the view without cropping; the placeholder
        // replaces it only when loading fails.
        Glide.with(this)
                .load(survey.getImage())
                .error(R.drawable.image_placeholder)
                .fitCenter()
                .into((ImageView) findViewById(R.id.photoImageView));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
