package io.brinenex.lark.billing.billingrepo.localdb

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A product as the store describes it, plus whether a stored purchase of it is active. */
@Entity(tableName = "augmented_sku_details")
data class AugmentedSkuDetails(
    @PrimaryKey val sku: String,
    val type: String,
    val title: String,
    val description: String,
    val price: String,
    val originalJson: String,
    val isActive: Boolean
)
