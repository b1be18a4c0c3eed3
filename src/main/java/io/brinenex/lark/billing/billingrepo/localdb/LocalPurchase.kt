package io.brinenex.lark.billing.billingrepo.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A purchase as the store reported it; inactive once its acknowledgement failed. */
@Entity(tableName = "local_purchases")
data class LocalPurchase(
    @PrimaryKey val orderId: String,
    val sku: String,
    val purchaseToken: String,
    val purchaseTime: Long,
    val isActive: Boolean
)
