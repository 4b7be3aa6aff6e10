/*
 * Robolectric tests of the devices page and the networks page, driven through a started
 * MainActivity. devicesPage builds the shared starting point. It connects to a /24 on loopback,
 * activates the network from the home page, runs one ARP pass through a NetworkScanner filled by
 * hand and broadcasts the end of the scan. The helpers list, row and titles read rows straight
 * from the adapter, and stored reads the database back, so the assertions check both what is drawn
 * and what was saved. UI actions are followed by idling the main looper, so posted work has run
 * before the next assertion.
 */
package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mellevan.android.adapter.SimpleDeviceAdapter;
import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.device.WifiDevice;
import com.mellevan.android.fragments.DevicesFragment;
import com.mellevan.android.fragments.MainFragment;
import com.mellevan.android.service.NetworkScanner;
import com.mellevan.android.view.NetItemView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The devices list, its actions and the networks page.
 */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    /**
     * ROUTER is handed to host 1, the gateway. CISCO is a second device with no title, whose
     * vendor the list is expected to show.
     */
    static final String ROUTER = "02:00:00:00:00:01";
    static final String CISCO = "00:00:0c:12:34:56";

    /** An active /24 on loopback whose ARP pass saw the router, this device and a Cisco box. */
    static MainActivity devicesPage() throws Exception {
        MainActivity activity = NetworkFlowTest.startConnected("255.255.255.0");
        NetworkFlowTest.click(activity, R.id.main_btn_activate);
        NetworkScanner scanner = new NetworkScanner(activity.getApplication());
        scanner.updateWifiInfo();
        scanner.setArpIp(1, ROUTER);
        scanner.setArpIp(5, TestWifi.MY_MAC);
        scanner.setArpIp(7, CISCO);
        scanner.updateDeviceList();
        // After activation the page shows its please-wait block, as the status test checks. This
        // broadcast of type service with data scan-finished is what the test sends to get the
        // list, and idling delivers it.
        Intent finished = new Intent("com.mellevan.android.action");
        finished.putExtra("type", "service");
        finished.putExtra("data", "scan-finished");
        activity.sendBroadcast(finished);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static ListView list(MainActivity activity) {
        return NetworkFlowTest.page(activity).findViewById(R.id.devices_list_id);
    }

    static View row(MainActivity activity, int position) {
        ListView list = list(activity);
        // With a null convertView the adapter builds a fresh row on each call, so the result
        // reflects the current data and not a recycled view.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            // A device with no title shows its MAC in the title field, which is why CISCO appears
            // among the titles.
            titles.add(NetworkFlowTest.text(row(activity, i), R.id.device_item_title));
        }
        return titles;
    }

    static WifiDevice stored(Context context, String mac) {
        // Each call opens a new WifiDatabase and reads the devices of the activity's current
        // network, so it sees only what the dialogs actually saved. It returns null when the MAC
        // is not stored.
        for (WifiDevice device : new WifiDatabase(context).getDevicesForNet(((MainActivity) context).database.net)) {
            if (device.getMac().equals(mac)) return device;
        }
        return null;
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets a dialog posted by the click appear, so the latest dialog is the one
        // just opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listShowsRowsWithVendorIpAndTrustInTheChosenOrderAndMode() throws Exception {
        MainActivity activity = devicesPage();

        // The default order puts the untrusted live CISCO device ahead of the trusted router and
        // own device, the same grouping RulesTest checks for filterDevices(0).
        assertEquals(List.of(CISCO, "Router", "My device"), titles(activity));
        View cisco = row(activity, 0);
        assertEquals("Cisco Systems, Inc", NetworkFlowTest.text(cisco, R.id.device_item_line1));
        assertEquals("127.0.0.7", NetworkFlowTest.text(cisco, R.id.device_item_line2));
        // The trust mark is hidden for the untrusted row and shown for the trusted router.
        assertEquals(View.GONE, cisco.findViewById(R.id.device_item_trusted).getVisibility());
        View router = row(activity, 1);
        assertEquals(ROUTER, NetworkFlowTest.text(router, R.id.device_item_mac));
        assertEquals(View.VISIBLE, router.findViewById(R.id.device_item_trusted).getVisibility());

        // Order 1 sorts by IP: .1, .5, .7. Mode 1 swaps in SimpleDeviceAdapter, whose first line
        // is the IP. Both choices are saved as deviceItemOrder and deviceItemShow in the
        // PREFERENCE file.
        shadowOf(activity).clickMenuItem(R.id.order_1);
        assertEquals(List.of("Router", "My device", CISCO), titles(activity));
        shadowOf(activity).clickMenuItem(R.id.show_1);
        assertTrue(list(activity).getAdapter() instanceof SimpleDeviceAdapter);
        assertEquals("127.0.0.1", NetworkFlowTest.text(row(activity, 0), R.id.device_item_line1));
        assertEquals(1, activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("deviceItemOrder", 0));
        assertEquals(1, activity.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE).getInt("deviceItemShow", 0));
    }

    @Test
    public void rowActionsRenameTrustTypeAndWakeTheDevice() throws Exception {
        MainActivity activity = devicesPage();

        // Clicking the title opens a rename dialog whose EditText sits in the AlertDialog's custom
        // frame; the positive button saves the new title to the database.
        row(activity, 0).findViewById(R.id.device_item_title).performClick();
        AlertDialog rename = dialog();
        FrameLayout custom = rename.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Switch");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Switch", stored(activity, CISCO).getTitle());

        // Clicking the icon asks whether to trust the device, and confirming stores trusted = 1.
        row(activity, 0).findViewById(R.id.device_item_icon).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, stored(activity, CISCO).getTrusted());

        // Trusting moves the renamed device within the default order, so its row is found again by
        // title rather than by reusing index 0.
        int row = titles(activity).indexOf("Switch");
        row(activity, row).findViewById(R.id.device_item_btn_detail).performClick();
        // Detail item 1 opens a second list, and picking item 6 there makes the stored type 6.
        dialog().getListView().performItemClick(null, 1, 1);
        dialog().getListView().performItemClick(null, 6, 6);
        assertEquals(6, stored(activity, CISCO).getType());

        try (DatagramSocket socket = new DatagramSocket(9, InetAddress.getByName("127.0.0.255"))) {
            socket.setSoTimeout(5000);
            row(activity, row).findViewById(R.id.device_item_btn_detail).performClick();
            dialog().getListView().performItemClick(null, 3, 3);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
            DatagramPacket packet = new DatagramPacket(new byte[200], 200);
            socket.receive(packet);
            // A Wake-on-LAN magic packet is 6 bytes of 0xff, then the target MAC 16 times: 6 + 16
            // × 6 = 102. Byte 5 is the last 0xff. Offset 6 + 6 × 15 + 2 is the third byte of the
            // sixteenth MAC copy, which is 0x0c in the CISCO MAC.
            assertEquals(102, packet.getLength());
            assertEquals((byte) 0xff, packet.getData()[5]);
            assertEquals((byte) 0x0c, packet.getData()[6 + 6 * 15 + 2]);
        }
    }

    @Test
    public void statusBlocksTellNotConnectedNotActiveAndPleaseWait() throws Exception {
        // Before any connection the page shows its not-connected block, and once connected but not
        // activated it shows not-active. Right after activation, with no scan-finished broadcast
        // yet, it shows please-wait and hides the list.
        MainActivity activity = TestWifi.start();
        activity.setCurrentPage(activity.pageDevices);
        activity.showPageFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, NetworkFlowTest.page(activity).findViewById(R.id.devices_not_connected).getVisibility());

        TestWifi.connect("127.0.0.5", "255.255.255.0");
        TestWifi.broadcast(android.net.NetworkInfo.State.CONNECTED);
        assertEquals(View.VISIBLE, NetworkFlowTest.page(activity).findViewById(R.id.devices_not_active).getVisibility());

        activity.setCurrentPage(activity.pageHome);
        activity.showPageFragment();
        shadowOf(Looper.getMainLooper()).idle();
        NetworkFlowTest.click(activity, R.id.main_btn_activate);
        View page = NetworkFlowTest.page(activity);
        assertEquals(View.VISIBLE, page.findViewById(R.id.devices_please_wait).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.devices_list).getVisibility());
    }

    @Test
    public void networksPageHasARowPerSavedNetworkWithItsTwoButtons() throws Exception {
        MainActivity activity = NetworkFlowTest.startConnected("255.255.255.0");
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // With one stored network the page has one row, holding a NetItemView plus buttons for
        // that network's devices and details.
        nav.getMenu().performIdentifierAction(R.id.nav_networks, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Networks", activity.getSupportActionBar().getTitle().toString());
        LinearLayout rows = NetworkFlowTest.page(activity).findViewById(R.id.nets_list_view);
        assertEquals(1, rows.getChildCount());
        assertTrue(rows.getChildAt(0).findViewById(R.id.net_item_canvas) instanceof NetItemView);

        // The order dialog offers two choices and closes as soon as one is picked.
        NetworkFlowTest.page(activity).findViewById(R.id.devices_order_btn).performClick();
        AlertDialog order = dialog();
        assertEquals(2, order.getListView().getAdapter().getCount());
        order.getListView().performItemClick(null, 1, 1);
        assertTrue(!order.isShowing());

        // The devices button opens DevicesFragment and the detail button opens MainFragment. The
        // networks page is reopened in between because the first button replaced it.
        rows.getChildAt(0).findViewById(R.id.net_item_btn_devices).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);

        nav.getMenu().performIdentifierAction(R.id.nav_networks, 0);
        shadowOf(Looper.getMainLooper()).idle();
        rows = NetworkFlowTest.page(activity).findViewById(R.id.nets_list_view);
        rows.getChildAt(0).findViewById(R.id.net_item_btn_detail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
    }
}
