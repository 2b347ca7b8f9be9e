package com.dallavan.weatherapp.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Common base of the app's screens: keeps the host activity and routes the back key to goBack().
 */
public class BaseFragment extends Fragment {

    /**
     * The host activity, set in onAttach, so it is available from onCreateView on.
     */
    protected FragmentActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    /**
     * Called by the host activity when the back key is pressed while this fragment is shown.
     */
    public void handleBackPressed() {
        goBack();
    }

    /**
     * Leaves this screen. By default the whole host activity is finished.
     */
    public void goBack() {
        if (activity != null) {
            activity.finish();
        }
    }
}
