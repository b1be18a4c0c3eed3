/*
 * Subclasses supply four limits in degrees, and contains checks a location against all four, so a
 * point lying exactly on an edge is treated as outside.
 */
package io.brinenex.lark.activities.main.geofence;

import android.location.Location;

public abstract class GeoBounds {
    public abstract double maxLatitude();

    public abstract double maxLongitude();

    public abstract double minLatitude();

    public abstract double minLongitude();

    // True when the location lies strictly inside the bounds
    public final boolean contains(Location location) {
        return location.getLatitude() > minLatitude() && location.getLatitude() < maxLatitude() && location.getLongitude() > minLongitude() && location.getLongitude() < maxLongitude();
    }
}
