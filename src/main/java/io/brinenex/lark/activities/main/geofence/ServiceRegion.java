/*
 * Fixed limits for the service box: latitude 45 to 70 and longitude -15 to 60 degrees. Both ranges
 * are exclusive because GeoBounds.contains compares strictly.
 */
package io.brinenex.lark.activities.main.geofence;

public final class ServiceRegion extends GeoBounds {
    private final double minLatitude = 45.0;
    private final double maxLatitude = 70.0;
    private final double minLongitude = -15.0;
    private final double maxLongitude = 60.0;

    @Override
    public double maxLatitude() {
        return maxLatitude;
    }

    @Override
    public double maxLongitude() {
        return maxLongitude;
    }

    @Override
    public double minLatitude() {
        return minLatitude;
    }

    @Override
    public double minLongitude() {
        return minLongitude;
    }
}
