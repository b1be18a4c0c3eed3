/*
 * Pairs an instant with the time zone it was captured in. The no-argument constructor takes both
 * from a fresh Calendar, meaning now in the device's default zone; toCalendar and the UI
 * formatters apply the stored zone, so output shows wall-clock time in that zone rather than the
 * device's current one.
 */
package io.brinenex.lark.model.fielddata

import android.util.Log
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class CustomTime {

    @JsonProperty("dateTime")
    private lateinit var dateTime: Date

    @JsonProperty("timeZone")
    private lateinit var timeZone: TimeZone

    constructor() {
        val calendar: Calendar = Calendar.getInstance()
        dateTime = calendar.time
        timeZone = calendar.timeZone
        Log.i(LOG_TAG, "dateTime = " + dateTime + "; timeZone = " + timeZone)

    }

    constructor(dateTime: Date, timeZone: TimeZone) {
        this.dateTime = dateTime
        this.timeZone = timeZone
    }

    fun fromCalendar(calendar: Calendar) {
        dateTime = calendar.time
        timeZone = calendar.timeZone
    }

    fun getDateTime(): Date {
        return dateTime
    }

    fun getTimeZone(): TimeZone {
        return timeZone
    }

    fun setDateTime(dateTime: Date){
        this.dateTime = dateTime
    }

    fun setTimeZone(timeZone: TimeZone){
        this.timeZone = timeZone
    }

    fun toCalendar(): Calendar {
        val calendar: Calendar = Calendar.getInstance()
        // setTime comes first, then setTimeZone: the zone change keeps the instant and only
        // changes how fields read, so the Calendar still holds dateTime.
        calendar.setTime(dateTime)
        calendar.setTimeZone(timeZone)
        return calendar
    }

    override fun toString(): String {
        val customTimeConverter = CustomTimeConverter()
        // The date part goes through CustomTimeConverter, which formats in the device's default
        // zone, not timeZone; the stored zone follows as its ID.
        return "dateTime: " + customTimeConverter.fromDateTimeToString(dateTime) +
                "; timeZone: " + customTimeConverter.fromTimeZoneToString(timeZone)
    }

    fun toStringForUIDate(): String {
        val dateFormat = SimpleDateFormat("d MMM yyyy", Locale.getDefault())
        // All three formatters work this way: an instant at 12:00 UTC with zone Asia/Tokyo formats
        // as 21:00.
        dateFormat.timeZone = timeZone
        return dateFormat.format(dateTime)
    }

    fun toStringForUIDateTime(): String {
        val dateFormat = SimpleDateFormat("d MMM yyyy HH:mm z", Locale.getDefault())
        dateFormat.timeZone = timeZone
        return dateFormat.format(dateTime)
    }

    fun toStringForUITime(): String {
        val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        dateFormat.timeZone = timeZone
        return dateFormat.format(dateTime)
    }

    companion object {
        @JsonIgnore
        private const val LOG_TAG = "CustomTime"
    }
}
