/*
 * Robolectric tests of the data rules, mostly without the UI. ServiceTest helpers set up an active
 * network and read stored devices back, NetworkScanner runs ARP passes from hand-set entries, and
 * WifiDatabase and WifiScanner are called directly. An ARP pass is updateWifiInfo, then setArpIp
 * for each host number, then updateDeviceList. A later pass reuses the same scanner, so its result
 * is weighed against what the first pass stored.
 */
package com.mellevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.ListView;

import com.mellevan.android.adapter.DetailedDeviceAdapter;
import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.device.WifiDevice;
import com.mellevan.android.device.WifiNet;
import com.mellevan.android.device.WifiScanner;
import com.mellevan.android.service.NetworkScanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The rules the app rests on: new-device defaults, types, moves and absences in an ARP pass,
 * stored networks, the list order, vendors and the offline time.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * A ServiceTest instance is kept for its helpers, which share the same Robolectric
     * application.
     */
    final ServiceTest service = new ServiceTest();

    @Test
    public void arpPassStoresRouterAndOwnDeviceNamedTrustedTypedAndAlive() throws Exception {
        // A pass over hosts .1, .5 and .8 from own address .5. The gateway becomes Router with
        // type 1 and trusted, the own MAC becomes My device, and .8 is an untrusted type-2 device.
        // That gives one untrusted device and one notification per new device.
        WifiScanner wifi = service.activeNetwork("127.0.0.5");
        NetworkScanner scanner = new NetworkScanner(app);
        scanner.updateWifiInfo();
        scanner.setArpIp(1, "02:00:00:00:00:01");
        scanner.setArpIp(5, TestWifi.MY_MAC);
        scanner.setArpIp(8, "02:00:00:00:00:08");
        scanner.updateDeviceList();

        Map<String, WifiDevice> stored = service.stored(wifi);
        WifiDevice router = stored.get("02:00:00:00:00:01");
        assertEquals("Router", router.getTitle());
        assertEquals(1, router.getType());
        assertEquals(1, router.getTrusted());
        assertTrue(router.isAlive());
        assertEquals("My device", stored.get(TestWifi.MY_MAC).getTitle());
        WifiDevice other = stored.get("02:00:00:00:00:08");
        assertEquals(0, other.getTrusted());
        assertEquals(2, other.getType());
        assertTrue(other.isAlive());
        assertEquals(1, scanner.untrustedDeviceCount);
        assertEquals(List.of("New device found - IP: 127.0.0.1", "New device found - IP: 127.0.0.5",
                "New device found - IP: 127.0.0.8"), scanner.notifications);
    }

    @Test
    public void newDeviceTakesTheTypeItsMacHadOnAnotherNetwork() throws Exception {
        WifiScanner wifi = service.activeNetwork("127.0.0.5");
        // The same MAC, stored on network 99 with type 6, hands that type to the device found on
        // the active network.
        WifiDevice elsewhere = new WifiDevice(99, "02:00:00:00:00:08", 20);
        elsewhere.setType(6);
        new WifiDatabase(app).insertDevice(elsewhere);
        service.arpPass(8, "02:00:00:00:00:08");

        assertEquals(6, service.stored(wifi).get("02:00:00:00:00:08").getType());
    }

    @Test
    public void laterPassesMoveChangedIpsIgnoreRepeatedMacsAndMarkAbsentDevicesOffline() throws Exception {
        WifiScanner wifi = service.activeNetwork("127.0.0.5");
        NetworkScanner scanner = new NetworkScanner(app);
        scanner.updateWifiInfo();
        scanner.setArpIp(7, "02:00:00:00:00:07");
        scanner.setArpIp(8, "02:00:00:00:00:08");
        scanner.updateDeviceList();

        // An empty MAC clears an entry. MAC 07 now answers at .9 and .10: it is moved to .9, the
        // first, and not stored twice. MAC 08 is absent, so it is kept but marked offline, leaving
        // two stored devices.
        scanner.setArpIp(7, "");
        scanner.setArpIp(8, "");
        scanner.setArpIp(9, "02:00:00:00:00:07");
        scanner.setArpIp(10, "02:00:00:00:00:07");
        scanner.updateDeviceList();

        Map<String, WifiDevice> stored = service.stored(wifi);
        assertEquals("127.0.0.9", stored.get("02:00:00:00:00:07").getIpString());
        assertTrue(stored.get("02:00:00:00:00:07").isAlive());
        assertTrue(!stored.get("02:00:00:00:00:08").isAlive());
        assertEquals(2, stored.size());
    }

    @Test
    public void networkIsStoredOnceWithItsGatewaySubnetAndAnEmptyMacStoresNothing() throws Exception {
        WifiDatabase database = new WifiDatabase(app);
        WifiNet net = new WifiNet();
        net.setMac(TestWifi.BSSID);
        net.setIp(WifiScanner.ipToLong("127.0.1.254"));
        net.gpsLat = 50.08F;
        WifiNet first = database.loadNetwork(net);
        first.updateSubnet(WifiScanner.ipToLong("127.0.2.0"), true);
        database.replaceSubnets(first.getId(), first.subnets);
        long moved = WifiScanner.ipToLong("127.0.3.254");
        database.updateNetworkAddress(first.getId(), moved, moved, 24, 256, moved, 10);

        WifiNet again = database.loadNetwork(net);
        assertEquals(first.getId(), again.getId());
        assertEquals(50.08F, again.gpsLat, 0.001F);
        assertTrue(again.hasSubnet(WifiScanner.ipToLong("127.0.1.0")));
        assertTrue(again.hasSubnet(WifiScanner.ipToLong("127.0.2.0")));
        assertTrue(again.hasSubnet(WifiScanner.ipToLong("127.0.3.0")));
        // A network with no MAC gets id 0 and adds no row, so one network stays stored.
        assertEquals(0, database.loadNetwork(new WifiNet()).getId());
        assertEquals(1, database.getAllNetworks().size());
    }

    /**
     * Builds a device on network 1 whose IP is the given small number and whose MAC ends in that
     * same number.
     */
    static WifiDevice device(long ip, boolean alive, int trusted) {
        WifiDevice device = new WifiDevice(1, "02:00:00:00:00:" + ip, ip);
        device.setAlive(alive);
        device.setTrusted(trusted);
        return device;
    }

    @Test
    public void listOrderGroupsByStateAndTrustOrByIpAndDropsAddressesOutsideTheSubnets() {
        WifiScanner wifi = new WifiScanner(app);
        // With an IP count of 254, the devices at IPs 0 and 256 fall outside and are dropped from
        // both orders.
        wifi.net.setIpCount(254);
        wifi.devices.addAll(List.of(device(9, false, 1), device(8, false, 0), device(7, true, 1),
                device(6, true, 0), device(5, true, 1), device(0, true, 0), device(256, true, 0)));

        List<Long> byState = new ArrayList<>();
        for (WifiDevice d : wifi.filterDevices(0)) byState.add(d.getIp());
        // Order 0 lists live untrusted (6), then live trusted by IP (5, 7), then offline untrusted
        // (8), then offline trusted (9). Order 1 sorts by IP alone.
        assertEquals(List.of(6L, 5L, 7L, 8L, 9L), byState);
        List<Long> byIp = new ArrayList<>();
        for (WifiDevice d : wifi.filterDevices(1)) byIp.add(d.getIp());
        assertEquals(List.of(5L, 6L, 7L, 8L, 9L), byIp);
        // The test expects the first device of the IP order, .5, to carry rank 4.
        assertEquals(4, wifi.filterDevices(1).get(0).getRank());

        // An IP count of 0 leaves no valid address, so the list comes out empty.
        wifi.net.setIpCount(0);
        assertTrue(wifi.filterDevices(0).isEmpty());
    }

    @Test
    public void vendorComesFromAPrefixOrARangeAndIsEmptyOtherwise() throws Exception {
        MainActivity activity = TestWifi.start();
        // The first two MACs share the bytes 20:85:93 yet map to different vendors through the
        // fourth byte, so the lookup reads past a three-byte prefix. An unknown, malformed or
        // empty MAC gives an empty string.
        assertEquals("IOG Products LLC", activity.lookupVendor("20:85:93:B1:23:45"));
        assertEquals("H3 Industries, Inc.", activity.lookupVendor("20:85:93:a1:23:45"));
        assertEquals("", activity.lookupVendor("ff:ff:ff:00:00:00"));
        assertEquals("", activity.lookupVendor("not-a-mac"));
        assertEquals("", activity.lookupVendor(""));
    }

    @Test
    public void offlineRowsTellHowLongAgoInSecondsMinutesOrHours() throws Exception {
        MainActivity activity = TestWifi.start();
        int now = (int) (System.currentTimeMillis() / 1000);
        ArrayList<WifiDevice> devices = new ArrayList<>();
        // Ages of 30, 500 and 10 000 s give IPs 30, 0 and 0. They show as 30 s (matched as 3x to
        // allow for elapsed time), 8 m (500 / 60 = 8.3) and 2 h (10000 / 3600 = 2.8), so minutes
        // and hours are cut down, not rounded.
        for (int ago : new int[]{30, 500, 10000}) {
            WifiDevice d = device(ago % 250, false, 0);
            d.setUtimeLast(now - ago);
            devices.add(d);
        }
        devices.get(0).setNetname("printer-1");
        DetailedDeviceAdapter adapter = new DetailedDeviceAdapter(activity, devices, activity);
        ListView parent = new ListView(activity);

        View seconds = adapter.getView(0, null, parent);
        assertTrue(NetworkFlowTest.text(seconds, R.id.device_item_line3).matches("offline: 3\\d s"));
        // The detailed adapter also shows the network name set on the device.
        assertEquals("printer-1", NetworkFlowTest.text(seconds, R.id.device_item_netname));
        assertEquals("offline: 8 m", NetworkFlowTest.text(adapter.getView(1, null, parent), R.id.device_item_line3));
        assertEquals("offline: 2 h", NetworkFlowTest.text(adapter.getView(2, null, parent), R.id.device_item_line3));
        // Offline rows are drawn at half opacity.
        assertEquals(0.5F, seconds.findViewById(R.id.device_item).getAlpha(), 0.01);
    }
}
