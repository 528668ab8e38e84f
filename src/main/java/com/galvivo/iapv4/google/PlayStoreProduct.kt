package com.galvivo.iapv4.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import com.galvivo.iapv4.MarketProduct

/**
 * A Play Store product. Built from its sku details, or (v2) from the bare pid when the store did
 * not describe it, in which case it has no price and cannot be launched.
 */
class PlayStoreProduct private constructor(
    val productId: String,
    val type: String,
    val skuDetails: SkuDetails?,
    val priceCurrencyCode: String,
    val priceAmountMicros: Long
) : MarketProduct() {

    constructor(details: PlayStoreSkuDetails) : this(
        details.sku, details.mItemType, details, details.price_currency_code, details.price_amount_micros
    )

    constructor(pid: String) : this(pid, BillingClient.SkuType.INAPP, null, "", 0L)

    override val marketPid: String get() = productId
    override val marketPrice: Double get() = priceAmountMicros / 1_000_000.0
    override val marketCurrency: String get() = priceCurrencyCode
    override val marketTitle: String get() = skuDetails?.title ?: ""
    override val marketDescription: String get() = skuDetails?.description ?: ""

    override fun toString(): String = "PlayStoreProduct(type:$type): ${skuDetails?.originalJson ?: productId}"
}
