/*
 * Runs a started service whose three timers begin on the first start request. runServiceTick
 * decides when to run a blocking subnet scan. runScannerUpdate refreshes stored device names while
 * the app is in the foreground. runServiceHelper re-reads the ARP table during and right after a
 * scan and pushes device counts to the home-screen widget. All three timer threads share one
 * lazily created NetworkScanner, while activities steer the service through broadcasts on the
 * toservice action and the service reports progress on the action channel.
 */
package com.mellevan.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import com.mellevan.android.AppWidget;
import com.mellevan.android.MainActivity;
import com.mellevan.android.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Started service that drives LAN scanning from three fixed-rate timers: a service tick every 10
 * s, scanner upkeep every 16.1 s and a helper every 5.1 s. It reports to the app by broadcasting
 * action "com.mellevan.android.action" and takes commands on
 * "com.mellevan.android.toservice".
 */
public class MyService extends Service {

    private ServiceHandler handler;
    /**
     * Quit in onDestroy so the background HandlerThread created in onCreate ends with the service.
     */
    private Looper looper;

    /**
     * Guards startTimers, so a repeated start request does not add a second set of tasks to each
     * timer.
     */
    private boolean started = false;

    // all time constants are in milliseconds
    private final int servicePeriodMs = 10 * 1000;
    private final int scanPeriodMs = 16100;
    private final int helperPeriodMs = 5100;

    /**
     * Number of ticks between scans, recomputed on every tick: 1 in the foreground, so every 10 s
     * tick can scan, and 18 in the background, so scans come about 180 s apart.
     */
    private int tickThreshold = 2;
    /**
     * Starts far above any threshold, so the very first tick scans. Setting it to 10000 from the
     * receiver has the same effect on the next tick. It is volatile because the receiver writes it
     * on the main thread while the timer thread reads it.
     */
    private volatile int tickCounter = 100000;

    private IntentFilter intentFilter;

    /**
     * Each Timer runs its task on its own thread, so the three tasks can run at the same time and
     * all touch scanner and the flags below.
     */
    private Timer serviceTimer = new Timer();
    private Timer scanTimer = new Timer();
    private Timer helperTimer = new Timer();

    /**
     * True only while runServiceTick is inside scanSubnets. The helper reads it from its own
     * thread so that it refreshes ARP data while a scan runs.
     */
    private boolean scanning = false;
    /**
     * Counts helper refreshes since the last scan ended. The value 999 keeps the helper idle until
     * the first scan has finished.
     */
    private int refreshesAfterScan = 999;

    /**
     * Starts true so the service uses the slow background rate until an activity sends appRuns.
     */
    private volatile boolean appInBackground = true;

    /**
     * Epoch seconds of the last appRuns heartbeat, compared against the clock on every tick.
     */
    private volatile int lastAppRunTime = 0;
    private int lastActivityTime = 0;
    private int lastWidgetTime = 0;

    private boolean serviceBusy = false;
    private boolean helperBusy = false;

    private NetworkScanner scanner;

    private final IBinder binder = new LocalBinder();

    /**
     * Runs on the main thread. appRuns marks the app as foreground and records the heartbeat.
     * appInBackground takes its state from whether data is exactly "true". updateWidgetForce and
     * netActivated push tickCounter past any threshold so the next tick scans. If either extra is
     * missing, nothing changes, even for appRuns, which ignores data.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String paramType = "";
            String paramData = "";
            try {
                paramType = intent.getStringExtra("type");
                paramData = intent.getStringExtra("data");
            } catch (Exception e) {
            }

            if ((paramType != null) && (paramData != null)) {
                switch (paramType) {
                    case "appRuns":
                        appInBackground = false;
                        lastAppRunTime = currentSeconds();
                        break;
                    case "appInBackground":
                        if (paramData.equals("true")) {
                            appInBackground = true;
                        } else {
                            appInBackground = false;
                        }
                        break;
                    case "updateWidgetForce":
                    case "netActivated":
                        tickCounter = 10000;
                        break;
                }
            }
        }
    };


    public MyService() {
    }

    public class LocalBinder extends Binder {
    }

    /**
     * Set by the instance initializer to the service itself; getLocalizedString and
     * showNotification use it.
     */
    Context context;
    {
        context = this;
    }


    /**
     * Unix time in whole seconds, the unit that lastAppRunTime is stored and compared in.
     */
    public int currentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Announces service-started, starts a background-priority HandlerThread for ServiceHandler and
     * registers the command receiver. The timers are not started here but on the first
     * onStartCommand.
     */
    @Override
    public void onCreate() {

        super.onCreate();

        Intent i = new Intent();
        i.setAction("com.mellevan.android.action");
        i.putExtra("type", "news");
        i.putExtra("data", "service-started");
        sendBroadcast(i);

        // Start up the thread running the service.  Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block.  We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        looper = thread.getLooper();
        handler = new ServiceHandler(looper);

        intentFilter = new IntentFilter();
        intentFilter.addAction("com.mellevan.android.toservice");
        registerReceiver(commandReceiver, intentFilter);

    }

    @Override
    public void onDestroy() {
        // Cancelling stops future runs of each task; a task that is already running finishes
        // normally.
        serviceTimer.cancel();
        scanTimer.cancel();
        helperTimer.cancel();
        looper.quit();
        unregisterReceiver(commandReceiver);
        super.onDestroy();
    }

    /**
     * Only the first start request schedules the timers. The Intent's contents are not read, and
     * the return value comes from the base Service class.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!started) {
            started = true;
            startTimers();
        }

        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * Schedules each task with zero delay, so all three run once right away and then every 10 s,
     * 16.1 s and 5.1 s. With scheduleAtFixedRate, a run that starts late is followed by catch-up
     * runs. The service/start broadcast goes out after scheduling.
     */
    public void startTimers() {

        serviceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runServiceTick();
            }
        }, 0, servicePeriodMs);

        scanTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runScannerUpdate();
            }
        }, 0, scanPeriodMs);

        helperTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runServiceHelper();
            }
        }, 0, helperPeriodMs);

        Intent i = new Intent();
        i.setAction("com.mellevan.android.action");
        i.putExtra("type", "service");
        i.putExtra("data", "start");
        sendBroadcast(i);

    }

    /**
     * Re-reads the ARP table on every helper tick while a scan runs, plus once after it ends, and
     * sends a widget update each time. scanner is already set whenever this branch runs, because
     * scanning is only set after the tick has created it.
     */
    public void runServiceHelper() {
        if (!helperBusy) {
            helperBusy = true;

            Log.d("mojex", "- - - doServiceHelper");

            if (scanning || (refreshesAfterScan < 1)) {
                Log.d("mojex", "- - - readAndParseArp");
                scanner.refreshDevices();
                refreshesAfterScan++;

                sendWidgetUpdate();

                // Only the refresh that follows a finished scan moves refreshesAfterScan from 0 to
                // 1. Refreshes during a scan start counting from 1 or 999, so this broadcast goes
                // out once per scan.
                if (refreshesAfterScan == 1) {
                    Intent i = new Intent();
                    i.setAction("com.mellevan.android.action");
                    i.putExtra("type", "service");
                    i.putExtra("data", "scan-finished");
                    sendBroadcast(i);
                }
            }

            helperBusy = false;

        }

    }

    /**
     * Refreshes stale device names only while the app is in the foreground. The synchronized block
     * keeps this timer and the tick from each creating their own scanner.
     */
    public void runScannerUpdate() {

        if (!appInBackground) {

            synchronized (this) {
                if (scanner == null) {
                    scanner = new NetworkScanner(this);
                }
            }

            scanner.refreshDeviceNames();

        }
    }

    /**
     * Increments tickCounter on every tick, even one skipped as busy. It then decides the
     * background state and whether to scan. scanSubnets blocks this timer thread until it returns,
     * so fixed-rate ticks queue up behind a long scan.
     */
    public void runServiceTick() {

        tickCounter++;

        Log.d("mojex", "- - - doService");

        if (!serviceBusy) {
            serviceBusy = true;

            // see that app is in background, thanks to it's activities's heartbeat
            int currentTime = currentSeconds();
            // The heartbeat counts as stale once it is more than 7.5 s old (0.75 × 10 s). For
            // example, a heartbeat 8 s ago gives 8000 > 7500, so the app is treated as in
            // background.
            if ((((currentTime - lastAppRunTime) * 1000) > (servicePeriodMs * 0.75))) {
                appInBackground = true;
            }

            if (appInBackground) {
                tickThreshold = 18;
            } else {
                tickThreshold = 1;
            }

            // Resetting to 0 restarts the count. In the foreground the next tick reaches 1 and
            // scans again; in the background it takes 18 ticks.
            if (tickCounter >= tickThreshold) {
                tickCounter = 0;

                Intent i = new Intent();
                i.setAction("com.mellevan.android.action");
                i.putExtra("type", "service");
                i.putExtra("data", "interval");
                sendBroadcast(i);

                synchronized (this) {
                    if (scanner == null) {
                        scanner = new NetworkScanner(this);
                    }
                }

                // Skips when a scan is already marked running here or inside the scanner.
                if (!scanning && !scanner.isScanning()) {

                    Log.d("mojex", "- - - mServiceWorker.doScan()");

                    scanning = true;

                    Intent s = new Intent();
                    s.setAction("com.mellevan.android.action");
                    s.putExtra("type", "service");
                    s.putExtra("data", "scan-start");
                    sendBroadcast(s);

                    Log.d("mojey", "mServiceWorker.doScan() start");
                    scanner.scanSubnets();
                    Log.d("mojey", "mServiceWorker.doScan() end");

                    // New-device lines gathered by this scan become a system notification only
                    // when the app is in background.
                    if (appInBackground) {
                        showNotification();
                    }


                    // Setting refreshesAfterScan to 0 lets the next helper tick do one final
                    // refresh and send scan-finished.
                    scanning = false;
                    refreshesAfterScan = 0;

                    Log.d("mojex", "- - - mServiceWorker.end");
                }

            }

            serviceBusy = false;
        }

    }

    /**
     * Sends an APPWIDGET_UPDATE broadcast addressed to AppWidget that carries every placed widget
     * id, the scanner's active device count as "all" and its untrusted count.
     */
    private void sendWidgetUpdate() {

        int all = 0;
        int untrusted = 0;

        Intent widgetIntent = new Intent(this, AppWidget.class);
        widgetIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        int[] ids = AppWidgetManager.getInstance(this.getApplication()).getAppWidgetIds(
                new ComponentName(this.getApplication(), AppWidget.class)
        );

        widgetIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        // If the scanner has not been created yet, both counts stay 0. The "untrusted" extra
        // carries untrustedDeviceCount.
        try {
            untrusted = scanner.untrustedDeviceCount;
            all = scanner.activeDeviceCount;
        } catch (Exception e) {
        }

        widgetIntent.putExtra("untrusted", untrusted);
        widgetIntent.putExtra("all", all);

        sendBroadcast(widgetIntent);
    }

    /**
     * Resolves a string resource by name at runtime. An exception during the lookup yields an
     * empty string rather than the identifier.
     */
    public String getLocalizedString(String ident) {

        // falls back to the identifier itself when no such string resource exists
        String result = ident;

        try {
            String packageName = context.getPackageName();
            int resId = context.getResources().getIdentifier(ident, "string", packageName);
            if (resId != 0) {
                result = context.getString(resId);
            }
        } catch (Exception e) {
            result = "";
        }

        return result;

    }

    /**
     * Joins the scanner's notification lines with newlines and posts them under id 0, so each post
     * replaces the previous one. Tapping opens MainActivity and FLAG_AUTO_CANCEL dismisses it.
     * Nothing is posted when the list is empty.
     */
    private void showNotification() {

        String notifText = "";

        if (scanner.notifications.size() > 0) {

            for (int i = 0; i < scanner.notifications.size(); i++) {
                if (i > 0) {
                    notifText += "\n";
                }
                notifText += scanner.notifications.get(i);
            }

            Intent notificationIntent = new Intent(context, MainActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

            Notification notification;

            // Notification.Builder.setColor exists from API 21 on, so older versions build the
            // same notification without it.
            if (Build.VERSION.SDK_INT >= 21) {
                notification = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(getResources().getColor(R.color.notificationColor))
                        .setContentTitle(getLocalizedString("notification_title"))
                        .setContentText(notifText)
                        .setContentIntent(pendingIntent).build();
            } else {
                notification = new Notification.Builder(context)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getLocalizedString("notification_title"))
                        .setContentText(notifText)
                        .setContentIntent(pendingIntent).build();
            }

            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            notificationManager.notify(0, notification);

        }

    }

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        /**
         * Sleeps 1 ms, then calls stopSelf with arg1 as the start id. stopSelf(int) stops the
         * service only when that id matches the most recent start request.
         */
        @Override
        public void handleMessage(Message msg) {

            try {
                Thread.sleep(1);

            } catch (InterruptedException e) {
                // Restore interrupt status.
                Thread.currentThread().interrupt();
            }
            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        // A client is binding to the service with bindService(),
        // after onUnbind() has already been called
        super.onRebind(intent);
    }

    /**
     * Returns a LocalBinder, which exposes no methods of its own.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


}
