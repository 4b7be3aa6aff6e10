/*
 * Turns Wi-Fi network-state broadcasts into updateConnection calls on MainActivity while it is not
 * paused. setActivity must be called before the first broadcast, since onReceive uses activity
 * straight away.
 */
package com.mellevan.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.mellevan.android.MainActivity;

/** receives wifi state intents **/
public class WifiStateReceiver extends BroadcastReceiver {
    private MainActivity activity;
    private Context context;
    public void setActivity(MainActivity activity) { this.activity = activity; }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;

        // Broadcasts that arrive while the activity is paused are dropped, not queued.
        if (activity.isPaused()) return; //activity not visible

        WifiManager wifi =  (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Intents without network info are ignored.
        if (networkInfo == null) return;

        // Only Wi-Fi changes are handled; states other than CONNECTED and DISCONNECTED, such as
        // CONNECTING, pass with no call.
        if(networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                activity.updateConnection("connected", wifiInfo, wifi);
            } else if (networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
                activity.updateConnection("disconnected", null, null);
            }
        }
    }
}
