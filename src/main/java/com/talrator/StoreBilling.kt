/*
 * Exposes Google Play Billing to a JS bridge, with each answer built by answer() and sent through
 * emit. Every Play call goes through connected(), which lazily builds one shared client and starts
 * a connection when it isn't ready. Purchase results arrive asynchronously in onPurchasesUpdated,
 * which pairs them with the id stored in purchaseRequest, so only one purchase flow's id is
 * tracked at a time. Product lookups query subscriptions first and then one-time products for the
 * ids not yet found.
 */
package com.talrator

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Play Billing behind a JS bridge: every request has an id, every answer echoes it
 * and arrives on [emit].
 *
 *     products    — product details from Play (subs first, then inapp for the rest)
 *     purchase    — start the purchase flow (status per outcome)
 *     owned       — current purchases, subs and inapp, from Play
 *     manage      — Play's subscription center
 */
object StoreBilling {

    private const val TAG = "StoreBilling"

    // Request id of the purchase flow in progress.
    @Volatile internal var purchaseRequest: String? = null
    /**
     * Built once by clientFor and reused for every request; the purchase listener is bound when it
     * is built.
     */
    private var client: BillingClient? = null

    /** Receives every answer. */
    @Volatile var emit: (JSONObject) -> Unit = {}

    /**
     * Uses the application context so the singleton holds no Activity, and sends every purchase
     * update to onPurchasesUpdated; the null check and assignment are not synchronized.
     */
    private fun clientFor(context: Context): BillingClient =
        client ?: BillingClient.newBuilder(context.applicationContext)
            .setListener(::onPurchasesUpdated)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()
            .also { client = it }

    /** Connect to Play (idempotent) and then run [block]. */
    private fun connected(context: Context, fail: (String) -> Unit, block: (BillingClient) -> Unit) {
        val billing = clientFor(context)
        // When already connected, block runs at once on the caller's thread; otherwise it runs
        // later from the setup callback, and fail is called only if setup itself fails.
        if (billing.isReady) return block(billing)
        billing.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) block(billing)
                else fail(describe(result))
            }
            // Nothing is reset here; the next connected() call finds isReady false and calls
            // startConnection again.
            override fun onBillingServiceDisconnected() {
                // The next call reconnects.
            }
        })
    }

    /**
     * Falls back to the response code when Play's debug message is blank, so error text is never
     * empty: a blank message with code 6 gives "Google Play Billing: code 6".
     */
    internal fun describe(result: BillingResult): String =
        result.debugMessage.ifBlank { "Google Play Billing: code ${result.responseCode}" }

    internal fun answer(requestId: String?, fill: JSONObject.() -> Unit) {
        emit(JSONObject().apply {
            if (requestId != null) put("requestId", requestId)
            fill()
        })
    }

    /**
     * Purchases with no product ids are skipped, and only the first id of each purchase is
     * reported.
     */
    internal fun purchasesJson(purchases: List<Purchase>): JSONArray = JSONArray().apply {
        purchases.forEach { p ->
            val sku = p.products.firstOrNull() ?: return@forEach
            put(
                JSONObject()
                    .put("productId", sku)
                    .put("purchaseToken", p.purchaseToken)
                    // Anything not PURCHASED counts as pending.
                    .put("pending", p.purchaseState != Purchase.PurchaseState.PURCHASED)
            )
        }
    }

    internal fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Reads and clears the id in one step, so a later update with no flow in progress is
        // answered without a requestId key.
        val requestId = purchaseRequest.also { purchaseRequest = null }
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                val list = purchases ?: emptyList()
                // A purchase is "pending" only if the list is non-empty and none of it is
                // PURCHASED: one PENDING purchase gives "pending", one PURCHASED plus one PENDING
                // gives "purchased", and an empty OK list gives "purchased" with an empty array.
                val pending = list.isNotEmpty() && list.none { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                answer(requestId) {
                    put("status", if (pending) "pending" else "purchased")
                    put("purchases", purchasesJson(list))
                }
            }
            BillingClient.BillingResponseCode.USER_CANCELED ->
                answer(requestId) { put("status", "cancelled") }
            BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                answer(requestId) { put("status", "owned") }   // already owned
            else -> {
                Log.w(TAG, "purchase failed: ${describe(result)}")
                answer(requestId) { put("status", "error").put("error", describe(result)) }
            }
        }
    }

    // -- Action: product details -------------------------------------------------------------------

    /** Products in their storefront's currency. subs first; what isn't found is sought as inapp. */
    fun products(context: Context, requestId: String, ids: List<String>) {
        // Connection failures answer with only an "error" key and no status, unlike purchase().
        connected(context, { err -> answer(requestId) { put("error", err) } }) { billing ->
            query(billing, ids, BillingClient.ProductType.SUBS) { subs ->
                val foundSubs = subs.map { it.productId }.toSet()
                // For ids [a, b, c] where only a is a sub, the inapp query gets [b, c]; the output
                // lists subs first, then inapps, and ids found in neither are left out.
                val rest = ids.filterNot { it in foundSubs }
                query(billing, rest, BillingClient.ProductType.INAPP) { inapps ->
                    val out = JSONArray()
                    (subs + inapps).mapNotNull(::productJson).forEach(out::put)
                    answer(requestId) { put("products", out) }
                }
            }
        }
    }

    internal fun query(
        billing: BillingClient, ids: List<String>, type: String, done: (List<ProductDetails>) -> Unit
    ) {
        // Skips the Play call when there is nothing to ask, for example when every id was already
        // found as a subscription.
        if (ids.isEmpty()) return done(emptyList())
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            ids.map { id -> QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build() }
        ).build()
        billing.queryProductDetailsAsync(params) { r, result ->
            if (r.responseCode != BillingClient.BillingResponseCode.OK)
                // A failed query is only logged; done still receives the result's list, so a
                // failure looks like "not found" to callers.
                Log.w(TAG, "products ($type): ${describe(r)}")
            done(result.productDetailsList)
        }
    }

    /**
     * Returns null when there is no price to show, and products() drops those entries.
     */
    internal fun productJson(details: ProductDetails): JSONObject? {
        val base = JSONObject().put("id", details.productId)
        return if (details.productType == BillingClient.ProductType.SUBS) {
            // The last pricing phase of the first offer.
            val phase = details.subscriptionOfferDetails?.firstOrNull()?.pricingPhases
                ?.pricingPhaseList?.lastOrNull() ?: return null
            // Prices are in micros, so 4990000 becomes 4.99.
            base.put("displayPrice", phase.formattedPrice)
                .put("price", phase.priceAmountMicros / 1_000_000.0)
                .put("currency", phase.priceCurrencyCode)
        } else {
            val offer = details.oneTimePurchaseOfferDetails ?: return null
            base.put("displayPrice", offer.formattedPrice)
                .put("price", offer.priceAmountMicros / 1_000_000.0)
                .put("currency", offer.priceCurrencyCode)
        }
    }

    // -- Action: purchase flow ---------------------------------------------------------------

    /** Purchase requires an Activity. */
    fun purchase(activity: Activity, requestId: String, productId: String, accountToken: String?) {
        // Every failure path of purchase() answers with status "error" plus a message.
        fun err(message: String) = answer(requestId) { put("status", "error").put("error", message) }

        connected(activity, ::err) { billing ->
            find(billing, productId) { details ->
                if (details == null)
                    return@find err("Google Play doesn't offer this product")

                val detailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                    .setProductDetails(details)
                // One-time products have no subscription offers, so no offer token is set for
                // them.
                details.subscriptionOfferDetails?.firstOrNull()?.offerToken?.let { token ->
                    detailsParams.setOfferToken(token)    // required for subs
                }
                val flowBuilder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(listOf(detailsParams.build()))
                // A null or blank account token is simply not set on the flow.
                if (!accountToken.isNullOrBlank()) flowBuilder.setObfuscatedAccountId(accountToken)
                val flow = flowBuilder.build()

                activity.runOnUiThread {
                    // Set before launching so the listener can find it; starting a second flow
                    // before the first answers replaces the first id.
                    purchaseRequest = requestId
                    val r = billing.launchBillingFlow(activity, flow)
                    // If it didn't even open, no callback is coming: answer now.
                    if (r.responseCode != BillingClient.BillingResponseCode.OK) {
                        // Sends the launch failure through the same mapping, which clears
                        // purchaseRequest and maps, for example, ITEM_ALREADY_OWNED at launch to
                        // "owned".
                        onPurchasesUpdated(r, null)
                    }
                }
            }
        }
    }

    /** Finds the details of an id on either table (sub is sought first). */
    internal fun find(billing: BillingClient, id: String, done: (ProductDetails?) -> Unit) {
        // The two queries run one after the other, and a subscription match skips the inapp query.
        query(billing, listOf(id), BillingClient.ProductType.SUBS) { subs ->
            if (subs.isNotEmpty()) return@query done(subs.first())
            query(billing, listOf(id), BillingClient.ProductType.INAPP) { inapps ->
                done(inapps.firstOrNull())
            }
        }
    }

    // -- Action: ownership ---------------------------------------------------------------

    /** Current purchases, subs and inapp. */
    fun owned(context: Context, requestId: String) {
        connected(context, { err -> answer(requestId) { put("error", err) } }) { billing ->
            val collected = ArrayList<Purchase>()
            // The inapp query starts only after the subs query returns; both response codes are
            // ignored, and a single answer is sent once both lists are in.
            billing.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build()
            ) { _, subs ->
                billing.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
                ) { _, inapps ->
                    collected += subs
                    collected += inapps
                    answer(requestId) { put("purchases", purchasesJson(collected)) }
                }
            }
        }
    }

    /** Opens Play's subscription center. */
    fun manage(context: Context, productId: String?) {
        // Adds the package name and, when given, the product id as "sku"; no answer is emitted.
        val url = Uri.parse("https://play.google.com/store/account/subscriptions")
            .buildUpon()
            .appendQueryParameter("package", context.packageName)
            .apply { if (!productId.isNullOrBlank()) appendQueryParameter("sku", productId) }
            .build()
        try {
            // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; a failure to
            // open is only logged.
            context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Log.w(TAG, "opening Play's subscriptions failed", e)
        }
    }
}
