// Stand-in for the Play Billing Library's BillingClient (com.android.billingclient:billing 3.x; the
// Play Store itself can't be had here). It connects, answers unpaid (no purchases, no products) and a
// launched flow buys nothing; only a test's own call (addProduct, completePurchase) adds products or
// purchases. Only the members the app calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {

    object FeatureType { const val SUBSCRIPTIONS = "subscriptions" }
    object SkuType { const val INAPP = "inapp"; const val SUBS = "subs" }
    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun enablePendingPurchases() = this
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun build() = BillingClient(listener!!).also { client = it }
    }

    @Volatile var isReady = false
        private set

    /** Connects at once; like the library, answers on the main thread. */
    fun startConnection(stateListener: BillingClientStateListener) {
        Handler(Looper.getMainLooper()).post {
            isReady = true
            stateListener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() { isReady = false }

    fun isFeatureSupported(feature: String) =
        BillingResult(if (isReady) BillingResponseCode.OK else BillingResponseCode.SERVICE_DISCONNECTED)

    /** Records the launched product; buys nothing. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        launchedSku = params.skuDetails.sku
        return BillingResult(BillingResponseCode.OK)
    }

    fun queryPurchases(skuType: String) =
        Purchase.PurchasesResult(synchronized(owned) { owned.filter { products[it.sku]?.type == skuType } })

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        if (acknowledgeResponse == BillingResponseCode.OK) acknowledged.add(params.purchaseToken)
        listener.onAcknowledgePurchaseResponse(BillingResult(acknowledgeResponse))
    }

    fun querySkuDetailsAsync(params: SkuDetailsParams, listener: SkuDetailsResponseListener) =
        listener.onSkuDetailsResponse(BillingResult(BillingResponseCode.OK),
            products.values.filter { it.type == params.type && it.sku in params.skusList })

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder()

        // Test-facing: what a test gave the store and what the app asked of it.
        private val products = java.util.concurrent.ConcurrentHashMap<String, SkuDetails>()
        private val owned = mutableListOf<Purchase>()
        private var client: BillingClient? = null
        private var purchases = 0
        @Volatile var launchedSku: String? = null
        @Volatile var acknowledgeResponse = BillingResponseCode.OK
        val acknowledged: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

        fun addProduct(sku: String, type: String, title: String, description: String, price: String) {
            products[sku] = SkuDetails(JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price).toString())
        }

        /** Completes a purchase of [sku] in [state] and tells the app's listener, as the store would. */
        fun completePurchase(sku: String, state: Int = Purchase.PurchaseState.PURCHASED) {
            val n = ++purchases
            val purchase = Purchase("order-$sku-$n", sku, "token-$sku-$n", state)
            if (state == Purchase.PurchaseState.PURCHASED) synchronized(owned) { owned.add(purchase) }
            client!!.listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), listOf(purchase))
        }

        fun reset() {
            products.clear(); synchronized(owned) { owned.clear() }; acknowledged.clear()
            launchedSku = null; acknowledgeResponse = BillingResponseCode.OK; client = null
        }
    }
}
