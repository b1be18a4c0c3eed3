/*
 * CustomTime records the moment of creation with the device's default time zone and that zone's
 * raw offset, for serialization next to a recording. The setters let callers or deserialization
 * replace each part separately.
 */
package io.brinenex.lark.model.field_data;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class CustomTime {
    @JsonProperty(value = "timeUTC")
    private Date timeUTC;
    @JsonProperty(value = "timeZone")
    private TimeZone timeZone;
    @JsonProperty(value = "timeZoneOffset")
    private int timeZoneOffset;
    public CustomTime() {
        Calendar myCalendar = Calendar.getInstance();
        // A Date is an absolute instant independent of time zone, so the value is UTC-based
        // despite coming from a local calendar.
        this.timeUTC = myCalendar.getTime();
        this.timeZone = TimeZone.getDefault();

        // The raw offset, in milliseconds, ignores daylight saving: a zone one hour ahead of UTC
        // gives 3600000 even in summer.
        this.timeZoneOffset = this.timeZone.getRawOffset();
        Log.i("Lark", "timeUTC = " + this.timeUTC + "; timeZone = " + this.timeZone + ", timeZoneOffset = " + this.timeZoneOffset);
    }

    public final Date getTimeUTC() {
        return this.timeUTC;
    }

    public final TimeZone getTimeZone() {
        return this.timeZone;
    }

    public final int getTimeZoneOffset() {
        return this.timeZoneOffset;
    }

    public final void setTimeUTC(Date timeUTC) {
        this.timeUTC = timeUTC;
    }

    public final void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public final void setTimeZoneOffset(int timeZoneOffset) {
        this.timeZoneOffset = timeZoneOffset;
    }
}
