/*
 * A geographic point with a display name, serialized by Jackson through its annotated private
 * fields. Constructors route coordinates, accuracy and altitude through the clamping setters, so
 * stored values stay in fixed ranges. The no-argument constructor builds a sentinel that isDefault
 * recognizes by comparing all five fields with the companion constants, and toString and
 * toStringShort show the name when it is non-empty, otherwise coordinates.
 */
package io.brinenex.lark.model.fielddata

import android.location.Location
import android.util.Log
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class CustomLocation {

    @JsonProperty("name")
    private var name: String = ""

    @JsonProperty("latitude")
    private var latitude: Double = 0.0

    @JsonProperty("longitude")
    private var longitude: Double = 0.0

    @JsonProperty("accuracy")
    private var accuracy: Float = defaultAccuracy

    @JsonProperty("altitude")
    private var altitude: Double = 0.0

    /**
     * The name is assigned directly since it needs no clamping; the result equals the companion
     * defaults, so isDefault returns true.
     */
    constructor() {
        this.name = defaultName
        setLatitude(defaultLatitude)
        setLongitude(defaultLongitude)
        setAltitude(defaultAltitude)
        setAccuracy(defaultAccuracy)
    }

    constructor(name: String, latitude: Double, longitude: Double, accuracy: Float, altitude: Double){
        this.name = name
        setLatitude(latitude)
        setLongitude(longitude)
        setAccuracy(accuracy)
        setAltitude(altitude)
    }

    /**
     * Leaves the name empty, so toString shows coordinates until a name is set, for example by
     * CustomGeocoder.
     */
    constructor(location: Location) {
        this.name = ""
        setLatitude(location.latitude)
        setLongitude(location.longitude)
        setAccuracy(location.accuracy)
        setAltitude(location.altitude)
        Log.i(LOG_TAG, "New location:" +
                "location.latitude = " + location.latitude + " \n" +
                "location.longitude = " + location.longitude + " \n" +
                "location.accuracy = " + location.accuracy + " \n" +
                "location.altitude = " + location.altitude + " \n")
    }

    constructor(location: Location, locationName: String) {
        this.name = locationName
        setLatitude(location.latitude)
        setLongitude(location.longitude)
        setAccuracy(location.accuracy)
        setAltitude(location.altitude)
        Log.i(LOG_TAG, locationName + " \n" +
                "location.latitude = " + location.latitude + " \n" +
                "location.longitude = " + location.longitude + " \n" +
                "location.accuracy = " + location.accuracy + " \n" +
                "location.altitude = " + location.altitude + " \n")
    }

    fun getAccuracy(): Float {
        return this.accuracy
    }

    fun getAltitude(): Double {
        return this.altitude
    }


    fun getLatitude(): Double {
        return this.latitude
    }

    fun getLongitude(): Double {
        return this.longitude
    }

    fun getName(): String {
        return this.name
    }

    /**
     * Exact equality on every field: any location named Earth at 0, 0 with altitude 0 and accuracy
     * 2e7 counts as default, even one set field by field.
     */
    fun isDefault(): Boolean {
        return (this.name == defaultName && this.latitude == defaultLatitude && this.longitude == defaultLongitude &&
                this.altitude == defaultAltitude && this.accuracy == defaultAccuracy)
    }

    fun setAccuracy(accuracy: Float) {
        // Keeps accuracy in 0..2e7: -5 stores 0 and 3e7 stores 2e7.
        this.accuracy = when {
            accuracy > 2e7f -> 2e7f
            accuracy < 0f -> 0f

            else -> accuracy
        }
    }

    fun setAltitude(altitude: Double) {
        // Keeps altitude in -11034..8848.86; the lower bound is a Float literal that widens in the
        // comparison, and any value below it stores -11034.0.
        this.altitude = when {
            altitude > 8848.86 -> 8848.86
            altitude < -11034f -> -11034.toDouble()
            else -> altitude
        }
    }

    fun setLatitude(latitude: Double) {
        // Clamps rather than wraps, as setLongitude does: latitude 95.0 stores 90.0, and longitude
        // 190.0 stores 180.0, not -170.0.
        this.latitude = when {
            latitude > 90.0 -> 90.0
            latitude < -90.0 -> -90.0
            else -> latitude
        }
    }

    fun setLongitude(longitude: Double) {
        this.longitude = when {
            longitude > 180.0 -> 180.0
            longitude < -180.0 -> -180.0
            else -> longitude
        }
    }

    fun setName(name: String){
        this.name = name
    }

    override fun toString(): String {
        // With an empty name, 1.5 and 2.0 give "1.5, 2.0"; with name Paris, the result is "Paris"
        // then "(1.5, 2.0)" on a second line.
        return when (name.length) {
            0 -> latitude.toString() + ", " + longitude.toString()
            else -> "$name\n($latitude, $longitude)"
        }

    }

    fun toStringShort(): String {
        // Unnamed points use two spaces between the coordinates instead of a comma.
        return when (name.length) {
            0 -> latitude.toString() + "  " + longitude.toString()
            else -> name
        }

    }

    companion object {
        @JsonIgnore
        private const val LOG_TAG = "CustomLocation"
        @JsonIgnore
        const val defaultName: String = "Earth"
        @JsonIgnore
        const val defaultLatitude: Double = 0.0
        @JsonIgnore
        const val defaultLongitude: Double = 0.0
        @JsonIgnore
        const val defaultAltitude: Double = 0.0
        @JsonIgnore
        const val defaultAccuracy: Float = 2e7f
    }
}
