/*
 * Shows a dialog that cannot be dismissed and offers only an upgrade link. Tapping the link opens
 * the app-market URL from resources. When no activity handles that URL, the web URL is opened
 * instead.
 */
package com.solvelia.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvelia.R;

public class EndOfLifeDialogFragment extends DialogFragment {

    public static EndOfLifeDialogFragment newInstance(){
        EndOfLifeDialogFragment fragment = new EndOfLifeDialogFragment();
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dialog_end_of_life, container);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back presses and taps outside the dialog do not close it, so the user stays on this
        // screen.
        setCancelable(false);

        view.findViewById(R.id.upgradeTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isAdded skips a tap that arrives after the fragment is detached, when getString
                // and startActivity have no host to work with.
                if (isAdded()){
                    try {
                        // A market URL with no app installed to handle it throws
                        // ActivityNotFoundException, which falls through to the web address.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_app_market))));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_app_web))));
                    }
                }
            }
        });
    }

}
