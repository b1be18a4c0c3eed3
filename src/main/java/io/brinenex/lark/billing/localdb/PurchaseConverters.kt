package io.brinenex.lark.billing.localdb

import androidx.room.TypeConverter
import java.util.Date

/** Purchase times as stored (epoch milliseconds). */
class PurchaseConverters {
    @TypeConverter
    fun toDate(time: Long?): Date? = time?.let { Date(it) }

    @TypeConverter
    fun fromDate(date: Date?): Long? = date?.time
}
