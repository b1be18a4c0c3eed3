package io.brinenex.lark.billing.billingrepo.localdb

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/** The one row that says whether the user has premium (a valid, acknowledged subscription). */
@Entity(tableName = "billing_state")
data class BillingState(val premium: Boolean) {
    @PrimaryKey
    var id: Int = 1

    @Ignore fun isPremium(): Boolean = premium
}
