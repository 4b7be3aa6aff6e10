/*
 * Lists the devices of the current network and lets the user edit them. onCreateView reads the
 * sort order and view mode from shared preferences and builds the adapter. onRefresh then pulls a
 * filtered, sorted list from mainActivity.database, feeds it to the adapter and picks which status
 * block is shown. Per-device tools go through showToolsDialog, which routes to the rename, type,
 * trust and wake dialogs. Each dialog stores the chosen index in selectedIndex, and its click
 * handlers read that field later to update and save the device before refreshing.
 */
package com.mellevan.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellevan.android.R;
import com.mellevan.android.adapter.BaseDeviceAdapter;
import com.mellevan.android.adapter.DetailedDeviceAdapter;
import com.mellevan.android.adapter.SimpleDeviceAdapter;
import com.mellevan.android.device.WakeOnLan;
import com.mellevan.android.device.WifiDevice;

import java.util.ArrayList;

public class DevicesFragment extends BaseFragment {

	private ListView devicesList;
	private BaseDeviceAdapter adapter;
	private int reserved = 0;
	/**
	 * Index into mainActivity.database.devices of the device the open dialog acts on, and -1 until
	 * a dialog has been opened. Click listeners read it at click time, so opening another dialog
	 * first changes their target.
	 */
	private int selectedIndex = -1;
	/**
	 * Size of the last filtered list; updateStatusBlocks chooses between the list and the wait
	 * block from it.
	 */
	private int deviceCount = 0;
	/**
	 * Defaults to 0, is persisted under deviceItemOrder and is passed unchanged to filterDevices.
	 */
	private int sortOrder = 0;
	/**
	 * 0 selects the detailed adapter and any other value the simple one; persisted under
	 * deviceItemShow.
	 */
	private int viewMode = 0;
	private int scrollOffset = 0;

    public ArrayList<ArrayList <Integer>> groups = new ArrayList<ArrayList <Integer>>();
    public ArrayList<ArrayList <Integer>> sections = new ArrayList<ArrayList <Integer>>();
    public ArrayList<WifiDevice> devices = new ArrayList<WifiDevice>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_devices, container, false);
		getActivity().setTitle(R.string.nd_item_devices);
		mainActivity.invalidateOptionsMenu();

		// Both settings are read before reloadList so that the first adapter matches the saved
		// view mode; without saved values they fall back to 0.
		sortOrder = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("deviceItemOrder", 0);
		viewMode = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("deviceItemShow", 0);

		reloadList();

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
	
	/**
	 * Builds the adapter for the current view mode over the full device list and attaches it to
	 * the list view. Any exception is swallowed, which leaves adapter as it was (null on the first
	 * call). onRefresh needs adapter and devicesList to be set, so this must succeed before the
	 * first refresh.
	 */
	public void reloadList() {
		try {
			if (viewMode == 0)
				adapter = new DetailedDeviceAdapter(context, mainActivity.database.devices, mainActivity);
            else
			    adapter = new SimpleDeviceAdapter(context, mainActivity.database.devices, mainActivity);

			devicesList = rootView.findViewById(R.id.devices_list_id);
			devicesList.setAdapter(adapter);

        } catch (Exception ignored) {
		}
	}

	/**
	 * Stores and persists the sort order, then refreshes. The adapter is kept because
	 * filterDevices applies the order. commit writes synchronously, and a null context skips
	 * persistence but still refreshes.
	 */
	public void setSortOrder (int sorder) {
		sortOrder = sorder;

		try {
			if (context != null)
				context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("deviceItemOrder",sortOrder).commit();
		} catch (Exception ignored)  {

        }

		onRefresh();
	}

	/**
	 * Unlike setSortOrder, this rebuilds the adapter before refreshing, since the view mode picks
	 * the adapter class.
	 */
	public void setViewMode(int vmode) {
		viewMode = vmode;

		try {
			if (context != null)
				context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).edit().putInt("deviceItemShow",viewMode).commit();
		} catch (Exception ignored)  {
	}

		reloadList();
		onRefresh();
	}

	public void updateStatusBlocks() {
		Log.d("mojea","prekreslitBlocks mInstance.currentWifiInfo.getIp() " + mainActivity.wifiData.getIp() + " - " + mainActivity.database.net.getIp());

		// bloky hlasenia lzio tu
		LinearLayout listBlock = rootView.findViewById(R.id.devices_list);
		LinearLayout waitBlock = rootView.findViewById(R.id.devices_please_wait);
		LinearLayout noConnBlock = rootView.findViewById(R.id.devices_not_connected);
		LinearLayout notActiveBlock = rootView.findViewById(R.id.devices_not_active);
		
		if (mainActivity.wifiData.getIp().length() > 0 && !mainActivity.wifiData.getIp().equals("0.0.0.0")) {
			if (mainActivity.database.net.isActive()) {
				if (deviceCount > 0) {
					Log.d("mojea","prekreslitBlocks 1");
					waitBlock.setVisibility(View.GONE);
					noConnBlock.setVisibility(View.GONE);
					notActiveBlock.setVisibility(View.GONE);
					listBlock.setVisibility(View.VISIBLE);
				} else {
					Log.d("mojea","prekreslitBlocks 2");
					listBlock.setVisibility(View.GONE);
					noConnBlock.setVisibility(View.GONE);
					notActiveBlock.setVisibility(View.GONE);
					waitBlock.setVisibility(View.VISIBLE);
				}
			} else {
				Log.d("mojea","prekreslitBlocks 4");
				listBlock.setVisibility(View.GONE);
				waitBlock.setVisibility(View.GONE);
				noConnBlock.setVisibility(View.GONE);
				notActiveBlock.setVisibility(View.VISIBLE);
			}
		} else {
			Log.d("mojea","prekreslitBlocks 3");
			listBlock.setVisibility(View.GONE);
			waitBlock.setVisibility(View.GONE);
			notActiveBlock.setVisibility(View.GONE);
			noConnBlock.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onRefresh() {
		// super stamps lastRefreshTime before the guards, so skipped refreshes still update it.
		super.onRefresh();

		Log.d("mojey","prekreslit() devices");

		if (refreshing)
			return;

		if (mainActivity == null) 
			return;

		refreshing = true;

		deviceCount = 0;

		devices.clear();
		devices = mainActivity.database.filterDevices(sortOrder);

		adapter.setDevices(devices);
		adapter.notifyDataSetChanged();

		// Saving the list view's state before setting the adapter again, and restoring it
		// afterwards, keeps the scroll position across refreshes.
		Parcelable state = devicesList.onSaveInstanceState();
		devicesList.setAdapter(adapter);
		devicesList.onRestoreInstanceState(state);

		deviceCount = devices.size();

		/* Nastavit widgety a bloky, skryt / ukazat */
		LinearLayout waitBlock = rootView.findViewById(R.id.devices_please_wait);
		// A provisional choice; updateStatusBlocks right after sets all four blocks, including
		// this one, from the full connection state.
		if (deviceCount == 0)
			waitBlock.setVisibility(View.VISIBLE);
		else
			waitBlock.setVisibility(View.GONE);

		updateStatusBlocks();

		refreshing = false;
	}


    /**
     * Applies trust (1 from the Yes button, 0 from No) to the device, saves it and refreshes the
     * list. The bound check reads selectedIndex; the dialog handlers pass selectedIndex as
     * devIndex, so the two agree.
     */
    public void setDeviceTrusted(int devIndex, int isTrusted) {
        if ( selectedIndex < mainActivity.database.devices.size()) {
            mainActivity.database.setTrusted(devIndex, isTrusted);
            mainActivity.database.saveDevice(devIndex);

            onRefresh();
        }
    }

    /**
     * Sets the type chosen in showTypeDialog, where the value is the item position in
     * R.array.dialog_device_type, then saves and refreshes.
     */
    public void setDeviceType(int devIndex, int selectedType) {
        if ( selectedIndex < mainActivity.database.devices.size()) {
            mainActivity.database.setType(devIndex, selectedType);
            mainActivity.database.saveDevice(devIndex);

            onRefresh();
        }
    }

    /**
     * Writes the new title to the entry at selectedIndex, saves the entry at devIndex and
     * refreshes. The rename dialog passes selectedIndex for both, and no empty-title check is made
     * here.
     */
    public void renameDevice(final int devIndex, final String newTitle) {
        if ( selectedIndex < mainActivity.database.devices.size()) {
            mainActivity.database.devices.get(selectedIndex).setTitle(newTitle);
            mainActivity.database.saveDevice(devIndex);

            onRefresh();
        }
    }

    /**
     * Maps the tools list position to a dialog: 0 rename, 1 type, 2 trust, 3 wake-on-LAN; any
     * other position does nothing. Each dialog receives selectedIndex as set by showToolsDialog.
     */
    public void runToolAction(final int wAction) {
        switch (wAction) {
            case 0: { // rename
                showRenameDialog(selectedIndex);
                break;
            }
            case 1: { // type
                showTypeDialog(selectedIndex);
                break;
            }
            case 2: { // trusted
                showTrustDialog(selectedIndex);
                break;
            }
            case 3: { // wake
                showWakeDialog(selectedIndex);
                break;
            }
        }
    }

    /**
     * No bound check happens here; setDeviceTrusted checks before writing. A null activity means
     * the fragment is not attached, and no dialog is shown.
     */
    public void showTrustDialog(int devIndex) {
        selectedIndex = devIndex;

        android.support.v4.app.FragmentActivity wActivity = getActivity();
        if (wActivity != null) {
            dialogBuilder = new android.support.v7.app.AlertDialog.Builder(wActivity);
            dialogBuilder.setTitle(R.string.dialog_trusted_title);
            dialogBuilder.setPositiveButton(R.string.uni_yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int d) {
                    setDeviceTrusted(selectedIndex, 1);
                }
            });
            dialogBuilder.setNegativeButton(R.string.uni_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int d) {
                    setDeviceTrusted(selectedIndex, 0);
                }
            });
            dialogBuilder.show();
        }
    }

    public void showWakeDialog(int devIndex) {
        // An index out of range, or any other failure while reading the MAC, leaves pendingText
        // empty, and the dialog is then not shown.
        pendingText = "";
        try {
            selectedIndex = devIndex;
            pendingText = mainActivity.database.devices.get(selectedIndex).getMac();
        } catch (Exception ignored) {
            pendingText = "";
        }

        if (pendingText.length() > 0) {
            android.support.v4.app.FragmentActivity wActivity = getActivity();
            if (wActivity != null) {
                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(wActivity);
                dialogBuilder.setTitle(R.string.dialog_wol_title);
                dialogBuilder.setMessage(R.string.dialog_wol_text);
                dialogBuilder.setPositiveButton(R.string.dialog_wol_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int d) {
                        // pendingText is read when the button is clicked, not when the dialog
                        // opens. The target is the getLan() prefix with .255 appended, e.g.
                        // 192.168.1 becomes 192.168.1.255.
                        WakeOnLan.wakeAsync(mainActivity.database.net.getLan() + ".255", pendingText);
                    }
                });
                dialogBuilder.setNegativeButton(R.string.uni_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int d) {
                        return;
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    public void showRenameDialog(int devIndex) {
        selectedIndex = devIndex;

        android.support.v4.app.FragmentActivity wActivity = getActivity();

        if (wActivity != null) {
            if (selectedIndex < mainActivity.database.devices.size()) {
                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(wActivity);
                dialogBuilder.setTitle(R.string.dialog_rename_title);
                final EditText input = new EditText(getActivity());
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                // The title is kept in pendingText and prefilled only when non-empty, so an
                // untitled device starts with a blank field.
                pendingText = mainActivity.database.devices.get(selectedIndex).getTitle();
                if (pendingText.length() > 0)
                    input.setText(pendingText);

                dialogBuilder.setView(input);
                dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int d) {
                        // selectedIndex is read at click time, so this targets the device the
                        // dialog was opened for unless another dialog changed it meanwhile.
                        renameDevice(selectedIndex, input.getText().toString());
                    }
                });
                dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int d) {
                        dialog.cancel();
                    }
                });
                dialogBuilder.show();
            }
        }
    }

    public void showTypeDialog(int devIndex) {
        selectedIndex = devIndex;

        android.support.v4.app.FragmentActivity wActivity = getActivity();

        if (wActivity != null) {
            if (selectedIndex < mainActivity.database.devices.size()) {
                dialogBuilder = new android.support.v7.app.AlertDialog.Builder(wActivity);
                dialogBuilder.setTitle(R.string.dialog_type_title);
                // The device's current type is preselected; the value must be a valid position in
                // the array, or -1 for no selection.
                dialogBuilder.setSingleChoiceItems(R.array.dialog_device_type,
                        mainActivity.database.devices.get(selectedIndex).getType(),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int wSelected) {
                                // Choosing an item applies it at once; there is no confirm button,
                                // only Cancel.
                                dialog.dismiss();
                                setDeviceType(selectedIndex, wSelected);
                            }
                        });
                dialogBuilder.setNeutralButton(R.string.uni_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int wSelected) {
                        return;
                    }
                });
                dialogBuilder.show();
            }
        }
    }

	/**
	 * Opens the per-device tools list for devIndex and stores it in selectedIndex first, so
	 * runToolAction passes it on to the chosen dialog.
	 */
	public void showToolsDialog(int devIndex) {
		selectedIndex = devIndex;

		android.support.v4.app.FragmentActivity wActivity = getActivity();

		if (wActivity != null) {
			if (selectedIndex < mainActivity.database.devices.size()) {
				toolsDialog = new android.support.v7.app.AlertDialog.Builder(wActivity)
						.setTitle(R.string.devices_item_tools_title)
						.setItems(R.array.dialog_item_tools,new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int wSelected) {
								runToolAction(wSelected);
								// toolsDialog is assigned from show() before either listener can run,
								// so the handlers can dismiss it through the field.
								toolsDialog.dismiss();
							}
						})
						.setNegativeButton(R.string.close_string, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int wSelected) {
								toolsDialog.dismiss();
						}
				}).show();
			}
		}
	}

}
