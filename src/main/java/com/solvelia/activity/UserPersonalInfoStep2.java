/*
 * Lists the interests read from an asset JSON file, flips the selection of each tapped row, and on
 * confirm stores the selected titles through UserPersonalInfoStep1.saveAndContinue. The same list
 * is handed to the adapter; the screen changes items in place and then notifies the changed row.
 * readJsonAsset is also used by step 3.
 */
package com.solvelia.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.adapter.InterestsAdapter;
import com.solvelia.model.InterestModel;
import com.solvelia.model.UserModel;
import com.solvelia.viewholder.InterestViewHolder;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Sign-up step 2: the interests (several) from data/interests.json; their titles are stored.
 */
public class UserPersonalInfoStep2 extends BaseActivity implements View.OnClickListener,
        InterestViewHolder.OnInterestCheckChangeListener {
    private static final String PATH_INTERESTS_FILE = "data/interests.json";

    private List<InterestModel> interests;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_personal_info_step2);
        // The anonymous TypeToken subclass keeps the generic List<InterestModel> type for Gson. A
        // file that cannot be read gives no rows, and confirm then always shows the required
        // message.
        interests = readJsonAsset(this, PATH_INTERESTS_FILE, new TypeToken<List<InterestModel>>() {
        }.getType());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new InterestsAdapter(interests, this));
        findViewById(R.id.validateFab).setOnClickListener(this);
    }

    @Override
    public void onInterestCheckChanged(int position) {
        // Each tap flips the item, so tapping a row twice leaves it unselected.
        interests.get(position).setSelected(!interests.get(position).isSelected());
        recyclerView.getAdapter().notifyItemChanged(position);
    }

    @Override
    public void onClick(View v) {
        // Titles are collected in list order. With none selected, nothing is saved.
        List<String> titles = new ArrayList<>();
        for (InterestModel interest : interests) {
            if (interest.isSelected()) titles.add(interest.getTitle());
        }
        if (titles.isEmpty()) {
            Toast.makeText(this, R.string.step_interests_required, Toast.LENGTH_SHORT).show();
            return;
        }
        UserModel user = EveyApp.getInstance().getCurrentUser();
        user.setInterests(titles);
        // Only the "interests" key is written, replacing any earlier list.
        UserPersonalInfoStep1.saveAndContinue(this, user, Collections.<String, Object>singletonMap("interests", titles));
    }

    /**
     * A JSON list from the app assets, read with Gson; empty when the file cannot be read.
     */
    static <T> List<T> readJsonAsset(Context context, String path, Type type) {
        // try-with-resources closes the asset stream, and UTF-8 is given explicitly so the device
        // default charset plays no part.
        try (Reader reader = new InputStreamReader(context.getAssets().open(path), "UTF-8")) {
            List<T> list = new Gson().fromJson(reader, type);
            // Gson returns null for an empty file, and that becomes an empty list so callers never
            // get null.
            return list != null ? list : new ArrayList<T>();
        } catch (IOException e) {
            Timber.e(e, "readJsonAsset %s", path);
            return new ArrayList<>();
        }
    }
}
