package com.solvelia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.solvelia.R;
import com.solvelia.helper.SharedPreferencesUtil;

/**
 * First-run introduction. Its button marks the intro as seen and opens sign-in with the extras
 * received from LauncherActivity, so a deep link survives.
 */
public class AppIntroActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_intro);
        findViewById(R.id.startButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        SharedPreferencesUtil.setOnBoardingSeen(true);
        Intent intent = new Intent(this, AuthActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        AuthActivity.launch(this, intent);
    }
}
