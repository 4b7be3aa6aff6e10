package com.mellevan.android.receivers;

import android.os.Handler;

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
                    // Errors from onTick are ignored; the rescheduling below runs either way.
                    activity.onTick();
                } catch (Exception e) {
                }
            }
        });
        // Posts itself again every 5 seconds, so the ticks go on until this callback is removed
        // from the handler.
        handler.postDelayed(this, 5 * 1000);
    }


}
