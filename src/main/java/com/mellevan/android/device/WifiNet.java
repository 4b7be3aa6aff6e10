/*
 * Describes one wifi network: the gateway BSSID and address, this phone's own address and MAC,
 * where the subnet starts and how big it is, the activity state and timestamps, and a list of
 * extra subnet values. update fills every field at once. reset clears the identifying fields so
 * WifiScanner can rebuild the object for a new network. setIp and update both keep lan equal to
 * the first three octets of ip. ipCount is capped at 65536 wherever it is set, which limits
 * getSubnetCount to at most 256.
 */
package com.mellevan.android.device;

import java.util.ArrayList;

public class WifiNet {

    public long id = 0;
    public String title = "";
    public String mac = "";
    public String myMac = "";
    public long ip = 0;
    public long myIp = 0; // host ip in this wifi network
    public float gpsLat = 0; // default GPS coords
    public float gpsLon = 0;
    public long baseIp = 0; // first address of the gateway's subnet
    public long ipCount = 0; // capped at 65536
    public int prefixLength = 0; // network prefix length
    public int state = 0; // 1 when active
    public int utimeFirst = 0;
    public int utimeLast = 0;

    public String lan = "";
    public String ssid = "";
    public int dbVersion = 0;

    /**
     * Holds subnet values as boxed Longs. Within this class, update empties the list, updateSubnet
     * changes it and hasSubnet reads it.
     */
    public ArrayList<Long> subnets = new ArrayList<>();


    /**
     * Overwrites every field from one stored set of values, with ipCount capped at 65536.
     * subnets is replaced by an empty list, so subnets added earlier are dropped.
     */
    public void update(long id, String title, String mac, String myMac, long ip, long myIp, float gpsLat, float gpsLon, int state, int utimeFirst,
                          int utimeLast, String ssid, long baseIp, long ipCount, int prefixLength) {
        this.id = id;
        this.title = title;
        this.mac = mac;         // gateway BSSID
        this.myMac = myMac;
        this.ip = ip;
        this.myIp = myIp;
        this.gpsLat = gpsLat;
        this.gpsLon = gpsLon;
        this.state = state;
        this.utimeFirst = utimeFirst;
        this.utimeLast = utimeLast;
        this.ssid = ssid;
        this.baseIp = baseIp;
        this.ipCount = (ipCount > 65536) ? 65536 : ipCount;
        this.prefixLength = prefixLength;
        this.subnets = new ArrayList<>();
        this.lan = WifiScanner.subnetToString(ip);
    }

    /**
     * remove is given the boxed Long, so it resolves to remove(Object) and drops the first equal
     * value rather than an index. Adding the same value twice keeps two entries, and one removal
     * leaves the other. A null toAdd throws when unboxed.
     */
    public void updateSubnet(Long ip, Boolean toAdd) {
        if (toAdd) {
            subnets.add(ip);
        } else {
            subnets.remove(ip);
        }
    }

    public boolean hasSubnet(long checkIp) {
        boolean hasSubnet = false;
        for (int z = 0; z < subnets.size(); z++) {
            // The Long from the list is unboxed before ==, so values are compared, not object
            // identity.
            if (subnets.get(z) == checkIp) {
                hasSubnet = true;
                break;
            }
        }
        return hasSubnet;
    }


    public long getMyIp() {
        return myIp;
    }

    public void setMyIp(long myIp) {
        this.myIp = myIp;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getSsid() {
        return this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Unlike update, this leaves myMac, subnets and dbVersion untouched.
     */
    public void reset() {
        this.id = 0;
        this.title = "";
        this.mac = "";
        this.ip = 0;
        this.myIp = 0;
        this.gpsLat = 0;
        this.gpsLon = 0;
        this.state = 0;
        this.utimeFirst = 0;
        this.utimeLast = 0;
        this.ssid = "";
        this.baseIp = 0;
        this.ipCount = 0;
        this.prefixLength = 0;
        this.lan = "";
    }

    public boolean isSameMac(String checkMac) {
        // Returns false if either MAC is null; otherwise it is an exact, case-sensitive string
        // match.
        return checkMac != null && this.mac != null && this.mac.equals(checkMac);
    }

    /**
     * Only state 1 counts as active; any other value, including the 0 left by reset, is inactive.
     */
    public boolean isActive() {
        return this.state == 1;
    }

    public long getId() {
        return this.id;
    }

    public String getMac() {
        return this.mac;
    }

    public int getActiveState() {
        return this.state;
    }

    public String getLan() {
        return this.lan;
    }

    public long getIp() {
        return this.ip;
    }


    public void setId(long newId) {
        this.id = newId;
    }

    public void setTitle(String newTitle) {
        this.title = newTitle;
    }

    public void setIp(long newIp) {
        this.ip = newIp;
        this.lan = WifiScanner.subnetToString(newIp);
    }

    public void setUtimeFirst(int newUtimeFirst) {
        this.utimeFirst = newUtimeFirst;
    }

    public void setUtimeLast(int newUtimeLast) {
        this.utimeLast = newUtimeLast;
    }

    public String getMyMac() {
        return myMac;
    }

    public void setMyMac(String myMac) {
        this.myMac = myMac;
    }

    public long getBaseIp() {
        return baseIp;
    }

    public void setBaseIp(long baseIp) {
        this.baseIp = baseIp;
    }


    public int getPrefixLength() {
        return prefixLength;
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    public int getSubnetCount() {
        // Number of 256-address blocks, rounded up: ipCount 254 -> 1, 65536 -> 256, 0 -> 0.
        return (int) Math.ceil(this.ipCount / 256.0F);
    }

    public long getIpCount() {
        return ipCount;
    }

    public void setIpCount(long ipCount) {
        // Uses the same cap as update: 254 stays 254, while 16777214 becomes 65536.
        this.ipCount = (ipCount > 65536) ? 65536 : ipCount;
    }


    public int getDbVersion() {
        return dbVersion;
    }

    public void setDbVersion(int dbVersion) {
        this.dbVersion = dbVersion;
    }

    @Override
    public String toString() {
        // The string leaves out baseIp, ipCount, prefixLength, subnets and dbVersion, and prints
        // state under the label active.
        return "WifiNet{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", mac='" + mac + '\'' +
                ", myMac='" + myMac + '\'' +
                ", ip=" + ip +
                ", myIp=" + myIp +
                ", gpsLat=" + gpsLat +
                ", gpsLon=" + gpsLon +
                ", active=" + state +
                ", utimeFirst=" + utimeFirst +
                ", utimeLast=" + utimeLast +
                ", lan='" + lan + '\'' +
                ", ssid='" + ssid + '\'' +
                '}';
    }
}
