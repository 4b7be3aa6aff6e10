package com.mellevan.android.device;

/**
 * Details of one wifi entry. Strings start as "" rather than null.
 */
public class WifiNetInfo
{
    // SSID - access point name
    String ssid;
    // MAC address
    String mac;
    // RSSI - signal strength indicator
    int rssi;
    // frequency
    int frequency;
    // link speed
    int linkSpeed;
    // The IP address of the network link
    String ipAddress;
    // The ID of the current network
    int networkId;
    // The BSSID of the access point
    String bssid;

    // Index in the wifi list
    int wifiListIndex = -1;

    String gateway = "";
    String dns = "";
    String netmask = "";
    String myMac = "";

    public WifiNetInfo() {
        ssid = "";
        mac = "";
        rssi = 0;
        frequency = 0;
        linkSpeed = 0;
        ipAddress = "";
        networkId = 0;
        bssid = "";
    }

    /**
     * Clears the link fields and sets the list index back to -1. gateway, dns, netmask and myMac
     * are kept.
     */
    public void reset()
    {
        wifiListIndex = -1;
        ssid = "";
        mac = "";
        rssi = 0;
        frequency = 0;
        linkSpeed = 0;
        ipAddress = "";
        networkId = 0;
        bssid = "";
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    // MAC address, or the BSSID when no MAC address is set
    public String getNetworkKey() {
        String r = bssid;
        // mac must not be null here; the constructor and reset set it to "".
        if (mac.length() != 0) {
            r = mac;
        }
        return r;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setFrequency(int freq) {
        this.frequency = freq;
    }

    public void setMyMac(String myMac) {
        this.myMac = myMac;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public void setLinkSpeed(int linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public String getIp() {
        return ipAddress;
    }

    public void setIpAddress(int ip) {
        this.ipAddress = String.format("%d.%d.%d.%d",
                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    @Override
    public String toString() {
        return "wifiListIndex: " + wifiListIndex + ", SSID: " + ssid + ", MAC: " + mac + ", RSSI: " + rssi + ", FREQ: "
                + frequency + ", linkSpeed: " + linkSpeed + ", ip: " + ipAddress +
                ", networkId: " + networkId + ", bssid: " + bssid;
    }


}
