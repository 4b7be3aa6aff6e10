/*
 * Shows the current Wi-Fi network and lets the user activate, deactivate or ignore it.
 * onCreateView wires the buttons to applyActiveState with states 1, 0 and -2, and the subnet
 * button to showSubnetDialog. applyActiveState records the state in mainActivity.database, then
 * navigates to the devices page, opens the subnet picker first, or refreshes. onRefresh redraws
 * the buttons, subnet summary, SSID, MAC and connected block from mainActivity.database.net and
 * mainActivity.wifiData. The subnet arrays are rebuilt for each dialog and read by its click
 * handler.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mellevan.android.R;
import com.mellevan.android.device.WifiScanner;

public class MainFragment extends BaseFragment {

	/**
	 * Start address of each 256-address block offered in the subnet dialog, indexed like
	 * subnetLabels and subnetChecked.
	 */
	public long[] subnetAddresses;
	public CharSequence[] subnetLabels;
	public boolean[] subnetChecked;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		getActivity().setTitle(R.string.nd_item_network);
		mainActivity.invalidateOptionsMenu();

        /* Nastavit widgety a bloky, skryt / ukazat */
        actionButton = rootView.findViewById(R.id.main_btn_activate);
        actionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View wView) {
				applyActiveState(1);
			}
        });

        actionButton = rootView.findViewById(R.id.main_btn_deactivate);
        actionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				applyActiveState(0);
			}
		});

        actionButton = rootView.findViewById(R.id.main_btn_ignore);
        actionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				applyActiveState(-2);
			}
		});

		actionButton = rootView.findViewById(R.id.main_subnet_select);
		actionButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				showSubnetDialog();
			}
		});

		return rootView;
	}

	/**
	 * Only networks with a prefix from 1 to 23 are split into blocks; any other prefix returns
	 * without showing anything.
	 */
	public void showSubnetDialog() {
		if (mainActivity.database.net.getPrefixLength() <= 0)
			return;

		if (mainActivity.database.net.getPrefixLength() >= 24)
			return;

		rootView.findViewById(R.id.main_subnets).setVisibility(View.VISIBLE);

		pendingText = WifiScanner.ipToString(mainActivity.database.net.getBaseIp()) + "/" + mainActivity.database.net.getPrefixLength();
	    statusText = rootView.findViewById(R.id.main_subnet);
	    statusText.setText(pendingText);

		statusText = rootView.findViewById(R.id.main_ipcount);
		statusText.setText(String.valueOf(mainActivity.database.net.getIpCount()));


		// Number of 256-address blocks, rounded up. If getIpCount() returns 1024, sCount is 4 and
		// the entries start at base, base+256, base+512 and base+768; 300 addresses give 2.
		int sCount = (int)Math.ceil(mainActivity.database.net.getIpCount() / 256F);

		subnetAddresses = new long[sCount];
		subnetLabels = new CharSequence[sCount];
		subnetChecked = new boolean[sCount];

		Log.d("mojex"," - base ip " + mainActivity.database.net.getBaseIp());

		for(int i = 0; i < sCount; i++) {
			subnetAddresses[i] = mainActivity.database.net.getBaseIp() + (i * 256);
			subnetLabels[i] = WifiScanner.ipToString(mainActivity.database.net.getBaseIp() + (i * 256)) + " - 255";
			// Each box starts checked when the network already has that block stored.
			subnetChecked[i] = mainActivity.database.net.hasSubnet(subnetAddresses[i]);
		}

		android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.main_subnet_dialog_title);
		dialogBuilder.setMultiChoiceItems(subnetLabels, subnetChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which,boolean isChecked) {
				// Each toggle is saved immediately, so changes persist however the dialog is
				// closed.
				mainActivity.database.net.updateSubnet(Long.valueOf(subnetAddresses[which]), isChecked);
				mainActivity.database.saveSubnets();
			}
		});
		dialogBuilder.setPositiveButton(R.string.close_string, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				onSubnetDialogClosed();
			}
		});
		// A back press or an outside tap cancels instead of clicking Close; routing both to
		// onSubnetDialogClosed keeps the navigation the same.
		dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onSubnetDialogClosed();
			}
		});
		dialogBuilder.show();
	}

    /**
     * After the subnet picker closes, moves to the devices page only when the network is active;
     * otherwise the user stays here.
     */
    public void onSubnetDialogClosed() {
        Log.d("mojed"," - selectSubnetsClosed");

        if (mainActivity.database.net.getActiveState() == 1) {
            mainActivity.setCurrentPage(mainActivity.pageDevices);
            mainActivity.showPageFragment();
        }
    }
	
	/**
	 * Stores actState for the current network key first, then acts on it. 1 notifies the activity
	 * and shows the devices page, or first the subnet picker when the prefix is 1 to 23, which
	 * then navigates on close. -2 shows the current page again. 0 and any other value only refresh
	 * this view.
	 */
	public void applyActiveState(int actState) {
		mainActivity.database.updateNetStatus(mainActivity.wifiData.getNetworkKey(), actState);

		Log.d("mojex",".setWifiNetActive( " + mainActivity.wifiData.getNetworkKey());

		switch(actState) {
			case 1: {
				mainActivity.sendNetActivated();

				if (mainActivity.database.net.getPrefixLength() > 0) {
					if (mainActivity.database.net.getPrefixLength() < 24)
						showSubnetDialog();
					else {
						mainActivity.setCurrentPage(mainActivity.pageDevices);
						mainActivity.showPageFragment();
					}
				} else {
					mainActivity.setCurrentPage(mainActivity.pageDevices);
					mainActivity.showPageFragment();
				}

				break;
			}
			// Java matches case labels regardless of their order, so -2 still reaches its own case
			// below rather than this default.
			default: {
				onRefresh();
				break;
			}
			case -2: {
				mainActivity.showPageFragment();
				break;
			}
		}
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

	public void updateConnectionViews() {
		LinearLayout notConnectedBlock = rootView.findViewById(R.id.main_not_connected);
		LinearLayout connectedBlock = rootView.findViewById(R.id.main_connected);

		if (mainActivity.wifiData.getIp().length() > 0 && !mainActivity.wifiData.getIp().equals("0.0.0.0")) {
			notConnectedBlock.setVisibility(View.GONE);
			connectedBlock.setVisibility(View.VISIBLE);
        } else {
			connectedBlock.setVisibility(View.GONE);
			notConnectedBlock.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		super.onRefresh();

		if (refreshing)
			return;

		if (mainActivity == null) 
			return;
		
		refreshing = true;

		// The notice is hidden only for an active network (state 1).
		if (mainActivity.database.net.getActiveState() == 1)
			rootView.findViewById(R.id.main_notice).setVisibility(View.GONE);
		else
			rootView.findViewById(R.id.main_notice).setVisibility(View.VISIBLE);

		// Buttons shown per state: -2 shows only Activate, -1 and 0 show Activate and Ignore, 1
		// shows only Deactivate. Any other value leaves the buttons as they were.
		switch (mainActivity.database.net.getActiveState()) {
			case -2: {
				rootView.findViewById(R.id.main_btn_ignore).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_deactivate).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_activate).setVisibility(View.VISIBLE);
				break;
			}
			case -1: {
				rootView.findViewById(R.id.main_btn_ignore).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.main_btn_deactivate).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_activate).setVisibility(View.VISIBLE);
				break;
			}
			case 0: {
				rootView.findViewById(R.id.main_btn_ignore).setVisibility(View.VISIBLE);
				rootView.findViewById(R.id.main_btn_deactivate).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_activate).setVisibility(View.VISIBLE);
				break;
			}
			case 1: {
				rootView.findViewById(R.id.main_btn_ignore).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_activate).setVisibility(View.GONE);
				rootView.findViewById(R.id.main_btn_deactivate).setVisibility(View.VISIBLE);
				break;
			}
		}

		// Uses the same prefix range as showSubnetDialog, so the summary row appears exactly when
		// the picker can open.
		if (mainActivity.database.net.getPrefixLength() > 0 && mainActivity.database.net.getPrefixLength() < 24) {
			rootView.findViewById(R.id.main_subnets).setVisibility(View.VISIBLE);

			pendingText = WifiScanner.ipToString(mainActivity.database.net.getBaseIp()) + "/" + mainActivity.database.net.getPrefixLength();
			statusText = rootView.findViewById(R.id.main_subnet);
			statusText.setText(pendingText);

			statusText = rootView.findViewById(R.id.main_ipcount);
			statusText.setText(String.valueOf(mainActivity.database.net.getIpCount()));
		} else
			rootView.findViewById(R.id.main_subnets).setVisibility(View.GONE);

		pendingText = mainActivity.database.net.getSsid();
		
		// With either debug flag set on the activity, fixed text replaces the SSID, and below also
		// the MAC.
		if (mainActivity.testDevices || mainActivity.fakeMacs)
			pendingText = "DebugSSID";
		
	    statusText = rootView.findViewById(R.id.main_ssid);
	    statusText.setText(pendingText);
	    
		pendingText = mainActivity.database.net.getMac();
		
		if (mainActivity.testDevices || mainActivity.fakeMacs)
			pendingText = "01:23:45:67:89:ab";
		
        statusText = rootView.findViewById(R.id.main_mac);
        statusText.setText(pendingText);


        updateConnectionViews();

		refreshing = false;
	}
}
