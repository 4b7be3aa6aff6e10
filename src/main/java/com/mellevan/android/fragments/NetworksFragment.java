/*
 * Shows the stored Wi-Fi networks as a list of drawn rows, each with a detail and a devices button
 * that switch the host activity's page. onCreateView inflates the layout, creates the WifiDatabase
 * and wires an ordering dialog; onResume then calls onRefresh, which reloads every network and
 * rebuilds the rows. onRefresh uses rootView and networkStore, so it needs onCreateView to have
 * run first. Each row's buttons carry the network's list index as their tag.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mellevan.android.R;
import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.device.WifiNet;
import com.mellevan.android.view.NetItemView;

import java.util.ArrayList;

public class NetworksFragment extends BaseFragment{

    //===============================================================================================
    // Variables
    //===============================================================================================
    public ArrayList<WifiNet> networks = new ArrayList<WifiNet>();
    public WifiDatabase networkStore;

    //===============================================================================================
    // Constructor
    //===============================================================================================
    public NetworksFragment() {
    }

    // Lifecycle
    //============================================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    //============================================================================================
    // Create the GUI
    //============================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_networks, container, false);
        getActivity().setTitle(R.string.nd_item_networks);
        // Lets the host rebuild its options menu for this page.
        mainActivity.invalidateOptionsMenu();

        // A new store object is made each time the view is built; onRefresh reads from it.
        networkStore = new WifiDatabase(context);

        actionButton = rootView.findViewById(R.id.devices_order_btn);
        actionButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                // toolsDialog is assigned from show() before any item can be tapped, so the item
                // listener can dismiss it; item 0 starts selected.
                toolsDialog = new AlertDialog.Builder(v.getContext())
                        .setTitle(R.string.dialog_order_title)
                        .setSingleChoiceItems(R.array.dialog_order_array, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                toolsDialog.dismiss();
                            }
                        }).show();
            }
        });

        return rootView;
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
        // Cleared on detach so the fragment keeps no reference to the departed activity.
        navCallback = null;
    }
    //============================================================================================
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so returning to the page shows the current store
        // contents.
        onRefresh();
    }
    //============================================================================================
    @Override
    public void onPause() {
        super.onPause();
    }
    //============================================================================================
    // Refreshing the data
    //============================================================================================
    @Override
    public void onRefresh() {
        super.onRefresh();

        // Skips the work while a refresh is under way or mainActivity is null; if anything before
        // the reset throws, refreshing stays true and later calls do nothing.
        if (!refreshing && mainActivity != null) {
            refreshing = true;
            // Empties the previous list object before the field is pointed at the list returned by
            // getAllNetworks.
            networks.clear();
            networks = networkStore.getAllNetworks();

            LinearLayout llList = rootView.findViewById(R.id.nets_list_view);
            try {
                // Old rows are removed first so each refresh shows every network once instead of
                // appending duplicates.
                if (llList.getChildCount() > 0) llList.removeAllViews();
            } catch (Exception E) {
            }
            Log.d("moje", "items.size() " + networks.size());
            if (networks.size() > 0) {
                for (int i = 0; i < networks.size(); i++) {
                    WifiNet net = networks.get(i);
                    // i is the network's position in networks and becomes the tag of its row's
                    // buttons.
                    addNetworkItem(llList, net, i);
                }
            }
            refreshing = false;
        }
    }
    //============================================================================================
    // Handler of button clicks
    //============================================================================================
    public void buttonClick(int val, String s) {
        // val carries the row index but only s is read; strings other than these two do nothing.
        switch ( s ) {
            case "detail":
                mainActivity.setCurrentPage(mainActivity.pageHome);
                mainActivity.showPageFragment();
                break;
            case "devices":
                mainActivity.setCurrentPage(mainActivity.pageDevices);
                mainActivity.showPageFragment();
                break;
        }
    }
    //============================================================================================
    // Adding one item in the scroll list
    //============================================================================================
    public void addNetworkItem(LinearLayout container, WifiNet net, int id) {
        // Row height is nine times this dimension in pixels, truncated to int: a myFontSize of 40
        // gives a 360 px row.
        int myFontSize = getResources().getDimensionPixelSize(R.dimen.myFontSize);

        LayoutInflater inflater = LayoutInflater.from(context);
        View rowView = inflater.inflate(R.layout.layout_net_item, container, false);
        NetItemView canvas = rowView.findViewById(R.id.net_item_canvas);
        canvas.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (9.0F * myFontSize)));
        canvas.setMainActivity(mainActivity);
        canvas.setNetItem(net);
        // Redraws after the network is set so the canvas paints the new item.
        canvas.invalidate();

        actionButton = rowView.findViewById(R.id.net_item_btn_detail);
        // The tag is boxed as an Integer and parsed back from its text on click: 3 becomes "3" and
        // then 3 again.
        actionButton.setTag(id);
        actionButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                buttonClick(Integer.parseInt(v.getTag().toString()), "detail");
            }
        });

        // actionButton is reused for every button; each listener reads the tag from the clicked
        // view, not the field, so rows do not mix.
        actionButton = rowView.findViewById(R.id.net_item_btn_devices);
        actionButton.setTag(id);
        actionButton.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                buttonClick(Integer.parseInt(v.getTag().toString()), "devices");
            }
        });

        container.addView(rowView);
    }
}
