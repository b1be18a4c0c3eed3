// Stand-in for the Play Billing Library's BillingResult (billing 3.x): a response code and message.
package com.android.billingclient.api

class BillingResult(val responseCode: Int, val debugMessage: String = "")
