package com.mellevan.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.net.InetAddress;

/**
 * Test host helpers: a wifi network on loopback (127.0.0.0/8 only) and the app's start.
 */
public final class TestWifi {
    public static final String BSSID = "02:11:22:33:44:55";
    public static final String MY_MAC = "02:aa:bb:cc:dd:05";

    private TestWifi() {
    }

    /** Little-endian int, as WifiInfo and DhcpInfo report addresses. */
    public static int le(String ip) throws Exception {
        byte[] b = InetAddress.getByName(ip).getAddress();
        return (b[0] & 0xFF) | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16 | (b[3] & 0xFF) << 24;
    }

    /** Connects the host to wifi "TestNet": this device at myIp, the gateway at 127.0.0.1. */
    public static void connect(String myIp, String netmask) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(myIp));
        shadowOf(info).setBSSID(BSSID);
        shadowOf(info).setSSID("\"TestNet\"");
        shadowOf(info).setMacAddress(MY_MAC);
        shadowOf(info).setFrequency(2412);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = le("127.0.0.1");
        dhcp.netmask = le(netmask);
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifiInfo(NetworkInfo.State.CONNECTED));
    }

    public static NetworkInfo wifiInfo(NetworkInfo.State state) {
        return ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state);
    }

    /** Sends the wifi state broadcast that WifiStateReceiver listens to. */
    public static void broadcast(NetworkInfo.State state) {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intent.putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiInfo(state));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Launches MainActivity from its launcher intent and lets its first tick run: the tick resets
     * the storage (the expiry check), so tests act in the five seconds before the next one.
     */
    public static MainActivity start() throws Exception {
        return launch().get();
    }

    public static ActivityController<MainActivity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((Thread) worker.get(activity)).join();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
