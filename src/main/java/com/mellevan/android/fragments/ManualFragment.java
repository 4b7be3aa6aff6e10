/*
 * Shows the manual screen layout and sets its title; no content is filled in from code. onResume
 * calls onRefresh, which stamps the refresh time in BaseFragment and otherwise only sets and
 * clears the refreshing flag once mainActivity is set.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mellevan.android.R;

public class ManualFragment extends BaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_manual, container, false);
		getActivity().setTitle(R.string.nd_item_manual);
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

		// mainActivity is null only before the first attach, since onDetach here clears
		// navCallback alone.
		if (mainActivity == null) 
			return;

		refreshing = true;

		refreshing = false;
	}

}
