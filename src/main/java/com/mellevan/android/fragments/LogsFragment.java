/*
 * Shows the logs screen layout and sets its title; no data is loaded into it. onResume calls
 * onRefresh, which records the refresh time via BaseFragment and, once mainActivity is set, only
 * sets and clears the refreshing flag.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class LogsFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_logs, container, false);
		getActivity().setTitle(R.string.nd_item_logs);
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
		// BaseFragment.onAttach already sets navCallback from the same cast, so this repeats it;
		// onDetach clears it but leaves mainActivity set.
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
