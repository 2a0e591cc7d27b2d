// Stand-in for Google Play Billing's client API (com.android.billingclient.api, v8): products with
// their offers and prices (read from the stand-in's catalogue JSON), and purchases.
package com.android.billingclient.api

import org.json.JSONArray
import org.json.JSONObject

class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("productId")
    val productType: String = json.getString("productType")
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>? =
        json.optJSONArray("subscriptionOfferDetails")?.let { a -> List(a.length()) { SubscriptionOfferDetails(a.getJSONObject(it)) } }
    val oneTimePurchaseOfferDetails: OneTimePurchaseOfferDetails? =
        json.optJSONObject("oneTimePurchaseOfferDetails")?.let(::OneTimePurchaseOfferDetails)

    class SubscriptionOfferDetails internal constructor(json: JSONObject) {
        val offerToken: String = json.getString("offerToken")
        val pricingPhases = PricingPhases(json.getJSONArray("pricingPhases"))
    }

    class PricingPhases internal constructor(json: JSONArray) {
        val pricingPhaseList: List<PricingPhase> = List(json.length()) { PricingPhase(json.getJSONObject(it)) }
    }

    class PricingPhase internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }

    class OneTimePurchaseOfferDetails internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formattedPrice")
        val priceAmountMicros: Long = json.getLong("priceAmountMicros")
        val priceCurrencyCode: String = json.getString("priceCurrencyCode")
    }
}

/**
 * Built here straight from its products, token and state; the library's Purchase is built from
 * purchase JSON and a signature.
 */
class Purchase(val products: List<String>, val purchaseToken: String, val purchaseState: Int) {
    /**
     * Lacks the library's UNSPECIFIED_STATE of 0.
     */
    object PurchaseState {
        const val PURCHASED = 1
        const val PENDING = 2
    }
}
