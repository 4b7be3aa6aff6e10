package com.mellevan.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.mellevan.android.MainActivity;
import com.mellevan.android.device.WifiDevice;

import java.util.ArrayList;

/**
 * State shared by the device list adapters. label and number are scratch values of getView.
 */
public abstract class BaseDeviceAdapter extends BaseAdapter {
    public MainActivity activity;
    public Context context;
    public ArrayList<WifiDevice> devices;
    public LayoutInflater inflater;
    public String label = "";
    public int number = 0;

    /**
     * The list is taken by reference; call notifyDataSetChanged to redraw.
     */
    public void setDevices(ArrayList<WifiDevice> devices) {
        this.devices = devices;
    }
}
