// Stand-in for Google Play Billing's client API (com.android.billingclient.api, v8): the client.
// It answers unpaid: the connection succeeds, product details come from catalogue.json beside
// this file, every purchase flow ends cancelled by the user, and nothing is owned unless a test
// puts it in [BillingClient.ownedForTests].
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class BillingClient private constructor(private val listener: PurchasesUpdatedListener) {
    var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
    }

    /** The catalogue's products whose id and type were both asked for; unknown ids are left out. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = catalogue.filter { d ->
            params.productList.any { it.productId == d.productId && it.productType == d.productType }
        }
        listener.onProductDetailsResponse(BillingResult(BillingResponseCode.OK), QueryProductDetailsResult(found))
    }

    /** The flow opens; the user then backs out, which Play reports later through the listener. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        Handler(Looper.getMainLooper()).post {
            listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
        }
        return BillingResult(BillingResponseCode.OK)
    }

    /** The owned purchases whose product the catalogue lists under the asked type. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        val owned = ownedForTests.filter { p ->
            p.products.any { id -> catalogue.any { it.productId == id && it.productType == params.productType } }
        }
        listener.onQueryPurchasesResponse(BillingResult(BillingResponseCode.OK), owned)
    }

    class Builder internal constructor(private val context: Context) {
        private lateinit var listener: PurchasesUpdatedListener

        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams) = this

        fun build() = BillingClient(listener)
    }

    object BillingResponseCode {
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val SUBS = "subs"
        const val INAPP = "inapp"
    }

    companion object {
        /** What Play says the user owns. Only test code fills it; main code can buy nothing here. */
        val ownedForTests = mutableListOf<Purchase>()

        private val catalogue: List<ProductDetails> by lazy {
            val text = BillingClient::class.java.getResourceAsStream("catalogue.json")!!
                .bufferedReader().use { it.readText() }
            val products = JSONObject(text).getJSONArray("products")
            List(products.length()) { ProductDetails(products.getJSONObject(it)) }
        }

        fun newBuilder(context: Context) = Builder(context)
    }
}
