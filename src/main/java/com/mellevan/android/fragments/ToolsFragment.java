/*
 * Tools page that only shows its inflated layout and title; it wires no buttons and holds no data
 * of its own. onCreateView builds the view, onResume calls onRefresh, and onAttach and onDetach
 * set and clear navCallback around the attached period. onRefresh passes the refreshing guard but
 * does nothing besides super.onRefresh().
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class ToolsFragment extends BaseFragment{

    //===============================================================================================
    //Constructor
    //===============================================================================================
    public ToolsFragment() {
    }

    //===============================================================================================
    //Lifecycle
    //===============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //============================================================================================
    //Create GUI
    //============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_tools, container, false);
        // The title comes from the tools string resource through the attached activity.
        getActivity().setTitle(R.string.nd_item_tools);
        // mainActivity must be non-null here; the host rebuilds its menu for this page.
        mainActivity.invalidateOptionsMenu();

        return rootView;
    }
    //============================================================================================
    @Override
    public void onResume() {
        super.onResume();
        // Called on every resume, so this page follows the same refresh path as the others.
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
        // Cleared on detach so the fragment keeps no hold on the old activity.
        navCallback = null;
    }
    //============================================================================================
    //Refrsh data
    //============================================================================================
    @Override
    public void onRefresh() {
        super.onRefresh();

        if (!refreshing && mainActivity != null) {
            // Set and at once cleared, so refreshing is false after every call and later refreshes
            // still run.
            refreshing = true;
            refreshing = false;
        }
    }
    //============================================================================================
}
