/*
 * Holds the state every screen fragment shares. onAttach caches the application context and casts
 * the host activity to MainActivity and FragmentHost, so attaching to any other activity throws
 * ClassCastException. Subclasses reuse the view and dialog fields as scratch slots and override
 * onRefresh. They call super first, so the refresh time is stamped even when their own guard
 * returns early.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.mellevan.android.MainActivity;

public class BaseFragment extends android.support.v4.app.Fragment {

    public MainActivity mainActivity;
    public Context context;
    public android.view.View rootView;
    public Button actionButton;
    public TextView statusText;

    public String pendingText = "";
    public String lastText = "";

    public android.support.v7.app.AlertDialog.Builder dialogBuilder;
    public android.support.v7.app.AlertDialog toolsDialog;

    public FragmentHost navCallback;

    /**
     * Subclasses set this around their refresh body so that a nested onRefresh call returns at
     * once.
     */
    public boolean refreshing = false;
    public int lastRefreshTime = 0; // epoch seconds

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        context = activity.getApplicationContext();
        mainActivity = (MainActivity) activity;
        navCallback = (FragmentHost) activity;
    }

    public void onRefresh() {
        /* mark refreshtime*/
        lastRefreshTime = currentTimeSeconds();
    }

    public int currentTimeSeconds() {
        return (int)(System.currentTimeMillis() / 1000);
    }
}
