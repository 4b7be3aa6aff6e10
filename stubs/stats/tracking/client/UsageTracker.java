/*
 * Stand-in for the usage-tracking client that MainActivity sends its home-view and promo events
 * through. The real client talks to an analytics service that no package registry serves; this
 * one sends nothing anywhere and only writes each event to the log.
 */
package stats.tracking.client;

import android.content.Context;
import android.util.Log;

public class UsageTracker {

    private final int version;

    public UsageTracker(int version) {
        this.version = version;
    }

    public void trackEvent(Context context, int eventId, String category, String packageName,
                           String appVersion, String referrer, int signatureHash,
                           double latitude, double longitude) {
        Log.d("UsageTracker", "v" + version + " event " + eventId + " " + category + " " + packageName + " " + appVersion);
    }
}
