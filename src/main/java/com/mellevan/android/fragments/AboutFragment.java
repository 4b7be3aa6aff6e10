/*
 * Shows the about screen. onCreateView inflates the layout, sets the title, asks the host to
 * rebuild its menu and writes a fixed version text into the version view. onResume runs onRefresh,
 * which here only records the refresh time through BaseFragment and sets and clears the reentrancy
 * flag.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class AboutFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_about, container, false);
        getActivity().setTitle(R.string.nd_item_about);
        // mainActivity is set in BaseFragment.onAttach, which runs before onCreateView, so it is
        // non-null here.
        mainActivity.invalidateOptionsMenu();

        statusText = rootView.findViewById(R.id.textview_app_version);
        statusText.setText("1.37");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        navCallback = (FragmentHost)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navCallback = null;
    }

    @Override
    public void onRefresh() {
        super.onRefresh();

        if (refreshing)
            return;

        if (mainActivity == null)
            return;

        refreshing = true;
        refreshing = false;
    }
}
