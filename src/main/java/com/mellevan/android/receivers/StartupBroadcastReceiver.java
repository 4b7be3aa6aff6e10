/*
 * Starts MyService for any broadcast delivered to this receiver, without checking the intent's
 * action.
 */
package com.mellevan.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellevan.android.service.MyService;

public class StartupBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("moje", "StartupBroadcastReceiver onReceive");
        context.startService(new Intent(context, MyService.class));
    }

}
