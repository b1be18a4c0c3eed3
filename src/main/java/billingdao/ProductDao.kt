package billingdao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.android.billingclient.api.SkuDetails
import io.brinenex.lark.billing.billingrepo.localdb.AugmentedSkuDetails

/** The products (AugmentedSkuDetails) the store offers. */
@Dao
abstract class ProductDao {
    @Query("SELECT * FROM augmented_sku_details ORDER BY sku")
    abstract fun observeAll(): LiveData<List<AugmentedSkuDetails>>

    @Query("SELECT * FROM augmented_sku_details WHERE type = :skuType AND sku IN (:skuList)")
    abstract fun querySkus(skuType: String, skuList: List<String>): List<AugmentedSkuDetails>

    /** Marks the products with an active purchase among [skus] active, all others not. */
    @Query("UPDATE augmented_sku_details SET isActive = (sku IN (:skus))")
    abstract fun refreshActive(skus: List<String>)

    /** Stores the store's details of a product, keeping whether it is active. */
    @Transaction
    open fun upsert(skuDetails: SkuDetails) = skuDetails.run {
        insert(AugmentedSkuDetails(sku, type, title, description, price, originalJson, isActive(sku) ?: false))
    }

    @Query("SELECT isActive FROM augmented_sku_details WHERE sku = :sku")
    protected abstract fun isActive(sku: String): Boolean?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract fun insert(details: AugmentedSkuDetails)
}
