package com.mellevan.android.receivers;

import android.os.Handler;
import android.util.Log;

import com.mellevan.android.MainActivity;

public class PeriodicUpdater implements Runnable {
    private final Handler handler = new Handler();
    private MainActivity activity;

    public PeriodicUpdater(final MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Errors from onTick are logged; the rescheduling below runs either way.
                    activity.onTick();
                } catch (Exception e) {
                    Log.e("mojex", "onTick failed", e);
                }
            }
        });
        // Posts itself again every 5 seconds, so the ticks go on until stop removes this callback
        // from the handler.
        handler.postDelayed(this, 5 * 1000);
    }

    public void stop() {
        handler.removeCallbacks(this);
    }


}
