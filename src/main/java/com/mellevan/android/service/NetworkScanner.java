/*
 * Discovers devices on the current Wi-Fi LAN and keeps their records in a WifiDatabase.
 * updateWifiInfo reads the own address, gateway and mask from WifiManager and reloads the WifiNet
 * record when the access point changes. scanSubnets pings every host slot of each subnet block
 * with a ten-thread pool. refreshDevices reads /proc/net/arp into arpIps, indexed by offset from
 * the network base address, and updateDeviceList matches those MACs against known devices, marks
 * which are alive and recounts them. refreshDeviceNames fills in host names through DNS and
 * NetBIOS, and the static helpers convert IPv4 addresses between int, long and dotted text.
 */
package com.mellevan.android.service;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.mellevan.android.device.WifiDatabase;
import com.mellevan.android.device.WifiDevice;
import com.mellevan.android.device.WifiNet;
import com.mellevan.android.device.WifiScanner;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class NetworkScanner {


    /**
     * One complete ARP row: the MAC in mac and the dotted IPv4 address in ip.
     */
    public class ArpEntry {
        public String mac;
        public String ip;
    }

    /**
     * Set while refreshDeviceNames runs, so a call that overlaps a running one returns at once.
     */
    private boolean updating = false;
    /**
     * Reported by isScanning; true from when the first subnet's pings are queued until the pool
     * has been awaited.
     */
    private boolean scanInProgress = false;

    /**
     * Cleared by updateWifiInfo when the access point changes, which makes updateDeviceList reload
     * devices from the database.
     */
    private boolean itemsLoaded = false;

    private String localNetwork = "";
    private String previousNetwork = "";
    private String myIpAddress = "";

    /**
     * Reset by scanSubnets and recomputed by updateDeviceList; MyService reads both counts without
     * locking.
     */
    public int untrustedDeviceCount = 0;
    public int activeDeviceCount = 0;

    private WifiDatabase database;
    private WifiNet wifiNet;

    private WifiManager wifiManager;
    private WifiInfo wifiInfo;
    private DhcpInfo dhcpInfo;

    /**
     * Devices of the current network, kept across updateDeviceList calls. The pinned flag marks
     * those matched in the current pass.
     */
    private ArrayList<WifiDevice> devices = new ArrayList<WifiDevice>();
    private ArrayList<WifiDevice> storedDevices = new ArrayList<WifiDevice>();
    private ArrayList<String> scanSlots = new ArrayList<>();

    private Context context;

    /**
     * New-device messages collected since the last scanSubnets call; MyService joins them into its
     * notification.
     */
    public ArrayList<String> notifications = new ArrayList<>();

    private String macAddress = "";

    /**
     * Largest slot offset among the finished ping tasks, raised under the scanner's lock.
     */
    private int highestProbedSlot = 0;

    public NetworkScanner(Context context) {
        this.context = context;

        wifiNet = new WifiNet();

        database = new WifiDatabase(context);
    }

    public int currentSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Re-resolves host names for devices whose getNetnameLastCheck() value is more than 24 h
     * (86400 s) older than now. At most ten names are resolved per call, since each lookup can
     * block on DNS and NetBIOS. The updating flag skips a call that overlaps a running one.
     */
    public void refreshDeviceNames() {

        if (!updating) {

            updating = true;

            int timeNow = currentSeconds();
            int timeOld = timeNow - (60 * 60 * 24);

            // update network parameters automatically
            updateWifiInfo();

            if ((wifiNet.id > 0) && (wifiNet.getMyIp() != 0) && (wifiNet.isActive())) {

                storedDevices.clear();
                storedDevices = database.getDevicesForNet(wifiNet);

                int resolvedCount = 0;

                for (WifiDevice item : storedDevices) {

                    // With timeNow 1,000,000, timeOld is 913,600. A device last checked at 900,000
                    // is resolved again; one checked at 950,000 is not.
                    if (item.getNetnameLastCheck() < timeOld) {

                        resolvedCount++;

                        String netName = resolveHostName(item.getIpString());

                        // The check time is stored even when resolveHostName returns an empty
                        // string, so a device that fails is not tried again for another 24 h.
                        database.updateDeviceNetname(item.getId(), netName, timeNow);

                        if (resolvedCount >= 10) {
                            break;
                        }

                    }

                }

            }

            updating = false;

        }

    }

    public boolean isScanning() {
        return scanInProgress;
    }

    /**
     * Refreshes network info, then resets the counts, slots and notification list. For each subnet
     * block the network contains, it queues 255 ping tasks for hosts .1 to .255 and waits up to 60
     * s for all of them. It returns true in every case; without an active stored network and a
     * known own IP, only the resets happen.
     */
    public boolean scanSubnets() {

        updateWifiInfo();

        int subnetCount = wifiNet.getSubnetCount();

        highestProbedSlot = 0;
        untrustedDeviceCount = 0;
        activeDeviceCount = 0;

        Log.d("mojey", "lan " + localNetwork + " wifiNet.id " + wifiNet.id + " wifiNet.getMyIp() " + wifiNet.getMyIp() + " wifiNet.isActive() " + wifiNet.isActive() + " pocet siti " + subnetCount);

        scanSlots.clear();
        notifications.clear();

        if ((wifiNet.id > 0) && (wifiNet.getMyIp() != 0) && (wifiNet.isActive())) {

            int timeStart = currentSeconds();

            ExecutorService executorService = Executors.newFixedThreadPool(10);

            // One empty entry per slot, subnetCount blocks of 256.
            for (int i=0; i<(subnetCount * 256); i++) {
                scanSlots.add(i, "");
            }

            for (int i=0; i<subnetCount; i++) {

                if (wifiNet.hasSubnet(wifiNet.getBaseIp() + (i * 256))) {

                    scanInProgress = true;

                    Log.d("mojesc", " - scan subnet " + WifiScanner.ipToString(wifiNet.getBaseIp() + (i * 256)) + " - 255");

                    localNetwork = WifiScanner.subnetToString(wifiNet.getBaseIp() + (i * 256));

                    for (int j = 1; j <= 255; j++) {
                        // The third argument is the slot offset from the base; for example, block
                        // 1 and host 10 give 266.
                        executorService.execute(createPingTask(localNetwork, j, (i * 256) + j, this));
                    }

                }

            }

            // shutdown lets the queued tasks finish. awaitTermination returns when all have
            // finished or 60 s have passed, whichever comes first.
            executorService.shutdown();
            try {
                executorService.awaitTermination(60000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }

            scanInProgress = false;

        }

        return true;

    }

    /**
     * Pads arpIps with empty strings up to index id, then stores the value there. For example,
     * size 3 and id 5 add indices 3, 4 and 5 before the set.
     */
    public void setArpIp(int id, String val) {
        if (id >= arpIps.size()) {
            for (int i=arpIps.size(); i<=id; i++) {
                arpIps.add(i, "");
            }
        }
        arpIps.set(id, val);
    }

    /**
     * Rebuilds arpIps from the ARP table, keeping only addresses within subnetCount × 256 of the
     * base address, then merges them into the device list. The two 300 ms sleeps make every call
     * take at least 600 ms on the caller's thread.
     */
    public void refreshDevices() {

        int subnetCount = wifiNet.getSubnetCount();

        arpIps.clear();

        ArrayList<ArpEntry> items = readArpTable();

        if (items.size() > 0) {

            for (ArpEntry item : items) {

                int actualIp = (int) (WifiScanner.ipToLong(item.ip) - wifiNet.getBaseIp());

                if ((actualIp >= 0) && (actualIp < (subnetCount * 256))) {
                    setArpIp(actualIp, item.mac);
                }

            }

        }

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) { }

        updateDeviceList();

        try {
            Thread.sleep(300);
        } catch (InterruptedException e) { }

    }


    /**
     * Collapses runs of spaces and splits each line. Column 0 is the IP, column 2 the flags and
     * column 3 the MAC, and only rows flagged 0x2 are kept. Any exception stops reading and keeps
     * the rows collected so far.
     */
    public ArrayList<ArpEntry> readArpTable() {

        ArrayList<ArpEntry> items = new ArrayList<ArpEntry>();

        // let's read arp table
        BufferedReader br;
        String line;
        String[] arpItem;

        try {

            br = new BufferedReader(new FileReader("/proc/net/arp"));

            while ((line = br.readLine()) != null) {

                line = line.trim().replaceAll(" +", " ");
                arpItem = line.split(" ");

                if (arpItem[2].equals("0x2")) {
                    ArpEntry item = new ArpEntry();

                    item.mac = arpItem[3];
                    item.ip = arpItem[0];

                    items.add(item);
                }

            }

            br.close();

        } catch (Exception e) {

        }

        // Adds an entry for this device's own IP. When WifiInfo reports an empty MAC or
        // 02:00:00:00:00:00, wlan0's hardware address is used instead; if reading it throws, the
        // MAC stored in wifiNet is used.
        if (wifiNet.getMyIp() > 0) {

            try {

                if ((wifiInfo.getMacAddress().length() == 0) || wifiInfo.getMacAddress().equals("02:00:00:00:00:00")) {

                    macAddress = getWlanMacAddress();

                } else {
                    macAddress = wifiInfo.getMacAddress();
                }

            } catch (Exception ignored) {
                macAddress = wifiNet.getMyMac();
            }

            ArpEntry item = new ArpEntry();
            item.mac = macAddress;
            item.ip = formatIp(wifiNet.getMyIp());
            items.add(item);

        }

        return items;

    }

    /**
     * Linear search by exact, case-sensitive MAC; returns the first matching index or -1.
     */
    private int findDeviceIndex(String mac) {

        int result = -1;

        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).getMac().equals(mac)) {
                result = i;
                break;
            }
        }

        return result;

    }

    /**
     * Indexed by slot offset from the network base address; each entry holds the MAC seen at that
     * slot, or an empty string.
     */
    private ArrayList<String> arpIps = new ArrayList<>();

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
     * Clears every device's changed and pinned flags, then walks arpIps. A MAC that is not yet
     * known becomes a new stored device. A known MAC is marked alive and has its slot updated if
     * it moved. Afterwards, alive devices not pinned in this pass are marked not alive, the active
     * count is recomputed, and the ids of matched and dropped devices go to the database in one
     * call.
     */
    public void updateDeviceList() {

        String aliveIds = "";
        String notAliveIds = "";

        int index;

        // Devices are loaded from the database on the first call, whenever the list is empty,
        // and after updateWifiInfo() has switched to another access point.
        if ((devices.size() == 0) || (!itemsLoaded)) {
            itemsLoaded = true;
            devices.clear();
            devices = database.getDevicesForNet(wifiNet);
        }


        for (int j = 0; j < devices.size(); j++) {
            devices.get(j).clearChanged();
            devices.get(j).setPinned(false);
        }

        Log.d("mojeserv", "tmpItems2.length() " + arpIps.size() + " items.size() " + devices.size());

        for (int i = 0; i < arpIps.size(); i++) {

            if (arpIps.get(i).length() > 0) {

                index = findDeviceIndex(arpIps.get(i));
                if (index == -1) { // Not found

                    devices.add(new WifiDevice(wifiNet.getId(), arpIps.get(i), i));

                    int devN = devices.size() - 1;

                    devices.get(devN).setAlive(true);

                    if (devices.get(devN).getId() == 0) { // NEW DEVICE

                        if (i == 1) {
                            devices.get(devN).setType(1);
                            devices.get(devN).setTitle(getLocalizedString("device_title_default_router"));
                            devices.get(devN).setTrusted(1);
                        } else if (formatIp(wifiNet.getMyIp()).equals(wifiNet.lan + "." + i)) {
                            devices.get(devN).setType(4);
                            devices.get(devN).setTitle(getLocalizedString("device_title_default_mydevice"));
                            devices.get(devN).setTrusted(1);
                        }

                        // The type returned by lookupType replaces any type set just above.
                        devices.get(devN).setType(database.lookupType(devices.get(devN)));

                        notifications.add("New device found - IP: "+wifiNet.lan + "." + i);

                    }

                    // Stored after its defaults are set, and pinned as seen in this pass.
                    devices.get(devN).setId(database.insertDevice(devices.get(devN)));
                    devices.get(devN).setPinned(true);

                } else if (index >= 0) { // found

                    devices.get(index).setAlive(true);

                    // Because a device is pinned on its first match, a MAC seen at several slots
                    // is handled only at the lowest one.
                    if (!devices.get(index).isPinned()) {

                        if (devices.get(index).getIp() != i) {

                            devices.get(index).setIp(i);
                            database.updateDeviceIp(devices.get(index).getId(), devices.get(index).getIp());

                        }

                        // Builds a comma-separated id list; for example, ids 4 and 9 give "4,9".
                        aliveIds += ((aliveIds.length() > 0) ? "," : "") + devices.get(index).getId();

                        devices.get(index).setAlive(true);

                        devices.get(index).setPinned(true);


                    }
                }

            }

        }

        activeDeviceCount = 0; for (int i = 0; i < devices.size(); i++) {

            // Only devices seen in this pass stay alive and are counted.
            if (devices.get(i).isAlive() && devices.get(i).isPinned()) {
                activeDeviceCount++;
            }

            if (devices.get(i).isAlive() && (!devices.get(i).isPinned())) { // alive but not seen in this pass, turn off

                devices.get(i).setAlive(false);

                notAliveIds += ((notAliveIds.length() > 0) ? "," : "") + devices.get(i).getId();

            }

        }

        // The database is left untouched when no known device was matched and none went offline.
        if ((aliveIds.length() > 0) || (notAliveIds.length() > 0)) {
            database.updateDeviceAlive(currentSeconds(), aliveIds, notAliveIds);
        }

        // The untrusted count comes from the database rather than from the in-memory list.
        untrustedDeviceCount = database.countAliveUntrusted(wifiNet.id);

    }



    // Get WLAN MAC address manually
    public static String getWlanMacAddress() {

        // Returns an empty string when no interface is named wlan0 (compared case-insensitively),
        // when it has no hardware address, or when enumerating interfaces throws.
        String result = "";

        String interfaceName = "wlan0";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase(interfaceName)) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";

                StringBuilder buf = new StringBuilder();
                // %02X treats a byte as unsigned, so (byte)0xAB prints as AB. The trailing colon
                // is removed after the loop.
                for (byte aMac : mac)
                    buf.append(String.format("%02X:", aMac));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);

                result = buf.toString();
                break;
            }
        } catch (Exception ignored) {
        }

        return result;

    }

    /**
     * Most significant byte first; for example, 3232235777 (0xC0A80101) gives 192.168.1.1.
     */
    public static String formatIpAddress(long ip) {

        return ((ip >> 24) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + (ip & 0xFF);

    }

    /**
     * Least significant byte first; for example, 0x0101A8C0 gives 192.168.1.1.
     */
    public static String formatIpAddressReversed(long ip) {

        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);

    }

    public static long parseIpAddress(String ip) {

        long mult;
        String[] tmpItems = ip.split("\\.");
        long result = 0;

        if (tmpItems.length == 4) {

            mult = 1;
            result += Long.parseLong(tmpItems[3]) * mult;

            mult *= 256;
            result += Long.parseLong(tmpItems[2]) * mult;

            mult *= 256;
            result += Long.parseLong(tmpItems[1]) * mult;

            mult *= 256;
            result += Long.parseLong(tmpItems[0]) * mult;

        }

        return result;

    }

    /**
     * IPv6 interface addresses have no broadcast address, so this returns the prefix of the first
     * IPv4 address found on any interface. It returns 0 when there is none or enumeration fails.
     */
    public int getPrefixLength() {
        try {
            Enumeration<NetworkInterface> enumeration = NetworkInterface.getNetworkInterfaces();
            while (enumeration.hasMoreElements()) {
                for (InterfaceAddress interfaceAddress : enumeration.nextElement().getInterfaceAddresses()) {
                    if (interfaceAddress.getBroadcast() != null) {
                        Log.d("moje","interfaceAddress.getNetworkPrefixLength() "+interfaceAddress.getNetworkPrefixLength());
                        return interfaceAddress.getNetworkPrefixLength();
                    }
                }
            }
        } catch (SocketException e) {
            System.out.println(e.toString());
        }
        return 0;
    }

    public String intToAddressString(int value) {

        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        String result = "";

        try {
            InetAddress address = InetAddress.getByAddress(bytes);
            result = address.getHostAddress();
        } catch (UnknownHostException e) {
        }

        return result;

    }

    /**
     * Reads the own IP, gateway and mask. If the BSSID matches the current wifiNet, its record is
     * reloaded, and its address fields are rewritten when the stored version is older. On a
     * different BSSID, wifiNet is rebuilt from live values, its record is loaded and the device
     * list is forced to reload. With no own IP or gateway, wifiNet is reset and the text fields
     * are cleared.
     */
    public void updateWifiInfo() {

        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiInfo = wifiManager.getConnectionInfo();

        long hostIp = 0;
        long gatewayIp = 0;
        int maskSize = 0;

        try {
            // The int from getIpAddress has its bytes swapped, is turned into dotted text and is
            // parsed back to a long; any failure leaves hostIp at 0.
            hostIp = parseIpAddress(intToAddressString(reverseByteOrder(wifiInfo.getIpAddress())));
            Log.d("mojedh", "my ip: "+formatIpAddress(hostIp));
        } catch (Exception e) {

        }

        try {
            dhcpInfo = wifiManager.getDhcpInfo();
            gatewayIp = parseIpAddress(formatIpAddressReversed(dhcpInfo.gateway));
            maskSize = Integer.toBinaryString(reverseByteOrder(dhcpInfo.netmask)).indexOf("0");
        } catch (Exception e) {

        }


        if ((maskSize <= 0) || (maskSize > 32)) {
            maskSize = getPrefixLength();
        }

        if ((hostIp > 0) && (gatewayIp > 0)) {

            org.apache.commons.net.util.SubnetUtils subnetInfo = new org.apache.commons.net.util.SubnetUtils(formatIpAddress(gatewayIp)+"/"+maskSize);

            if (wifiNet.isSameMac(wifiInfo.getBSSID())) {

                wifiNet = database.loadNetwork(wifiNet);

                if (wifiNet.getDbVersion() < WifiDatabase.CURRENT_DATABASE_VERSION) {

                    database.updateNetworkAddress(
                            wifiNet.getId(),
                            gatewayIp,
                            parseIpAddress(subnetInfo.getInfo().getNetworkAddress()),
                            maskSize,
                            subnetInfo.getInfo().getAddressCount(),
                            hostIp,
                            WifiDatabase.CURRENT_DATABASE_VERSION);

                    wifiNet = database.loadNetwork(wifiNet);

                }

            } else {

                wifiNet.reset();

                wifiNet.mac = wifiInfo.getBSSID();
                wifiNet.setIp(gatewayIp);
                wifiNet.setPrefixLength(maskSize);
                wifiNet.setBaseIp(parseIpAddress(subnetInfo.getInfo().getNetworkAddress()));
                wifiNet.setIpCount(subnetInfo.getInfo().getAddressCount());
                wifiNet.setMyIp(hostIp);
                wifiNet.setSsid(wifiInfo.getSSID().replace("\"", ""));

                wifiNet = database.loadNetwork(wifiNet);
                itemsLoaded = false;

                macAddress = "-";

                try {

                    if ((wifiInfo.getMacAddress().length() == 0) || wifiInfo.getMacAddress().equals("02:00:00:00:00:00")) {

                        macAddress = getWlanMacAddress();

                    } else {
                        macAddress = wifiInfo.getMacAddress();
                    }

                } catch (Exception ignored) {
                    macAddress = "-";
                }

                wifiNet.setMyMac(macAddress);

                Log.d("mojey", "wifiNet: "+wifiNet.toString());

                myIpAddress = formatIpAddress(wifiNet.ip);

                localNetwork = formatNetworkPrefix(wifiNet.ip);

            }

        } else {

            localNetwork = "";
            myIpAddress = "0.0.0.0";

            wifiNet.reset();

        }

    }

    /**
     * Drops the last byte; for example, 0xC0A80101 gives "192.168.1".
     */
    public static String formatNetworkPrefix(long ip) {

        return ((ip >> 24) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF);

    }

    /**
     * Big-endian: the bytes {192, 168, 1, 1} give 0xC0A80101. The array needs at least four bytes.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[3] & 0xFF) | ((bytes[2] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }

    /**
     * Swaps the four bytes; for example, 0x0101A8C0 becomes 0xC0A80101. A value whose BigInteger
     * encoding is not exactly four bytes, such as 0 or 0x00010203, gives 0.
     */
    public static int reverseByteOrder(int value) {

        long result;

        byte[] bytes = BigInteger.valueOf(value).toByteArray();

        if (bytes.length == 4) {
            byte[] reversed = {bytes[3], bytes[2], bytes[1], bytes[0]};
            result = bytesToInt(reversed);
        } else {
            result = 0;
        }

        return (int) result;

    }

    public String formatIp(long ipAddress) {

        return String.format("%d.%d.%d.%d", (ipAddress >> 24) & 0xff, (ipAddress >> 16) & 0xff, (ipAddress >> 8) & 0xff, ipAddress & 0xff);

    }


    /**
     * Tries reverse DNS first, using getCanonicalHostName when getHostName returns the IP itself
     * or nothing. Failing that, it asks NetBIOS for every name of the address, drops names
     * containing '_', replaces non-ASCII characters with '?', removes duplicates and joins the
     * rest with spaces, in the HashSet's iteration order. It returns an empty string when nothing
     * resolves.
     */
    private String resolveHostName(String ip) {

        try {

            InetAddress addr = InetAddress.getByName(ip);
            String result = addr.getHostName();

            if (result.equals(ip) || (result.length() == 0)) {

                result = addr.getCanonicalHostName();

                if (!result.equals(ip) && (result.length() > 0)) {
                    return result;
                }

            } else {
                return result;
            }

        } catch (Exception ignored) {}

        // fall back to NetBIOS name lookup
        try {

            String result;

            jcifs.netbios.NbtAddress[] nbns = jcifs.netbios.NbtAddress.getAllByAddress(ip);

            ArrayList<String> names = new ArrayList<>();
            result = "";

            for (int i = 0; i < nbns.length; i++) {
                if (!nbns[i].getHostName().contains("_")) {
                    names.add(nbns[i].getHostName().replaceAll("[^\\p{ASCII}]", "?"));
                }
            }

            if (names.size() > 0) {

                Set<String> uniqueNames = new HashSet<>();
                uniqueNames.addAll(names);
                names.clear();
                names.addAll(uniqueNames);

                for (int i = 0; i < names.size(); i++) {
                    if (i > 0) {
                        result += " ";
                    }
                    result += names.get(i);
                }

            }

            if (!result.equals(ip) && (result.length() > 0)) {
                return result;
            }

        } catch (Exception ignored) {}

        return "";

    }

    /**
     * Each task probes prefix.slot with isReachable and a 50 ms timeout, ignoring the result and
     * any error, then raises highestProbedSlot to actualIp under the scanner's lock. prefix is
     * captured when the task is created, because scanSubnets overwrites localNetwork for each
     * subnet.
     */
    private Runnable createPingTask(String prefix, int slot, int actualIp, NetworkScanner scanner) {

        return new Runnable() {

            @Override
            public void run() {

                try {

                    InetAddress host = InetAddress.getByName(prefix + "." + String.valueOf(slot));

                    int timeout = 50;

                    host.isReachable(timeout);

                } catch (Exception ignored) {
                }

                synchronized (scanner) {
                    if (highestProbedSlot < actualIp) {
                        highestProbedSlot = actualIp;
                    }
                }


            }

        };
    }

}
