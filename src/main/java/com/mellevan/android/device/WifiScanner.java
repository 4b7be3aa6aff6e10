/*
 * Tracks the wifi network the phone is connected to and the devices known on it. refreshNetwork
 * reads connection and DHCP data from WifiManager and turns the little-endian addresses into
 * big-endian longs. When the BSSID differs from the current net, it rebuilds net and lets
 * WifiDatabase load it. reloadDevices then pulls that network's devices from storage.
 * filterDevices orders the devices into filteredDevices. saveDevice, setTrusted and setType take
 * positions in devices, which is what each filtered device's rank holds. The static helpers
 * convert between dotted strings, longs and byte orders.
 */
package com.mellevan.android.device;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class WifiScanner {

    final String tag = "moje";
    Context context;

    boolean ready = false;
    String lanPrefix = "";
    public WifiNet net;
    /**
     * reloadDevices replaces this list rather than refilling it, so references taken before a
     * reload still point at the old list.
     */
    public ArrayList<WifiDevice> devices = new ArrayList<>();
    /**
     * This is the shared result of filterDevices: each call clears and refills this same list, so
     * a caller holding the returned reference sees it change.
     */
    public ArrayList<WifiDevice> filteredDevices = new ArrayList<>();
    /**
     * filterDevices reuses this for two purposes: one list per IP offset when ordering by IP, and
     * four state groups otherwise.
     */
    public ArrayList<ArrayList<Integer>> ipBuckets = new ArrayList<>();
    public ArrayList<ArrayList<Integer>> buckets = new ArrayList<>();
    public WifiDatabase storage;

    public String label = "";
    /**
     * The gateway address as dotted text, set whenever refreshNetwork detects a new BSSID.
     */
    public String ipText = "";

    DhcpInfo dhcpInfo;

    private boolean fakeMacs = false;  // Replaces host MAC addresses with fake ones
    private boolean paused = false;

    String myMac = "";


    // ------------------------------------------------------------------------------------------

    public WifiScanner(Context context) {

        this.context = context;

        this.storage = new WifiDatabase(this.context);

        // net starts as a blank WifiNet, so the first BSSID that refreshNetwork sees is compared
        // against that blank mac.
        resetNet();
    }


    public void resetNet() {
        net = new WifiNet();
    }


    public void saveSubnets() {
        Log.d("mojex", "wifiNet.subnets " + net.subnets.size());
        storage.replaceSubnets(net.getId(), net.subnets);
    }


    /**
     * i is an index into devices, the same value a filtered device carries in its rank.
     */
    public void saveDevice(int i) {
        storage.updateDevice(i, devices.get(i));
    }

    public void setTrusted(int i, int newTrusted) {
        devices.get(i).setTrusted(newTrusted);
    }

    public void setType(int i, int newType) {
        devices.get(i).setType(newType);
    }


    public static String ipToString(long ip) {
        return ((ip >> 24) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + (ip & 0xFF);
    }

    public static String ipToStringLe(long ip) {
        return (ip & 0xFF) + "."
                + ((ip >> 8) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 24) & 0xFF);
    }

    public static long ipToLong(String ip) {
        long total = 0;
        String[] octets = ip.split("\\.");

        if (octets.length == 4) {
            total += Long.parseLong(octets[3]);
            total += Long.parseLong(octets[2]) * 256;
            total += Long.parseLong(octets[1]) * 65536;
            total += Long.parseLong(octets[0]) * 16777216;
        }

        return total;
    }

    /**
     * Drops the last octet: 3232235786 gives "192.168.1".
     */
    public static String subnetToString(long ip) {
        return ((ip >> 24) & 0xFF) + "."
                + ((ip >> 16) & 0xFF) + "."
                + ((ip >> 8) & 0xFF);
    }


    // Debugging function
    public void fillTestDevices() {
        // Getting ip registers from DhcpInfo struct
        refreshNetwork();

        devices.clear();
        // Creates 250 devices with IP offsets 0 to 249 and MACs ending in the decimal index.
        // filterDevices skips the offset-0 device because it only keeps offsets above 0.
        for (int i = 0; i < 250; i++) {
            WifiDevice wifiDevice = new WifiDevice();
            wifiDevice.setId(i);
            wifiDevice.setNetId(net.getId());
            wifiDevice.setType(1);
            wifiDevice.setTitle("");
            wifiDevice.setMac("10:bf:48:e6:a7:" + i);
            wifiDevice.setIp(i);
            wifiDevice.setLan("192.168.1");
            wifiDevice.setTrusted(1); // device is trusted
            wifiDevice.setAlive(true);
            wifiDevice.setUtimeFirst(0);
            wifiDevice.setUtimeLast(0);
            wifiDevice.setPingLast(0);

            devices.add(wifiDevice);
        }
    }


    public void useFakeMacs() {
        this.fakeMacs = true;
    }

    // Reloads devices of the current network from storage
    public void reloadDevices() {
        refreshNetwork();
        devices.clear();
        // devices is swapped for the list storage returns for the refreshed net, which is why
        // refreshNetwork runs first.
        devices = storage.getDevicesForNet(net);

        Log.d("mojey", "retrieveData()");
        // With fake MACs on, each device gets a MAC ending in its list index and a blank title.
        // Those setters raise changed wherever the stored value differs.
        if (this.fakeMacs && devices.size() > 0) {
            for (int i = 0; i < this.devices.size(); i++) {
                String mac = "10:bf:48:e6:a7:" + i;
                this.devices.get(i).setMac(mac);
                this.devices.get(i).setTitle("");
            }
        }

    }

    public void closeStorage() {
        storage.resetTables();
    }


    public void updateNetStatus(String mac, int netStatus) {
        net.setState(netStatus);
        storage.setNetworkActive(mac, netStatus);
    }


    /**
     * Reads four bytes big-endian: {0xC0, 0xA8, 0x01, 0x01} gives 0xC0A80101.
     */
    public static int bytesToInt(byte[] bytes) {
        return (bytes[3] & 0xFF) | ((bytes[2] & 0xFF) << 8) |
                ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }


    public static int byteSwapInt(int num) {
        // toByteArray gives the shortest two's-complement form, so only values that need exactly
        // four bytes are swapped. For example, 0x0101A8C0 becomes 0xC0A80101, but 0x00123456 is
        // three bytes long and yields 0.
        byte[] numbers = BigInteger.valueOf(num).toByteArray();

        if (numbers.length == 4) {
            byte[] reversed = new byte[]{numbers[3], numbers[2], numbers[1], numbers[0]};
            return bytesToInt(reversed);
        }

        return 0;
    }


    public static String getWlan0Mac() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    // Each byte becomes two uppercase hex digits followed by a colon; the trailing
                    // colon is removed below. The method returns "" if there is no wlan0, no
                    // hardware address, or any exception.
                    res1.append(String.format("%02X:", b));
                }

                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }


    // Prefix length of the first interface address that has a broadcast address
    public int getPrefixLength() {
        try {
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface networkInterface = (NetworkInterface) en.nextElement();
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress ia : interfaceAddresses) {
                    // IPv6 addresses have no broadcast address, so this returns the prefix of the
                    // first entry that has one, on whichever interface comes first. It returns 0
                    // if none is found.
                    if (ia.getBroadcast() == null) {
                        continue;
                    }
                    return ia.getNetworkPrefixLength();
                }
            }
        } catch (SocketException ex) {
            System.out.println(ex.toString());
        }
        return 0;
    }


    public String intToIp(int i) {
        byte[] bytes = BigInteger.valueOf(i).toByteArray();
        String ipfull = "";

        try {
            ipfull = InetAddress.getByAddress(bytes).getHostAddress();

        } catch (UnknownHostException e) {
        }

        return ipfull;
    }

    // ------------------------------------------------------------------------------
    // Reads the currently connected wifi network and its gateway
    public void refreshNetwork() {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        long ip = 0, gw = 0;
        int prefix = 0;

        // my localhost ip as long
        try {
            // getIpAddress is little-endian, so it is swapped, formatted and parsed into a
            // big-endian long. Any failure leaves ip at 0, which skips the update below.
            ip = ipToLong(intToIp(byteSwapInt(info.getIpAddress())));
        } catch (Exception ex) {
        }

        // DHCP from default gateway
        try {
            dhcpInfo = wifiManager.getDhcpInfo();
            // The gateway is read low byte first by ipToStringLe instead of being swapped.
            gw = ipToLong(ipToStringLe(dhcpInfo.gateway));
            String prefixBinary = Integer.toBinaryString(byteSwapInt(dhcpInfo.netmask));
            prefix = prefixBinary.indexOf("0");
        } catch (Exception ex) {
            prefix = 0;
        }

        if (prefix <= 0 || prefix > 32) {
            prefix = getPrefixLength(); // fallback function
        }

        // Nothing is updated unless both the phone's own address and the gateway were read.
        if (ip > 0 && gw > 0) {
            org.apache.commons.net.util.SubnetUtils calc = new org.apache.commons.net.util.SubnetUtils(ipToString(gw) + "/" + prefix);

            // Wifi network changed?
            if (!net.isSameMac(info.getBSSID())) {

                long gwSubnet = (long) (Math.floor(ipToLong(calc.getInfo().getNetworkAddress()) / 256.0) * 256.0); // first ip offset in subnet
                net.reset();
                net.mac = info.getBSSID();
                net.setIp(gw); // long
                net.setPrefixLength(prefix); // int 0-32
                net.setBaseIp(gwSubnet); // first subnet
                // getAddressCount gives the usable host count, which is 254 for a /24; setIpCount
                // caps it at 65536.
                net.setIpCount(calc.getInfo().getAddressCount());
                net.setMyIp(ip);
                net.setSsid(info.getSSID().replace("\"", "")); // "Android AP" -> Android AP
                // The filled-in net is handed to storage, and net becomes whatever loadNetwork
                // returns; myMac is set on that returned object afterwards.
                net = storage.loadNetwork(net);
                this.myMac = "-";
                try {
                    // Falls back to the wlan0 interface MAC when the reported MAC is empty or the
                    // fixed 02:00:00:00:00:00 value. "-" means no MAC could be read.
                    if (info.getMacAddress().length() != 0 && !info.getMacAddress().equals("02:00:00:00:00:00")) {
                        this.myMac = info.getMacAddress();
                    } else {
                        this.myMac =  getWlan0Mac();
                    }
                } catch (Exception ex) {
                    this.myMac = "-";
                }
                net.setMyMac(this.myMac);
                this.ipText = ipToString(net.ip);
                this.lanPrefix = subnetToString(net.ip);

            } else {
                // On the same BSSID, only the stored active state is reread; addresses, prefix and
                // ssid are not refreshed.
                net.state = storage.getNetworkActive(net.id);
            }
        }
    }


    // Reloads the current network from storage
    public void reloadNet() {
        net = storage.loadNetwork(net);
    }


    /**
     * Returns the shared filteredDevices list. Order 1 sorts by IP offset. Any other value groups
     * devices as alive untrusted, alive trusted, not alive untrusted, then not alive trusted, each
     * group in offset order. Only offsets above 0 and below getSubnetCount()*256 appear: with one
     * subnet, offsets 0 and 300 are both left out.
     */
    public ArrayList<WifiDevice> filterDevices(int order) {
        ipBuckets.clear();
        buckets.clear();
        filteredDevices.clear();

        // With ipCount 0, as after reset or before any refresh, the emptied list is returned.
        if (net.getSubnetCount() == 0) {
            return filteredDevices;
        }

        // Organize items based on devices order
        switch (order) {
            case 1: // By IP

                for (int z = 0; z <= net.getSubnetCount() * 256; z++) {
                    ipBuckets.add(z, new ArrayList<Integer>());
                }
                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        // The offset is used directly as the bucket index, so devices sharing an
                        // offset keep their order from devices.
                        int bucket = (int) devices.get(i).getIp();
                        if (bucket > 0 && bucket < net.getSubnetCount() * 256) {
                            ipBuckets.get(bucket).add(i);
                        }
                    }
                }

                if (ipBuckets.size() > 0) {
                    for (int i = 0; i < ipBuckets.size(); i++) {
                        if (ipBuckets.size() > 0) {
                            for (int j = 0; j < ipBuckets.get(i).size(); j++) {
                                filteredDevices.add(devices.get(ipBuckets.get(i).get(j)));
                                // rank records the device's index in devices.
                                filteredDevices.get(filteredDevices.size() - 1).setRank(ipBuckets.get(i).get(j)); // index back into devices
                            }
                        }
                    }
                }
                break;

            default: // By alive / trusted

                for (int z = 0; z <= net.getSubnetCount() * 256; z++) {
                    buckets.add(z, new ArrayList<Integer>());
                }

                if (devices.size() > 0) {
                    for (int i = 0; i < devices.size(); i++) {
                        int bucket = (int) devices.get(i).getIp();
                        if (bucket > 0 && bucket < net.getSubnetCount() * 256) {
                            buckets.get(bucket).add(i);
                        }
                    }
                }

                // The four groups are 0 alive untrusted, 1 alive trusted, 2 not alive untrusted
                // and 3 not alive trusted; trusted means a value of exactly 1.
                for (int z=0; z<4; z++) {
                    ipBuckets.add(z, new ArrayList<Integer>());
                }

                if (buckets.size() > 0) {
                    int device_i, order_i;
                    // Walking the buckets in offset order keeps each group sorted by IP.
                    for (int i = 0; i < buckets.size(); i++) {
                        if (buckets.size() > 0) {
                            for (int j = 0; j < buckets.get(i).size(); j++) {
                                device_i = buckets.get(i).get(j);
                                // Select where to place IP and MAC
                                if (devices.get(device_i).isAlive()) {
                                    order_i = devices.get(device_i).getTrusted() == 1 ? 1 : 0;
                                } else {
                                    order_i = devices.get(device_i).getTrusted() == 1 ? 3 : 2;
                                }
                                ipBuckets.get(order_i).add(device_i);
                            }
                        }
                    }
                }

                if (ipBuckets.size() > 0) {
                    for (int i = 0; i < ipBuckets.size(); i++) {
                        if (ipBuckets.size() > 0) {
                            for (int j = 0; j < ipBuckets.get(i).size(); j++) {
                                filteredDevices.add(devices.get(ipBuckets.get(i).get(j)));
                                filteredDevices.get(filteredDevices.size() - 1).setRank(ipBuckets.get(i).get(j));
                            }
                        }
                    }
                }
        }

        return filteredDevices;
    }


}
