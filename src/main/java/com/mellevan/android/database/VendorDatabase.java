/*
 * Maps a colon-separated MAC address to a vendor name from three SQLite tables in the vendormac
 * database, with an in-memory cache in front. lookupVendor checks the cache, splits the address
 * into two 24-bit numbers, tries an exact match in mac, then a range in mac_range, then reads the
 * name from vendor. onCreate and onUpgrade do nothing, so the tables are not created here.
 */
package com.mellevan.android.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class VendorDatabase extends SQLiteOpenHelper {

    //---------------------------------------------------------
    int vendorId;
    Long macHigh;
    Long macLow;
    String vendorName;

    //---------------------------------------------------------
    String[] macParts;

    public VendorDatabase(Context context) {
		super(context, "vendormac", null, 1);
	}

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    //---------------------------------------------------------
    private ArrayList<String> cachedMacs = new ArrayList<>();
    /**
     * Parallel to cachedMacs: index i of one list pairs with index i of the other.
     */
    private ArrayList<String> cachedVendors = new ArrayList<>();

    /**
     * Returns the cached name, or "" when the address is absent; a cached empty name looks the
     * same as a miss.
     */
    private String cachedVendor(String mac) {
        vendorId = cachedMacs.indexOf(mac);
        if (vendorId>=0) {
            return cachedVendors.get(vendorId);
        } else return "";
    }

    /**
     * Adds only new addresses, so both lists grow together and hold no duplicates.
     */
    private void cacheVendor(String mac, String vendor) {
        vendorId = cachedMacs.indexOf(mac);
        if (vendorId<0) {
            cachedMacs.add(mac);
            cachedVendors.add(vendor);
        }
    }

    //---------------------------------------------------------
	public String lookupVendor(String mac) {
        vendorName = "";
        // mac must not be null, since length() is called outside the try.
        if (mac.length()==0) return "";

        vendorName = cachedVendor(mac);
        if (vendorName.length()>0) return vendorName;

        try {
            if (mac.length() > 0) {
                macParts = mac.split(":");

                // Any other part count skips the database and returns "" without caching.
                if (macParts.length == 6) {
                    SQLiteDatabase db = this.getReadableDatabase();
                    // Example: 00:1A:2B:3C:4D:5E gives macHigh 0x001A2B = 6699 and macLow 0x3C4D5E
                    // = 3951966.
                    macHigh = Long.parseLong(macParts[0] + macParts[1] + macParts[2], 16);
                    macLow = Long.parseLong(macParts[3] + macParts[4] + macParts[5], 16);

                    vendorId = 0;
                    String sql = "mac=" + macHigh;
                    Cursor c = db.query("mac", new String[]{"idvendor"}, sql, null, null, null, "", "1");

                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        vendorId = c.getInt(0);
                    }    // lookup mac
                    c.close();
                    // An idvendor of 0 reads as not found, so the range table is tried next.
                    if (vendorId==0) {
                        sql = "mac=" + macHigh + " and mac_from<=" + macLow + " and mac_to>=" + macLow;
                        c = db.query("mac_range", new String[]{"idvendor"}, sql, null, null, null, "", "1");
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            vendorId = c.getInt(0);
                        }    // lookup mac-range
                        c.close();
                    }

                    if (vendorId>0) {
                        // lookup vendor name
                        sql = "_id=" + vendorId;
                        c = db.query("vendor", new String[]{"vendor"}, sql, null, null, null, "", "1");
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            vendorName = c.getString(0);
                        }    // lookup vendor name
                        c.close();
                    }
                    // Unknown addresses are cached as "", yet cachedVendor treats that as a miss,
                    // so they are queried again each call.
                    cacheVendor(mac, vendorName);

                }
            }

        } catch (Exception e) {
        }
		// If parsing or a query throws, the name set so far is returned, usually "".
		return vendorName;
	}


}
