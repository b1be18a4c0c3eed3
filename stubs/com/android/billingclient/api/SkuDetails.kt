// Stand-in for the Play Billing Library's SkuDetails (billing 3.x): a product as the store describes
// it, read from its JSON.
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {
    private val json = JSONObject(originalJson)
    val sku: String = json.getString("productId")
    val type: String = json.getString("type")
    val title: String = json.getString("title")
    val description: String = json.getString("description")
    val price: String = json.getString("price")
}
