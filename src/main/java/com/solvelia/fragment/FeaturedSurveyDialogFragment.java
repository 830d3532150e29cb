/*
 * Shows a cancellable dialog for one survey: its title, its total vote count and an optional
 * image, plus a button that opens VoteActivity for it. The survey travels as a Serializable
 * argument from newInstance and is read back in onCreate. onViewCreated then uses it to fill the
 * widgets, and the same mSurvey field is passed on to the vote screen.
 */
package com.solvelia.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solvelia.EveyApp;
import com.solvelia.R;
import com.solvelia.activity.VoteActivity;
import com.solvelia.model.SurveyModel;

public class FeaturedSurveyDialogFragment extends DialogFragment {
    private static final String KEY_SURVEY = "KEY_SURVEY";

    private SurveyModel mSurvey;

    public static FeaturedSurveyDialogFragment newInstance(SurveyModel survey){
        FeaturedSurveyDialogFragment fragment = new FeaturedSurveyDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putSerializable(KEY_SURVEY, survey);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The survey is read from the arguments, so it comes back when the fragment is re-created.
        // The fragment must be built through newInstance, or getArguments returns null here.
        mSurvey = (SurveyModel) getArguments().getSerializable(KEY_SURVEY);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dialog_featured_survey, container);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);

        setupWidgets(view, mSurvey);
    }

    private void setupWidgets(View rootView, SurveyModel surveyModel){
        EveyApp app = EveyApp.getInstance();

        ((TextView)rootView.findViewById(R.id.voteText)).setText(surveyModel.getTitle());
                ((TextView)rootView.findViewById(R.id.totalVotesTextView)).setText(String.valueOf(surveyModel.getTotalVotes()));

        ImageView photoImageView = (ImageView) rootView.findViewById(R.id.photoImageView);

        // A survey without an image URL hides the view entirely instead of showing the
        // placeholder.
        if(TextUtils.isEmpty(surveyModel.getImage())){
            photoImageView.setVisibility(View.GONE);
        }else{
            photoImageView.setVisibility(View.VISIBLE);
            // DiskCacheStrategy.SOURCE caches the original download. The placeholder image is
            // shown both while the image loads and when loading fails, and centerCrop fills the
            // view.
            Glide.with(app)
                    .load(surveyModel.getImage())
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .crossFade()
                    .centerCrop()
                    .error(R.drawable.image_placeholder)
                    .placeholder(R.drawable.image_placeholder)
                    .into(photoImageView);
        }

        rootView.findViewById(R.id.voteTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded()){
                    Bundle bundle = new Bundle();
                    // The survey is passed to the vote screen as a Serializable extra under the
                    // key "key_survey".
                    bundle.putSerializable("key_survey", mSurvey);
                    Intent intent = new Intent(getContext(), VoteActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // Dismissing after startActivity means the dialog is gone when the user comes
                    // back from voting.
                    dismiss();
                }
            }
        });
    }

}
