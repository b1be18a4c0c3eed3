// Stand-in for the Play Billing Library's Purchase (billing 3.x, which still has Purchase.sku).
package com.android.billingclient.api

class Purchase(val orderId: String, val sku: String, val purchaseToken: String, val purchaseState: Int) {
    val purchaseTime: Long = System.currentTimeMillis()

    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult(val purchasesList: List<Purchase>?)
}
