/*
 * Room database file purchase_db with tables for AugmentedSkuDetails, LocalPurchase and
 * BillingState rows, reached through the three DAO accessors on one process-wide instance. The
 * builder allows queries on the main thread, so DAO calls, including the count below, need not be
 * moved to a background thread.
 */
package io.brinenex.lark.billing.localdb

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import billingdao.ProductDao
import billingdao.PurchaseDao
import billingdao.SubscriptionDao
import io.brinenex.lark.billing.billingrepo.localdb.*

@Database( entities = [AugmentedSkuDetails::class, LocalPurchase::class, BillingState::class], version = 2, exportSchema = false)
@TypeConverters(PurchaseConverters::class, SubscriptionConverters::class)

abstract class LocalBillingDb : RoomDatabase() {
    abstract fun purchaseDao(): PurchaseDao
    abstract fun billingStateDao(): SubscriptionDao
    abstract fun augmentedSkuDetailsDao(): ProductDao

    /** Subscribers known here: the purchases stored. Read on the main thread. */
    fun getSubscriberCount(): Int = purchaseDao().allPurchases().size

    companion object {
        @Volatile
        private var instance: LocalBillingDb? = null
        private fun buildDatabase(appContext: Context): LocalBillingDb =
            Room.databaseBuilder(appContext, LocalBillingDb::class.java, "purchase_db")
                .allowMainThreadQueries().build()

        /**
         * Double-checked locking: the volatile read skips the lock once the database exists, and
         * the second read inside synchronized stops two racing threads from building two
         * databases. Only the application context is kept, so no activity is held.
         */
        fun getInstance(context: Context): LocalBillingDb =
                run {
                    val tempInstance = instance

                    if (tempInstance != null) return tempInstance

                    synchronized(this) {
                        val lockedInstance = instance
                        if (lockedInstance != null) return lockedInstance
                        val newInstance = buildDatabase(context.applicationContext)
                        instance = newInstance
                        newInstance
                    }

                }

    }

}
