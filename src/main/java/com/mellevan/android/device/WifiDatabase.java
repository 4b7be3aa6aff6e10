/*
 * Stores Wi-Fi networks, their subnets and the devices seen on them in a local SQLite database
 * with three tables: net, net_subnet and device. WifiDatabase builds the schema on first open and
 * upgrades older files step by step. Its methods turn rows into WifiNet and WifiDevice objects and
 * write scan results back. Networks are matched by mac, and subnets and devices point to their
 * network through the idnet column. Every method first sets the shared db field from
 * getWritableDatabase(), so callers need no open call.
 */
package com.mellevan.android.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;

/**
 * SQLiteOpenHelper runs onCreate when the database file does not exist yet, and onUpgrade when the
 * stored version is lower than CURRENT_DATABASE_VERSION.
 */
public class WifiDatabase extends SQLiteOpenHelper {

    /**
     * Name of the database file that is handed to the helper constructor.
     */
    private static final String DATABASE_NAME = "mellevan";
    /**
     * Raising this value makes onUpgrade run on existing installs. New net rows also store it in
     * db_version, so it must move together with a matching step in onUpgrade.
     */
    public static final int CURRENT_DATABASE_VERSION = 10;

    // Database table net
    public static final String TABLE_NET = "net";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_MAC = "mac";
    public static final String COLUMN_MY_MAC = "my_mac";
    public static final String COLUMN_IP = "ip";
    public static final String COLUMN_MY_IP = "my_ip";
    public static final String COLUMN_GPS_LAT = "gps_lat";
    public static final String COLUMN_GPS_LON = "gps_lon";
    public static final String COLUMN_ACTIVE = "active";
    public static final String COLUMN_UTIME_FIRST = "utime_first";
    public static final String COLUMN_UTIME_LAST = "utime_last";
    public static final String COLUMN_NOW_USED = "now_used";
    public static final String COLUMN_SSID = "ssid";
    public static final String COLUMN_NET_BASEIP = "net_baseip";
    public static final String COLUMN_NET_IPCOUNT = "net_ipcount";
    public static final String COLUMN_NET_BITMASK = "net_bitmask";
    /**
     * DATABASE_CREATE lists every net column, so a column added here also needs an ALTER step in
     * onUpgrade, or upgraded databases will lack it.
     */
    public static final String COLUMN_DB_VERSION = "db_version";

    // net database sql query
    private static final String DATABASE_CREATE = "create table " + TABLE_NET
            + "(" + COLUMN_ID + " integer primary key," + COLUMN_TITLE
            + " text," + COLUMN_SSID + " text," + COLUMN_MAC + " text,"
            + COLUMN_MY_MAC + " text," + COLUMN_IP + " integer," + COLUMN_MY_IP
            + " integer," + COLUMN_GPS_LAT + " real," + COLUMN_GPS_LON
            + " real," + COLUMN_ACTIVE + " int," + COLUMN_UTIME_FIRST
            + " integer," + COLUMN_UTIME_LAST + " integer," + COLUMN_NOW_USED
            + " int," + COLUMN_NET_BASEIP + " integer," + COLUMN_NET_IPCOUNT + " integer," + COLUMN_NET_BITMASK + " integer,"
            + COLUMN_DB_VERSION + " integer DEFAULT 0);";

    // Database table net_subnet
    public static final String TABLE_SUBNET = "net_subnet";
    /**
     * Shared by net_subnet and device: in both tables it holds the _id of the owning net row.
     */
    public static final String COLUMN_IDNET = "idnet";
    public static final String COLUMN_SUBNET = "subnet";

    // subnet database sql query
    private static final String DATABASE_SUBNET_CREATE =
            "create table " + TABLE_SUBNET
                    + "(" + COLUMN_ID + " integer primary key,"
                    + COLUMN_IDNET + " integer,"
                    + COLUMN_SUBNET + " integer);";

    // Database table device
    public static final String TABLE_DEVICE = "device";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_TRUSTED = "trusted";
    public static final String COLUMN_NETNAME = "netname";
    public static final String COLUMN_NETNAME_LAST_CHECK = "netname_last_check";
    public static final String COLUMN_ALIVE = "alive";
    public static final String COLUMN_PING_LAST = "ping_last";

    // Database creation sql statement
    private static final String TABLE_DEV_CREATE = "create table "
            + TABLE_DEVICE + "(" + COLUMN_ID
                + " integer primary key," + COLUMN_IDNET
                + " integer," + COLUMN_TYPE +
                    " integer," + COLUMN_TITLE
                + " text," + COLUMN_NETNAME
                + " text," + COLUMN_NETNAME_LAST_CHECK
                + " integer," + COLUMN_MAC
                + " text," + COLUMN_IP
                + " integer," + COLUMN_TRUSTED
                + " int," + COLUMN_ALIVE
                + " int," + COLUMN_UTIME_FIRST
                + " integer," + COLUMN_UTIME_LAST
                + " integer,"
                + COLUMN_PING_LAST
                + " real);";

    /**
     * The index is named idnet and covers the per-network lookups on device in findDeviceId,
     * countAliveUntrusted and getDevicesForNet.
     */
    private static final String TABLE_DEV_INDEX = "CREATE INDEX idnet ON "
            + TABLE_DEVICE + " (" + COLUMN_IDNET + ");";

    /**
     * Each method overwrites this field with getWritableDatabase() before using it, so no method
     * relies on a value set by an earlier call.
     */
    private SQLiteDatabase db;

    /**
     * The constructor does not open the file. Opening happens on the first getWritableDatabase()
     * call, which is also when onCreate or onUpgrade runs.
     */
    public WifiDatabase(Context context) {
        super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
    }

    /**
     * Fresh installs get the full current schema here and never pass through onUpgrade.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        createTables(database);
    }


    /**
     * The steps are cumulative and run in ascending order. A database at version 2 runs every
     * block, while one at version 8 runs only the version 9 and 10 steps. Versions 6 and 8 have no
     * step.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 3 adds the base IP and bitmask of each net entry
        if (oldVersion < 3) {
            String q;
            // The version 3 step adds two columns, and each needs its own ALTER TABLE statement.
            q = "ALTER TABLE " + TABLE_NET + " ADD COLUMN " + COLUMN_NET_BASEIP + " integer";
            db.execSQL(q);
            q = "ALTER TABLE " + TABLE_NET + " ADD COLUMN " + COLUMN_NET_BITMASK + " integer";
            db.execSQL(q);
        }
        // Version 4 will add the network size information (how many IP can be in this net)
        if (oldVersion < 4) {
            String q;
            q = "ALTER TABLE " + TABLE_NET + " ADD COLUMN " + COLUMN_NET_IPCOUNT + " integer";
            db.execSQL(q);
        }
        // Version 5 for the many-to-one subnet to net mapping
        if (oldVersion < 5) {
            String q;
            // Before version 5 the net_subnet table did not exist, so it is created whole here
            // rather than altered.
            q = DATABASE_SUBNET_CREATE;
            db.execSQL(q);
        }
        // Version 7 adds the device netname
        if (oldVersion < 7) {
            String q;
            // This ALTER targets the device table, which every version that reaches this step
            // already has.
            q = "ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + COLUMN_NETNAME + " text";
            db.execSQL(q);
        }
        // Version 9 adds the time of the last netname check
        if (oldVersion < 9) {
            String q;
            q = "ALTER TABLE " + TABLE_DEVICE + " ADD COLUMN " + COLUMN_NETNAME_LAST_CHECK + " integer";
            db.execSQL(q);
        }
        // Version 10 adds the db_version column to the net table
        if (oldVersion < 10) {
            String q;
            // Net rows that already exist get 0 from the DEFAULT, while rows inserted later store
            // CURRENT_DATABASE_VERSION. The value therefore separates old rows from new ones.
            q = "ALTER TABLE " + TABLE_NET + " ADD COLUMN " + COLUMN_DB_VERSION + " integer DEFAULT 0";
            db.execSQL(q);
        }
    }

//    ---------------------- TABLES ----------------------------------

    public void createTables(SQLiteDatabase db) {
        // Create "network" table
        String q = DATABASE_CREATE;
        // The net table is created first, although no foreign key enforces any order between the
        // tables.
        db.execSQL(q);

        // Create "net_subnet" table
        q = DATABASE_SUBNET_CREATE;
        db.execSQL(q);

        // Create "devices" table
        q = TABLE_DEV_CREATE;
        db.execSQL(q);

        // create index
        q = TABLE_DEV_INDEX;
        // The index must come after the device table, because CREATE INDEX fails on a table that
        // does not exist yet.
        db.execSQL(q);
    }

    /**
     * Drops the tables and rebuilds them, which erases every stored network, subnet and device.
     */
    public void resetTables() {
        db = getWritableDatabase();

        // just drop all tables in case of database is broken
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NET);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SUBNET);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICE);
        // The vendor tables are dropped but not recreated by createTables. IF EXISTS keeps these
        // drops from failing when the tables are absent.
        db.execSQL("DROP TABLE IF EXISTS " + "vendor");
        db.execSQL("DROP TABLE IF EXISTS " + "vendor_mac");
        // create them again
        createTables(db);
    }

//    --------------------- NETWORK ----------------------------------

    public void setNetworkActive(String mac , int state)
    {
        // Sets the active flag of every net row with this mac, or inserts one new row when none
        // exists.
        db = getWritableDatabase();
        WifiNet wifiNetIn = new WifiNet();

        // check if we can find this network
        String mQuery = "select _id from net where mac=?";
        // The bound parameter is String.valueOf(mac), so a null mac is matched as the text "null".
        Cursor c = db.rawQuery(mQuery, new String[]{ String.valueOf(mac) });
        if (c.getCount() > 0) {
            ContentValues nv = new ContentValues();
            nv.put(COLUMN_ACTIVE, state);
            String strFilter = "mac=?";
            String[] aMyParam = { mac };
            db.update(TABLE_NET, nv, strFilter, aMyParam);
        } else {
            // we have not found network, add it to database
            wifiNetIn.title = "unknown network";
            ContentValues values = new ContentValues();
            // Timestamps are Unix seconds narrowed to int, and the first-seen and last-seen times
            // start out equal.
            wifiNetIn.utimeFirst = wifiNetIn.utimeLast = (int)(System.currentTimeMillis() / 1000);
            values.put(COLUMN_TITLE, wifiNetIn.title);
            values.put(COLUMN_MAC, mac);
            values.put(COLUMN_SSID, wifiNetIn.getSsid());
            values.put(COLUMN_IP, wifiNetIn.ip);
            values.put(COLUMN_GPS_LAT, wifiNetIn.gpsLat);
            values.put(COLUMN_GPS_LON, wifiNetIn.gpsLon);
            values.put(COLUMN_NET_BASEIP, wifiNetIn.baseIp);
            values.put(COLUMN_NET_IPCOUNT, wifiNetIn.ipCount);
            values.put(COLUMN_NET_BITMASK, wifiNetIn.prefixLength);
            values.put(COLUMN_ACTIVE, state);
            values.put(COLUMN_UTIME_FIRST, wifiNetIn.utimeFirst);
            values.put(COLUMN_UTIME_LAST, wifiNetIn.utimeLast);
            // The net row is marked with the current schema version, unlike rows that the version
            // 10 upgrade defaulted to 0.
            values.put(COLUMN_DB_VERSION, CURRENT_DATABASE_VERSION);
            wifiNetIn.id = db.insert(TABLE_NET, null, values);
        }
        c.close();
    }

    /**
     * Finds the network by wifiNetIn.mac and returns a filled WifiNet together with its subnet
     * list. An unknown network with a non-empty mac is inserted first, and that path returns
     * wifiNetIn itself after changing its title and timestamps.
     */
    public WifiNet loadNetwork(final WifiNet wifiNetIn)
    {
        db = getWritableDatabase();
        WifiNet wifiNetOut = new WifiNet();
        // check if we can find this network
        String mQuery = "select _id, title, mac, my_mac, ip, my_ip, gps_lat, gps_lon, " +
                "active, utime_first, utime_last, ssid, net_baseip, net_ipcount, net_bitmask, db_version " +
                "from net where mac=?";
        Cursor c = db.rawQuery(mQuery, new String[]{ String.valueOf(wifiNetIn.mac) });

        if (c.getCount() > 0) {
            c.moveToFirst();
            // The network id is kept so it can look up the subnet rows that belong to this
            // network.
            int network_id = c.getInt(0);
            // The getter positions follow the select list, so reorder both together. Position 15
            // is db_version and is passed to setDbVersion.
            wifiNetOut.update( c.getInt(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getLong(4), c.getLong(5), c.getFloat(6),
                    c.getFloat(7), c.getInt(8), c.getInt(9), c.getInt(10),
                    c.getString(11), c.getLong(12), c.getInt(13), c.getInt(14) );
            // db_version is not an argument of update, so it is set in a separate call.
            wifiNetOut.setDbVersion(c.getInt(15));

            // Any exception while reading subnets is swallowed. The network is still returned,
            // with whatever subnets were added before the failure.
            try {
                String subnetQuery = "select subnet from net_subnet where idnet='" + network_id + "'";
                Cursor subnetCursor = db.rawQuery(subnetQuery, null);
                if (subnetCursor.getCount() > 0) {
                    subnetCursor.moveToFirst();
                    while (!subnetCursor.isAfterLast()) {
                        wifiNetOut.subnets.add(subnetCursor.getLong(0));
                        subnetCursor.moveToNext();
                    }
                }
                subnetCursor.close();
            } catch (Exception ignored) {}

        } else {
            // we have not found network, try to add it to database
            if (String.valueOf(wifiNetIn.mac).length() > 0) {
                Log.d("mojerr","2 wifiNetIn.getSsid(): " + wifiNetIn.getSsid());
                // Aliases the caller's object, so the caller sees the new title, timestamps and
                // id.
                wifiNetOut = wifiNetIn;
                wifiNetOut.title = "";
                ContentValues values = new ContentValues();
                wifiNetOut.utimeFirst = wifiNetOut.utimeLast = (int)(System.currentTimeMillis() / 1000);
                values.put(COLUMN_TITLE, wifiNetOut.title);
                values.put(COLUMN_MAC, wifiNetOut.mac);
                values.put(COLUMN_MY_MAC, wifiNetOut.myMac);
                values.put(COLUMN_SSID, wifiNetOut.getSsid());
                values.put(COLUMN_IP, wifiNetOut.ip);
                values.put(COLUMN_MY_IP, wifiNetOut.getMyIp());
                values.put(COLUMN_GPS_LAT, wifiNetOut.gpsLat);
                values.put(COLUMN_GPS_LON, wifiNetOut.gpsLon);
                values.put(COLUMN_ACTIVE, wifiNetOut.state);
                values.put(COLUMN_UTIME_FIRST, wifiNetOut.utimeFirst);
                values.put(COLUMN_UTIME_LAST, wifiNetOut.utimeLast);
                values.put(COLUMN_NET_BASEIP, wifiNetOut.getBaseIp());
                values.put(COLUMN_NET_IPCOUNT, wifiNetOut.getIpCount());
                values.put(COLUMN_NET_BITMASK, wifiNetOut.getPrefixLength());
                values.put(COLUMN_DB_VERSION, CURRENT_DATABASE_VERSION);

                wifiNetOut.id = db.insert(TABLE_NET, null, values);
                // Rounds the address down to a multiple of 256, for example ip 1000 gives
                // floor(3.906) * 256 = 768. This value becomes the first subnet of the new
                // network.
                Long subnet = (long)(Math.floor(wifiNetOut.ip / 256.0) * 256.0);

                values.clear();
                // The new row links to the id that was just returned by the net insert.
                values.put(COLUMN_IDNET, wifiNetOut.id);
                values.put(COLUMN_SUBNET, subnet);
                db.insert(TABLE_SUBNET, null, values);

                wifiNetOut.subnets.add(subnet);
            }
        }
        c.close();
        return wifiNetOut;
    }

    /**
     * Returns 0 when no row has this id, or when any exception occurs.
     */
    public int getNetworkActive(long netId)
    {
        int netActive = 0;
        try {
            db = getWritableDatabase();
            // netId is a long concatenated into the SQL, so only digits and a sign can appear in
            // the quoted value.
            String mQuery = "select active from net where _id='"+netId+"'";
            Cursor c = db.rawQuery(mQuery, null);
            if (c.getCount() > 0) {
                c.moveToFirst();
                netActive = c.getInt(0);
            }
            c.close();
        } catch (Exception ignored) {}
        return netActive;
    }

//    --------------------- DEVICES ----------------------------------

    public long findDeviceId(WifiDevice wifiDeviceIn)
    {
        // Returns the _id of the first device that matches both this network and this mac, or 0
        // when there is none.
        db = getWritableDatabase();
        long deviceId = 0;

        // The network id is written into the SQL text, while the mac is bound as a parameter.
        String mQuery = "select _id from device where idnet='"+wifiDeviceIn.getNetId()+"' and " +
                "mac=?";
        Cursor c = db.rawQuery(mQuery, new String[]{ String.valueOf(wifiDeviceIn.getMac()) });
        if (c.getCount() > 0) {
            c.moveToFirst();
            deviceId = c.getInt(0);
        }
        c.close();
        return deviceId;
    }

    /**
     * The type stored for the same mac in the newest row, which may be on another network;
     * without such a row the device keeps its own type.
     */
    public int lookupType(WifiDevice wifiDeviceIn)
    {
        db = getWritableDatabase();
        int type = wifiDeviceIn.getType();

        // The highest _id counts as the newest row, and limit 1 keeps only that row.
        Cursor c = db.rawQuery("select type from device where mac=? order by _id desc limit 1",
                new String[]{ wifiDeviceIn.getMac() });
        if (c.getCount() > 0) {
            c.moveToFirst();
            type = c.getInt(0);
        }
        c.close();
        return type;
    }

    /**
     * Returns the row id given by SQLiteDatabase.insert, which is -1 when the insert fails.
     * netname and netname_last_check are not written, so they stay null until updateDeviceNetname
     * runs.
     */
    public long insertDevice(WifiDevice wifiDeviceIn) {
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_IDNET, wifiDeviceIn.getNetId());
        values.put(COLUMN_TITLE, wifiDeviceIn.getTitle());
        values.put(COLUMN_MAC, wifiDeviceIn.mac);
        values.put(COLUMN_IP, wifiDeviceIn.ip);
        values.put(COLUMN_TYPE, wifiDeviceIn.getType());
        values.put(COLUMN_TRUSTED, wifiDeviceIn.getTrusted());
        // The boolean is stored as 1 or 0, and cursorToDevice treats only 1 as alive.
        values.put(COLUMN_ALIVE, wifiDeviceIn.isAlive() ? 1 : 0);
        values.put(COLUMN_UTIME_FIRST, wifiDeviceIn.utimeFirst);
        values.put(COLUMN_UTIME_LAST, wifiDeviceIn.utimeLast);
        values.put(COLUMN_PING_LAST, wifiDeviceIn.getPingLast());
        return db.insert(TABLE_DEVICE, null, values);
    }


    /**
     * The netname goes into the netname column and checkTime into netname_last_check.
     */
    public void updateDeviceNetname(long dvid, String netname, int checkTime) {
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_NETNAME, netname);
        values.put(COLUMN_NETNAME_LAST_CHECK, checkTime);
        // Updates only the row whose _id equals dvid. Other devices with the same mac keep their
        // netname.
        db.update(TABLE_DEVICE, values, COLUMN_ID + "=" + dvid, null);
    }

    /**
     * baseip is stored rounded down to a multiple of 256, for example 1234 becomes 1024.0.
     * dbVersion goes into db_version. Every call appends one more net_subnet row for ip;
     * replaceSubnets rewrites the whole list.
     */
    public void updateNetworkAddress(long networkId, long ip, long baseip, int mask,
                                     long ipCount, long myIp, int dbVersion)
    {
        db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_IP, ip);
        // The rounded double goes into an integer column, for example baseip 1234 becomes 1024.0,
        // which SQLite stores as 1024.
        values.put(COLUMN_NET_BASEIP, Math.floor(baseip / 256.0) * 256.0);
        values.put(COLUMN_NET_BITMASK, mask);
        values.put(COLUMN_NET_IPCOUNT, ipCount);
        values.put(COLUMN_MY_IP, myIp);
        values.put(COLUMN_DB_VERSION, dbVersion);
        db.update(TABLE_NET, values, "_id="+networkId, null);

        values.clear();
        values.put(COLUMN_IDNET, networkId);
        // ip is rounded down the same way before it is appended as a subnet row, for example 1000
        // gives 768.
        values.put(COLUMN_SUBNET, (long)(Math.floor(ip / 256.0) * 256.0));
        db.insert(TABLE_SUBNET, null, values);
    }

    /**
     * The delete runs first, so afterwards the table holds exactly the given values for netId. An
     * empty list leaves the network with no subnets, and duplicates in the list become duplicate
     * rows.
     */
    public void replaceSubnets(long netId, ArrayList<Long> subnets) {
        db = getWritableDatabase();
        db.delete(TABLE_SUBNET, COLUMN_IDNET + "=" + netId, null);

        ContentValues values = new ContentValues();
        for (int i = 0; i < subnets.size(); i++) {
            values.clear();
            values.put(COLUMN_IDNET, netId);
            values.put(COLUMN_SUBNET, subnets.get(i));
            db.insert(TABLE_SUBNET, null, values);
        }
    }

    /**
     * An id of 0 means the device has no row, as findDeviceId reports. Such a device is skipped
     * without any write. Only title, trusted and type are saved.
     */
    public void updateDevice(int position, WifiDevice wifiDeviceIn) {
        if (wifiDeviceIn.getId() != 0) {
            db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_TITLE, wifiDeviceIn.title);
            values.put(COLUMN_TRUSTED, wifiDeviceIn.trusted);
            values.put(COLUMN_TYPE, wifiDeviceIn.getType());
            db.update(TABLE_DEVICE, values, COLUMN_ID + "=" + wifiDeviceIn.getId(), null);
        }
    }

    /**
     * Only the ip column of the row with _id dvid changes.
     */
    public void updateDeviceIp(long dvid, long ip) {
        db = getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(COLUMN_IP, ip);
        db.update(TABLE_DEVICE, values, COLUMN_ID + "=" + dvid, null);
    }

    // Mark the devices of the first id list as alive and those of the second as not alive
    public void updateDeviceAlive(int utime, String listAlive, String listOffline)
    {
        // Each list is a comma-separated id string placed inside IN (...). For example utime 500
        // and "3,7" give UPDATE device SET alive=1, utime_last=500 WHERE _id IN (3,7).
        db = getWritableDatabase();
        // is list not empty?
        if (listAlive.length() > 0) {
            String f = "UPDATE "+TABLE_DEVICE+" SET "+
                    COLUMN_ALIVE+"=1, "+COLUMN_UTIME_LAST+"=%d WHERE "+COLUMN_ID+" IN (%s)";
            // Locale.US keeps %d in ASCII digits, which the SQL needs.
            String z = String.format(Locale.US, f, utime, listAlive);
            db.execSQL(z);
        }
        // An empty string skips its statement, because IN () would not be valid. Devices that go
        // offline keep their utime_last.
        if (listOffline.length() > 0) {
            String f = "UPDATE "+TABLE_DEVICE+" SET "+
                    COLUMN_ALIVE+"=0 WHERE "+COLUMN_ID+" IN (%s)";
            String z = String.format(Locale.US, f, listOffline);
            db.execSQL(z);
        }
    }

//    ----------------------------------------------------------------

    public int countAliveUntrusted(long netId)
    {
        db = getWritableDatabase();
        // In SQL a NULL trusted value makes trusted!=1 NULL rather than true, so such devices are
        // left out of the count.
        String mQuery = "select count(*) from device where idnet='"+netId
                +"' and alive=1 and trusted!=1";
        Cursor c = db.rawQuery(mQuery, null);
        // count(*) always returns exactly one row, so moveToFirst has a row even when the count is
        // 0.
        c.moveToFirst();
        int num = c.getInt(0);
        c.close();
        return num;
    }

    /**
     * Reads the 32 bits as unsigned, for example -1 gives 4294967295 and -2 gives 4294967294.
     */
    public long toUnsignedLong(int x) {
        return x & 0xffffffffL ;
    }

    /**
     * The cursor must contain the listed columns, because they are looked up by name. gps, base
     * IP, ip count, bitmask and subnets are not copied into the WifiNet.
     */
    public WifiNet cursorToNetwork(Cursor c)
    {
        WifiNet network = new WifiNet();
        network.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
        network.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
        network.setSsid(c.getString(c.getColumnIndex(COLUMN_SSID)));
        network.setMac(c.getString(c.getColumnIndex(COLUMN_MAC)));
        network.setMyMac(c.getString(c.getColumnIndex(COLUMN_MY_MAC)));
        // The column is read as int and widened with toUnsignedLong, so a negative int returns as
        // its 32-bit unsigned value.
        network.setIp(toUnsignedLong(c.getInt(c.getColumnIndex(COLUMN_IP))));
        network.setMyIp(toUnsignedLong(c.getInt(c.getColumnIndex(COLUMN_MY_IP))));
        network.setState(c.getInt(c.getColumnIndex(COLUMN_ACTIVE)));
        network.setUtimeFirst(c.getInt(c.getColumnIndex(COLUMN_UTIME_FIRST)));
        network.setUtimeLast(c.getInt(c.getColumnIndex(COLUMN_UTIME_LAST)));
        network.setDbVersion(c.getInt(c.getColumnIndex(COLUMN_DB_VERSION)));
        return network;
    }

    /**
     * The cursor needs every device column, because getColumnIndex looks each one up by name. A
     * never-checked device has a null netname.
     */
    public WifiDevice cursorToDevice(Cursor c)
    {
        WifiDevice device = new WifiDevice();
        device.setId(c.getInt(c.getColumnIndex(COLUMN_ID)));
        device.setNetId(c.getInt(c.getColumnIndex(COLUMN_IDNET)));
        device.setType(c.getInt(c.getColumnIndex(COLUMN_TYPE)));
        device.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
        device.setNetname(c.getString(c.getColumnIndex(COLUMN_NETNAME)));
        device.setNetnameLastCheck(c.getInt(c.getColumnIndex(COLUMN_NETNAME_LAST_CHECK)));
        device.setMac(c.getString(c.getColumnIndex(COLUMN_MAC)));
        device.setIp(toUnsignedLong(c.getInt(c.getColumnIndex(COLUMN_IP))));
        device.setTrusted(c.getInt(c.getColumnIndex(COLUMN_TRUSTED)));
        // Any stored value other than 1, including 0 and null, gives not alive.
        device.setAlive(c.getInt(c.getColumnIndex(COLUMN_ALIVE)) == 1);
        device.setUtimeFirst(c.getInt(c.getColumnIndex(COLUMN_UTIME_FIRST)));
        device.setUtimeLast(c.getInt(c.getColumnIndex(COLUMN_UTIME_LAST)));
        device.setPingLast(c.getInt(c.getColumnIndex(COLUMN_PING_LAST)));
        return device;
    }

    /**
     * Returns at most 1000 devices of this network in ascending _id order. Each one gets the
     * network's base IP and lan value, since the device table does not store them.
     */
    public ArrayList<WifiDevice> getDevicesForNet(WifiNet network)
    {
        ArrayList<WifiDevice> deviceList = new ArrayList<>();
        db = getWritableDatabase();
        String orderBy = COLUMN_ID+"";
        // network.id is bound as text, and SQLite compares it against the integer idnet column.
        Cursor c = db.query(TABLE_DEVICE, null, "idnet = ?", new String[]{String.valueOf(network.id)}, null, null, orderBy, "1000");
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                WifiDevice device = cursorToDevice(c);
                device.setBaseIp(network.getBaseIp());
                device.setLan(network.getLan());
                deviceList.add(device);
                c.moveToNext();
            }
        }
        c.close();
        return deviceList;
    }

    /**
     * Returns at most 260 networks, with the one seen most recently first.
     */
    public ArrayList<WifiNet> getAllNetworks()
    {
        ArrayList<WifiNet> netList = new ArrayList<WifiNet>();
        db = getWritableDatabase();
        String orderBy = COLUMN_UTIME_LAST + " desc";
        // Every column is selected, because cursorToNetwork looks columns up by name.
        Cursor c = db.query(TABLE_NET, null, null, null, null, null, orderBy, "260");
        if (c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                netList.add(cursorToNetwork(c));
                c.moveToNext();
            }
        }
        // Make sure to close the cursor
        c.close();
        // Returns an empty list when the table has no rows.
        return netList;
    }

}
