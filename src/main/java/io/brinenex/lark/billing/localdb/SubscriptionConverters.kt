package io.brinenex.lark.billing.localdb

import androidx.room.TypeConverter

/** SKU lists as stored (comma-separated; SKU ids hold no commas). */
class SubscriptionConverters {
    @TypeConverter
    fun toSkus(skus: String?): List<String>? = skus?.split(',')?.filter { it.isNotEmpty() }

    @TypeConverter
    fun fromSkus(skus: List<String>?): String? = skus?.joinToString(",")
}
