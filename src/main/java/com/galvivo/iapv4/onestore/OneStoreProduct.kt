package com.galvivo.iapv4.onestore

import com.galvivo.iapv4.MarketProduct
import com.onestore.iap.api.ProductDetail

/** A ONE store product. ONE store sells in won, and gives the price as a whole-number string. */
class OneStoreProduct(val productDetail: ProductDetail) : MarketProduct() {
    val id: String = productDetail.productId
    val price: String = productDetail.price ?: ""

    override val marketPid: String get() = id
    override val marketPrice: Double = price.toDoubleOrNull() ?: 0.0
    override val marketCurrency: String = "KRW"
    override val marketTitle: String = productDetail.title ?: ""
    override val marketDescription: String = ""
}
