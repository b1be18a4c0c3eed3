/*
 * Keeps the store's purchases in the local_purchases table, one row per order id: insertPurchases
 * stores each reported purchase as active, activate and deactivate set or clear that flag for one
 * order, and the queries read every purchase, only active ones, or those of given SKUs.
 */
package billingdao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.android.billingclient.api.Purchase
import io.brinenex.lark.billing.billingrepo.localdb.LocalPurchase

@Dao
abstract class PurchaseDao {
    @Query("SELECT * FROM local_purchases")
    abstract fun allPurchases(): List<LocalPurchase>

    @Query("SELECT * FROM local_purchases WHERE isActive = 1")
    abstract fun activePurchases(): List<LocalPurchase>

    @Query("SELECT * FROM local_purchases WHERE sku IN (:skus)")
    abstract fun purchasesForSkus(skus: List<String>): List<LocalPurchase>

    @Query("UPDATE local_purchases SET isActive = 1 WHERE orderId = :orderId")
    abstract fun activate(orderId: String)

    @Query("UPDATE local_purchases SET isActive = 0 WHERE orderId = :orderId")
    abstract fun deactivate(orderId: String)

    /** Stores the store's purchases as active local purchases. */
    fun insertPurchases(vararg purchases: Purchase) =
        insert(purchases.map { LocalPurchase(it.orderId, it.sku, it.purchaseToken, it.purchaseTime, true) })

    /**
     * With REPLACE, a purchase reported again overwrites its row and is set active once more.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun insert(purchases: List<LocalPurchase>)
}
