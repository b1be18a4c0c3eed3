/*
 * Lets Room store a field record's answer list and custom time parts as text by delegating each
 * direction to AnswerConverter or CustomTimeConverter.
 */
package io.brinenex.lark.data.recordsarchive

import androidx.room.TypeConverter
import io.brinenex.lark.model.answer.AnswerConverter
import io.brinenex.lark.model.answer.AnswerElement
import io.brinenex.lark.model.fielddata.CustomTimeConverter
import java.util.Date
import java.util.TimeZone

/** The column types of field_records: answer as JSON, time_dateTime and time_timeZone as text. */
class FieldRecordConverters {
    /**
     * Each FieldRecordConverters instance keeps one instance of each converter and reuses it for
     * every conversion.
     */
    private val answerConverter = AnswerConverter()
    private val customTimeConverter = CustomTimeConverter()

    @TypeConverter
    fun fromJson(answerInJson: String?): List<@JvmWildcard AnswerElement>? = answerConverter.fromJson(answerInJson)

    @TypeConverter
    fun toJson(answer: List<AnswerElement>?): String? = answerConverter.toJson(answer)

    /**
     * A null column or value maps to null without calling the time converter, whereas the answer
     * methods hand null on to AnswerConverter.
     */
    @TypeConverter
    fun fromStringToDateTime(dateTime: String?): Date? = dateTime?.let { customTimeConverter.fromStringToDateTime(it) }

    @TypeConverter
    fun fromDateTimeToString(dateTime: Date?): String? = dateTime?.let { customTimeConverter.fromDateTimeToString(it) }

    @TypeConverter
    fun fromStringToTimeZone(timeZone: String?): TimeZone? = timeZone?.let { customTimeConverter.fromStringToTimeZone(it) }

    @TypeConverter
    fun fromTimeZoneToString(timeZone: TimeZone?): String? = timeZone?.let { customTimeConverter.fromTimeZoneToString(it) }
}
