/*
 * Coordinates takes a snapshot of an Android Location: latitude and longitude in degrees,
 * horizontal accuracy and altitude in meters. The values are copied at construction and logged, so
 * later changes to the Location have no effect.
 */
package io.brinenex.lark.model.field_data;

import android.location.Location;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

public final class Coordinates {
    @JsonProperty(value = "accuracy")
    private final float accuracy;
    @JsonProperty(value = "altitude")
    private final double altitude;
    @JsonProperty(value = "latitude")
    private final double latitude;
    @JsonProperty(value = "longitude")
    private final double longitude;
    /**
     * The location must be non-null. If it has no altitude or accuracy fix, Location reports 0 for
     * those values, and 0 is stored as it is.
     */
    public Coordinates(Location location) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.accuracy = location.getAccuracy();
        this.altitude = location.getAltitude();
        Log.i("Lark", "Coordinates.init, location = " + location);
        Log.i("Lark", "Coordinates.init, location.latitude = " + location.getLatitude());
        Log.i("Lark", "Coordinates.init, location.longitude = " + location.getLongitude());
        Log.i("Lark", "Coordinates.init, location.accuracy = " + location.getAccuracy());
        Log.i("Lark", "Coordinates.init, location.altitude = " + location.getAltitude());
    }

    public final float getAccuracy() {
        return this.accuracy;
    }

    public final double getAltitude() {
        return this.altitude;
    }

    public final double getLatitude() {
        return this.latitude;
    }

    public final double getLongitude() {
        return this.longitude;
    }
}
