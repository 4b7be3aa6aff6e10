package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.fragments.DevicesFragment;
import com.mellevan.android.fragments.MainFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Connection, network state and subnets, through the home page.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkFlowTest {

    static MainActivity startConnected(String netmask) throws Exception {
        MainActivity activity = TestWifi.start();
        TestWifi.connect("127.0.0.5", netmask);
        TestWifi.broadcast(NetworkInfo.State.CONNECTED);
        return activity;
    }

    static View page(MainActivity activity) {
        // Returns the view of whichever fragment currently fills the container, so the result
        // follows page changes.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    static void click(MainActivity activity, int id) {
        // Idling after the click runs work the app posted, such as a page swap or a dialog.
        page(activity).findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int storedState(MainActivity activity) {
        SQLiteDatabase db = new WifiDatabase(activity).getReadableDatabase();
        // Reads the active column of the net row whose mac is TestWifi.BSSID. The row must exist,
        // because the result of moveToFirst is not checked.
        try (Cursor c = db.rawQuery("select active from net where mac=?", new String[]{TestWifi.BSSID})) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    static List<Long> storedSubnets(MainActivity activity) {
        List<Long> subnets = new ArrayList<>();
        SQLiteDatabase db = new WifiDatabase(activity).getReadableDatabase();
        // Rows come back sorted ascending, so lists compare in a fixed order.
        try (Cursor c = db.rawQuery("select subnet from net_subnet order by subnet", null)) {
            while (c.moveToNext()) subnets.add(c.getLong(0));
        }
        return subnets;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void connectFillsHomePageAndDisconnectLeavesDevicesPage() throws Exception {
        MainActivity activity = startConnected("255.255.255.0");

        assertEquals("127.0.0.5", activity.wifiData.getIp());
        assertEquals(TestWifi.BSSID, activity.wifiData.getNetworkKey());
        assertTrue(activity.wifiData.toString().contains("FREQ: 2412"));
        assertEquals(TestWifi.BSSID, new WifiDatabase(activity).getAllNetworks().get(0).getMac());
        View home = page(activity);
        assertEquals("TestNet", text(home, R.id.main_ssid));
        assertEquals(TestWifi.BSSID, text(home, R.id.main_mac));
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_connected).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.main_not_connected).getVisibility());

        // Disconnecting while the devices page is showing falls back to the home page, with its
        // not-connected block visible.
        activity.setCurrentPage(activity.pageDevices);
        activity.showPageFragment();
        TestWifi.broadcast(NetworkInfo.State.DISCONNECTED);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.main_not_connected).getVisibility());
    }

    @Test
    public void activateDeactivateAndIgnoreStoreTheStateAndShowTheirButtons() throws Exception {
        MainActivity activity = startConnected("255.255.255.0");
        // Clearing earlier broadcasts leaves only those sent by the activation, and one of them
        // must carry type netActivated.
        shadowOf(activity.getApplication()).clearBroadcastIntents();

        click(activity, R.id.main_btn_activate);
        // Activation stores 1 and opens the devices page. Deactivation stores 0 and ignore stores
        // -2, each toggling which buttons show.
        assertEquals(1, storedState(activity));
        boolean told = false;
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            told |= "netActivated".equals(sent.getStringExtra("type"));
        }
        assertTrue(told);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);

        activity.setCurrentPage(activity.pageHome);
        activity.showPageFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, page(activity).findViewById(R.id.main_btn_activate).getVisibility());
        click(activity, R.id.main_btn_deactivate);
        assertEquals(0, storedState(activity));
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.main_btn_activate).getVisibility());
        assertEquals(View.GONE, page(activity).findViewById(R.id.main_btn_deactivate).getVisibility());

        click(activity, R.id.main_btn_ignore);
        assertEquals(-2, storedState(activity));
        assertEquals(View.GONE, page(activity).findViewById(R.id.main_btn_ignore).getVisibility());
        assertEquals(View.VISIBLE, page(activity).findViewById(R.id.main_btn_activate).getVisibility());
    }

    @Test
    public void wideNetworkListsItsBlocksAndStoresEachTick() throws Exception {
        MainActivity activity = startConnected("255.255.252.0");
        View home = page(activity);
        assertEquals("127.0.0.0/22", text(home, R.id.main_subnet));
        assertEquals("1022", text(home, R.id.main_ipcount));

        click(activity, R.id.main_btn_activate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        assertEquals("127.0.2.0 - 255", dialog.getListView().getAdapter().getItem(2).toString());
        assertTrue(dialog.getListView().isItemChecked(0));

        dialog.getListView().performItemClick(null, 2, 2);
        assertEquals(List.of(2130706432L, 2130706944L), storedSubnets(activity));
        dialog.getListView().performItemClick(null, 0, 0);
        assertEquals(List.of(2130706944L), storedSubnets(activity));

        // The positive button ends the choice and opens the devices page.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DevicesFragment);
    }
}
