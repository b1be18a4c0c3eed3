package billingdao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.brinenex.lark.billing.billingrepo.localdb.BillingState

/** The billing state: the one row saying whether the user has premium. */
@Dao
interface SubscriptionDao {
    @Query("SELECT * FROM billing_state WHERE id = 1")
    fun observeState(): LiveData<BillingState>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(state: BillingState)
}
