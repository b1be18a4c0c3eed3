/*
 * Gives a single out-of-region alert per process. The fixed region is built once, and the alerted
 * flag is never cleared once set, so every later call returns false.
 */
package io.brinenex.lark.activities.main.geofence;

import android.location.Location;

public final class GeofenceFilter
{
    private static final ServiceRegion region;
    private static boolean             alerted;

    public static final  GeofenceFilter instance = new GeofenceFilter();

    static {
        region = new ServiceRegion();
    }

    private GeofenceFilter() {}

    // True only once, for the first known location outside the service region
    public final boolean shouldAlert(Location location) {
        if (location == null || region.contains(location) || alerted) {
            return false;
        }
        alerted = true;
        return true;
    }
}
