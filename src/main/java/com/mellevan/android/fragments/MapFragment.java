/*
 * Shows the map screen layout and sets its title; nothing in this code draws into it. onResume
 * runs onRefresh, which records the refresh time through BaseFragment. When mainActivity is set,
 * it then sets and clears the refreshing flag with no work between.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class MapFragment extends BaseFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_map, container, false);
        getActivity().setTitle(R.string.nd_item_map);
        mainActivity.invalidateOptionsMenu();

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
        // Repeats the FragmentHost cast that BaseFragment.onAttach already made; a host that does
        // not implement FragmentHost throws ClassCastException there first.
        navCallback = (FragmentHost) activity;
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
