/*
 * Settings page whose only action is a delete button that calls mainActivity.clearAndRestart().
 * onCreateView inflates the layout, sets the title and wires the button; onResume calls onRefresh,
 * which here does nothing beyond super.onRefresh(). onAttach and onDetach keep navCallback set
 * only while the fragment is attached.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class SettingsFragment extends BaseFragment{

    //===============================================================================================
    //Constructor
    //===============================================================================================
    public SettingsFragment() {
    }

    //===============================================================================================
    // Lifecycle
    //===============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //============================================================================================
    //Create the GUI
    //============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // The title goes through getActivity(), which is attached while the view is being built.
        getActivity().setTitle(R.string.nd_item_settings);
        // mainActivity must be non-null here; the host then rebuilds its options menu for the
        // settings page.
        mainActivity.invalidateOptionsMenu();

        actionButton = rootView.findViewById(R.id.main_btn_delete);
        actionButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // Runs as soon as the button is tapped; this class asks for no confirmation.
                mainActivity.clearAndRestart();
            }
        });

        return rootView;
    }
    //============================================================================================
    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, which for this page only reaches super.onRefresh().
        onRefresh();
    }
    //============================================================================================
    @Override
    public void onPause() {
        super.onPause();
    }
    //============================================================================================
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        navCallback = (FragmentHost) activity;
    }
    //============================================================================================
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no reference to the old activity remains.
        navCallback = null;
    }
    //============================================================================================
    // Refreshing the data
    //============================================================================================
    @Override
    public void onRefresh() {
        super.onRefresh();

        if (!refreshing && mainActivity != null) {
            // The flag is raised and lowered back-to-back, so it is false after every call and
            // never blocks a later refresh.
            refreshing = true;
            refreshing = false;
        }
    }
    //============================================================================================
}
