/*
 * Adapts one Huawei ProductInfo to MarketProduct, copying each field once at construction.
 */
package com.galvivo.iapv4.huawei

import com.galvivo.iapv4.MarketProduct
import com.huawei.hms.iap.entity.ProductInfo

/** A Huawei AppGallery product; its price comes in micros. */
class HuaweiStoreProduct(val huaweiProduct: ProductInfo) : MarketProduct() {
    override val marketPid: String = huaweiProduct.productId
    /**
     * Micros to units: 990000 gives 0.99.
     */
    override val marketPrice: Double = huaweiProduct.microsPrice / 1_000_000.0
    /**
     * Missing text fields become empty strings rather than null.
     */
    override val marketCurrency: String = huaweiProduct.currency ?: ""
    override val marketTitle: String = huaweiProduct.productName ?: ""
    override val marketDescription: String = huaweiProduct.productDesc ?: ""
}
