/*
 * Exercises the background service against a simulated wifi network on loopback: helpers connect
 * and activate a /24, feed the service's scanner one ARP sighting, read back the devices stored
 * for a net by MAC, and count broadcasts by their data extra. Each test builds MyService through
 * Robolectric and drives it by calling runServiceTick, runServiceHelper or runScannerUpdate
 * directly instead of waiting for timers. Commands reach the service as broadcasts on its
 * toservice action, and the main looper is idled after each send so receivers have run before the
 * next step. Results are checked in the database, broadcasts, notifications and widget views.
 */
package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.device.WifiDevice;
import com.mellevan.android.device.WifiScanner;
import com.mellevan.android.service.MyService;
import com.mellevan.android.service.NetworkScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The service's scan, names, notification, widget, and the boot receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Robolectric's application for the running test; every helper reads system services and the
     * database through it.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** The app's part: a connected loopback /24 that the user activated. */
    public WifiScanner activeNetwork(String myIp) throws Exception {
        TestWifi.connect(myIp, "255.255.255.0");
        WifiScanner wifi = new WifiScanner(app);
        wifi.refreshNetwork();
        wifi.updateNetStatus(TestWifi.BSSID, 1);
        return wifi;
    }

    /** An ARP pass of the service's scanner that saw one device. */
    public void arpPass(int slot, String mac) {
        // A scanner of its own: updateWifiInfo loads the current connection first, then setArpIp
        // records the MAC in the given slot, and updateDeviceList writes the list that later reads
        // see.
        NetworkScanner scanner = new NetworkScanner(app);
        scanner.updateWifiInfo();
        scanner.setArpIp(slot, mac);
        scanner.updateDeviceList();
    }

    public Map<String, WifiDevice> stored(WifiScanner wifi) {
        Map<String, WifiDevice> devices = new HashMap<>();
        // Indexes the current net's stored devices by MAC, so a duplicate MAC keeps the last row
        // returned.
        for (WifiDevice device : new WifiDatabase(app).getDevicesForNet(wifi.net)) {
            devices.put(device.getMac(), device);
        }
        return devices;
    }

    int broadcasts(String data) {
        int count = 0;
        // Counts every broadcast sent so far in this test; calling equals on the argument means
        // intents without a data extra count as misses instead of throwing.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (data.equals(intent.getStringExtra("data"))) count++;
        }
        return count;
    }

    static void command(String type) {
        Intent intent = new Intent("com.mellevan.android.toservice");
        intent.putExtra("type", type);
        intent.putExtra("data", "true");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the service's receiver before the caller continues, so the command already
        // holds for the next tick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tickSweepsTheSubnetAndTheHelperStoresAndMarksDevices() throws Exception {
        WifiScanner wifi = activeNetwork("127.0.0.5");
        arpPass(9, "02:00:00:00:00:09");
        MyService service = Robolectric.buildService(MyService.class).create().get();

        service.runServiceTick();
        // The sweep range has to be the first log line under the mojesc tag.
        assertTrue(ShadowLog.getLogsForTag("mojesc").get(0).msg.contains("scan subnet 127.0.0.0 - 255"));
        // The helper runs separately to store and mark what the sweep found.
        service.runServiceHelper();

        // The phone's own MAC is stored with title My device, trusted 1, type 4 and alive, while
        // the MAC seen only by the ARP pass is stored but not alive.
        WifiDevice mine = stored(wifi).get(TestWifi.MY_MAC);
        assertEquals("My device", mine.getTitle());
        assertEquals(1, mine.getTrusted());
        assertEquals(4, mine.getType());
        assertTrue(mine.isAlive());
        assertTrue(!stored(wifi).get("02:00:00:00:00:09").isAlive());
        // One tick and helper pair yields exactly one scan-finished broadcast.
        assertEquals(1, broadcasts("scan-finished"));
    }

    @Test
    public void anotherAccessPointGetsItsOwnDevicesWithTheTypeKnownForTheirMac() throws Exception {
        WifiScanner first = activeNetwork("127.0.0.5");
        MyService service = Robolectric.buildService(MyService.class).create().get();
        service.runServiceTick();
        service.runServiceHelper();
        WifiDevice mine = stored(first).get(TestWifi.MY_MAC);
        // Type 2 on the first net's record is what the second net should pick up by MAC.
        mine.setType(2);
        new WifiDatabase(app).updateDevice(0, mine);

        // The phone joins another access point of the same LAN, and the user activates it.
        WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = manager.getConnectionInfo();
        // Only the BSSID changes; IP and mask stay, so the two nets differ by access point alone.
        shadowOf(info).setBSSID("02:11:22:33:44:66");
        shadowOf(manager).setConnectionInfo(info);
        WifiScanner second = new WifiScanner(app);
        second.refreshNetwork();
        second.updateNetStatus("02:11:22:33:44:66", 1);
        // Without a netActivated command a background tick would not scan again, as the foreground
        // test shows.
        command("netActivated");
        service.runServiceTick();
        service.runServiceHelper();

        // Separate net ids, yet the MAC's record on the new net already carries type 2.
        assertTrue(second.net.getId() != first.net.getId());
        assertEquals(2, stored(second).get(TestWifi.MY_MAC).getType());
    }

    @Test
    public void namesOlderThanADayAreResolvedAndStored() throws Exception {
        WifiScanner wifi = activeNetwork("127.0.0.1");
        arpPass(1, "02:00:00:00:00:01");
        MyService service = Robolectric.buildService(MyService.class).create().get();

        command("appRuns");
        service.runScannerUpdate();

        assertEquals("localhost", stored(wifi).get("02:00:00:00:00:01").getNetname());
    }

    @Test
    public void newDeviceFoundDuringABackgroundScanIsNotified() throws Exception {
        activeNetwork("127.0.0.5");
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // ShadowLog.stream is static, so the original is kept and restored in finally; otherwise
        // later tests would still run the hook.
        PrintStream log = ShadowLog.stream;
        // The helper timer fires while the sweep is running, as it does on a real network.
        ShadowLog.stream = new PrintStream(new ByteArrayOutputStream()) {
            @Override
            public void println(String line) {
                // Fires the helper when the sweep line is printed, which is inside runServiceTick
                // while the sweep is still going.
                if (line.contains("scan subnet")) service.runServiceHelper();
            }
        };
        try {
            service.runServiceTick();
        } finally {
            ShadowLog.stream = log;
        }

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The text names the phone's own IP, and the content intent opens MainActivity.
        assertEquals("New device found - IP: 127.0.0.5", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void foregroundScansEachTickBackgroundWaitsUnlessANetIsActivated() throws Exception {
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // With nothing signalled, only the first of two ticks scans.
        service.runServiceTick();
        service.runServiceTick();
        assertEquals(1, broadcasts("scan-start"));

        // netActivated allows one more scan, and after appRuns the next tick scans too, bringing
        // the count to three.
        command("netActivated");
        service.runServiceTick();
        assertEquals(2, broadcasts("scan-start"));

        command("appRuns");
        service.runServiceTick();
        assertEquals(3, broadcasts("scan-start"));
    }

    @Test
    public void widgetShowsTheServiceCountsAndOpensTheApp() throws Exception {
        activeNetwork("127.0.0.5");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // A registered widget instance gives the service's updates a view to render into.
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        MyService service = Robolectric.buildService(MyService.class).create().get();

        service.runServiceTick();
        service.runServiceHelper();
        // Idling runs any widget update posted to the main looper before the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        View widget = widgets.getViewFor(id);
        // After a scan that found only the phone: 0 in text_1, 1 in text_3, ok image shown and nok
        // hidden.
        assertEquals("0", NetworkFlowTest.text(widget, R.id.appwidget_text_1));
        assertEquals("1", NetworkFlowTest.text(widget, R.id.appwidget_text_3));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_img_ok).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_img_nok).getVisibility());
        // A click on the widget root should start MainActivity.
        widget.findViewById(R.id.app_widget).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetWarnsOfUntrustedDevicesAndSaysNotActiveWithoutData() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(AppWidget.class, R.layout.app_widget);
        // The update broadcast is built by hand with untrusted and all extras, so the provider is
        // checked without the service.
        Intent update = new Intent(app, AppWidget.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id});

        // 2 untrusted of 7 shows the count and the nok image.
        app.sendBroadcast(new Intent(update).putExtra("untrusted", 2).putExtra("all", 7));
        shadowOf(Looper.getMainLooper()).idle();
        View widget = widgets.getViewFor(id);
        assertEquals("2", NetworkFlowTest.text(widget, R.id.appwidget_text_1));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.appwidget_img_nok).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_img_ok).getVisibility());

        // Zero of zero means no data: text_2 reads Not active and both the count and the warning
        // are hidden.
        app.sendBroadcast(new Intent(update).putExtra("untrusted", 0).putExtra("all", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Not active", NetworkFlowTest.text(widget, R.id.appwidget_text_2));
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_text_1).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.appwidget_img_nok).getVisibility());
    }

    @Test
    public void destroyedServiceLeavesNoThreadRunning() throws Exception {
        // Threads that exist before create and destroy are excluded; each new one gets two seconds
        // to end, and its name is the failure message.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        Robolectric.buildService(MyService.class).create().destroy();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        for (Thread thread : started) {
            thread.join(2000);
            assertTrue(thread.getName(), !thread.isAlive());
        }
    }

    @Test
    public void bootStartsTheService() {
        // Robolectric records the service the boot receiver starts instead of running it, so the
        // test checks that recorded intent.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
