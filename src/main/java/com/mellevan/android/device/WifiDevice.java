/*
 * Holds one device seen on a wifi network: its MAC, IP offset, title, type, trust and liveness,
 * plus ping and timestamp data. The setters for type, title, trust, MAC, net and alive raise the
 * changed flag only when the new value differs from the stored one. Alive changes also raise
 * aliveChanged, so callers can tell what to save or redraw and then call clearChanged. The IP is
 * kept as an offset that getIpString adds to baseIp.
 */
package com.mellevan.android.device;

public class WifiDevice {
    public long id = 0;
    public int rank = 0;
    public long netId = 0;
    public long vendorId = 0;
    public String title = "";
    public String mac = "";
    public String lan = "";
    public long baseIp = 0;
    public String netname = "";
    public int netnameLastCheck = 0;
    /**
     * Used as an offset, not a full address: filterDevices uses it as a bucket index and
     * getIpString adds baseIp to it.
     */
    public long ip = 0;
    public int type = 2;
    public int trusted = 0;
    public int active = 0;
    public int utimeFirst = 0;
    public int utimeLast = 0;  // unix timestamp seconds
    public boolean pinged = false;
    public float pingLast = -1;
    /**
     * alive is package-private. Assigning it directly from within the package skips the change
     * flags and the utimeLast stamp that setAlive keeps in step.
     */
    boolean alive = false;
    public boolean changed = false;
    public boolean aliveChanged = false;
    private boolean pinned = false;


    public WifiDevice() {
    }

    public WifiDevice(long netId, String mac, long ip) {
        this.netId = netId;
        this.mac = mac;
        this.ip = ip;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean value) {
        this.pinned = value;
    }

    public void clearChanged() {
        changed = false;
        aliveChanged = false;
    }

    /**
     * Any reason string sets changed, but only exactly "alive" also sets aliveChanged. A null
     * argument throws NullPointerException on equals.
     */
    public void markChanged(String what) {
        changed = true;
        if (what.equals("alive")) {
            aliveChanged = true;
        }
    }

    public int getType() {
        return this.type;
    }

    public void setType(int newType) {
        if (this.type != newType) {
            markChanged("settype");
        }
        this.type = newType;
    }


    // ----------------------------------------

    public boolean isAlive() {
        return alive;
    }

    /**
     * Every call with true stamps utimeLast with the current time in whole seconds, even if the
     * device was already alive. A call with false leaves the last-seen time as it was.
     */
    public void setAlive(boolean alive) {
        if (this.alive != alive) {
            markChanged("alive");
        }
        if (alive) {
            this.utimeLast = (int)(System.currentTimeMillis()/1000); // last seen
        }
        this.alive = alive;
    }

    public String getMac() {
        // A null MAC is returned as "", so callers can compare or display it without a null check.
        return this.mac == null ? "" : this.mac;
    }

    // ----------------------------------------

    public long getId() {
        return this.id;
    }

    public void setId(long newId) {
        this.id = newId;
    }

    public void setTitle(String newTitle) {
        // The old title is compared with the new one before assignment, so setting an equal title
        // marks nothing.
        if (!this.title.equals(newTitle)) {
            markChanged("title");
        }
        this.title = newTitle;
    }

    public String getTitle() {
        return this.title == null ? "" : this.title;
    }

    public void setTrusted(int newTrusted) {
        if (this.trusted != newTrusted) {
            markChanged("trusted");
        }
        this.trusted = newTrusted; //int
    }

    public int getTrusted() {
        return this.trusted;
    }

    // ----------------------------------------

    public int getUtimeLast() {
        return this.utimeLast;
    }

    public float getPingLast() {
        return this.pingLast;
    }

    public void setMac(String mac) {
        if (!this.mac.equals(mac)) {
            markChanged("mac");
        }
        this.mac = mac;
    }

    public long getIp() {
        return this.ip; // long
    }

    public void setIp(long newIp) {
        this.ip = newIp;
    }

    public long getNetId() {
        return this.netId;
    }

    public void setNetId(long newNetId) {
        if (this.netId != newNetId) {
            markChanged("net");
        }
        this.netId = newNetId;
    }

    public void setUtimeFirst(int newUtimeFirst) {
        this.utimeFirst = newUtimeFirst;
    }

    public void setUtimeLast(int newUtimeLast) {
        this.utimeLast = newUtimeLast;
    }

    public void setPingLast(float newPingLast) {
        this.pingLast = newPingLast; // last ping
    }


    public void setBaseIp(long newBaseIp) {
        this.baseIp = newBaseIp;
    }

    public String getIpString() {
        return WifiScanner.ipToString(this.baseIp + this.ip);
    }

    public void setLan(String newLan) {
        this.lan = newLan;
    }

    public int getRank() {
        return this.rank;
    }


    /**
     * filterDevices sets rank to the device's index in WifiScanner.devices, so rank links a
     * filtered entry back to that list.
     */
    public void setRank(int newRank) {
        this.rank = newRank;
    }

    public String getNetname() {
        return this.netname;
    }

    public void setNetname(String newNetname) {
        this.netname = newNetname;
    }

    public int getNetnameLastCheck() {
        return this.netnameLastCheck;
    }

    public void setNetnameLastCheck(int newNetnameLastCheck) {
        this.netnameLastCheck = newNetnameLastCheck;
    }


    /**
     * The string leaves out baseIp, lan, rank, netname and pinged.
     */
    @Override
    public String toString() {
        return "WifiDevice{" +
                "id=" + id +
                ", idNet=" + netId +
                ", idVendor=" + vendorId +
                ", title='" + title + '\'' +
                ", mac='" + mac + '\'' +
                ", ip=" + ip +
                ", type=" + type +
                ", trusted=" + trusted +
                ", active=" + active +
                ", utimeFirst=" + utimeFirst +
                ", utimeLast=" + utimeLast +
                ", pingLast=" + pingLast +
                ", alive=" + alive +
                ", changed=" + changed +
                '}';
    }
}
