package io.brinenex.lark

import androidx.lifecycle.ViewModelProvider
import app.billing.repository.BillingRepository
import com.android.billingclient.api.BillingClient
import io.brinenex.lark.billing.localdb.LocalBillingDb
import io.brinenex.lark.data.recordsarchive.FieldRecordsDb

/**
 * Robolectric gives each test a new application, but the app's static singletons (the two
 * databases, the billing repository, the view-model factory) would hand one test's application,
 * files and purchases on to the next: tests drop them.
 */
fun dropAppSingletons() {
    BillingClient.reset()
    listOf(FieldRecordsDb::class.java to "instance", LocalBillingDb::class.java to "instance",
        BillingRepository::class.java to "instance", ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance")
        .forEach { (owner, field) -> owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null) }
}
