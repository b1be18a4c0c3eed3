/*
 * Converts dates to and from text with the pattern yyyy-MM-dd HH:mm:ss z in the default locale and
 * zone, and time zones to and from their IDs.
 */
package io.brinenex.lark.model.fielddata

import android.util.Log
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CustomTimeConverter {
    companion object {
        const val LOG_TAG = "CustomTimeConverter"
    }

    private val pattern = "yyyy-MM-dd HH:mm:ss z"


    fun fromDateTimeToString(dateTime: Date): String {
        // A new SimpleDateFormat per call, since instances aren't thread-safe.
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        return dateFormat.format(dateTime)
    }

    fun fromStringToDateTime(dateTimeString: String): Date? {
        var dateTime: Date? = null
        val dateFormat = SimpleDateFormat(pattern, Locale.getDefault())
        try {
            // The z field in the text sets the zone used to read it; text that does not match the
            // pattern yields null instead of an exception.
            dateTime = dateFormat.parse(dateTimeString)
        } catch (e: ParseException) {
            Log.e(LOG_TAG, "ParseException, dateTimeString = " + dateTimeString)
            dateTime = null
        }
        return dateTime
    }

    fun fromStringToTimeZone(timeZoneID: String): TimeZone {
        // An unknown ID returns GMT rather than failing.
        return TimeZone.getTimeZone(timeZoneID)
    }

    fun fromTimeZoneToString(timeZone: TimeZone): String {
        return timeZone.id.toString()
    }

}
