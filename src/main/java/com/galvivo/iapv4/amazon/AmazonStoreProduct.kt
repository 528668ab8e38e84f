package com.galvivo.iapv4.amazon

import com.amazon.device.iap.model.Product
import com.galvivo.iapv4.MarketProduct

/**
 * An Amazon Appstore product. Amazon gives the price only as display text (e.g. "$0.99"), so the
 * amount is the number in it and the currency the marketplace's, taken from its symbol.
 */
class AmazonStoreProduct(val amazonProduct: Product) : MarketProduct() {
    override val marketPid: String = amazonProduct.sku
    override val marketPrice: Double = parsePrice(amazonProduct.price)
    override val marketCurrency: String = currencyOf(amazonProduct.price)
    override val marketTitle: String = amazonProduct.title ?: ""
    override val marketDescription: String = amazonProduct.description ?: ""

    private companion object {
        fun parsePrice(price: String?): Double =
            price?.replace(Regex("[^0-9.,]"), "")?.replace(",", "")?.toDoubleOrNull() ?: 0.0

        fun currencyOf(price: String?): String {
            val symbol = price?.replace(Regex("[0-9.,\\s]"), "") ?: ""
            return when (symbol) {
                "$", "US$" -> "USD"
                "€" -> "EUR"
                "£" -> "GBP"
                "¥", "JP¥" -> "JPY"
                "₩" -> "KRW"
                else -> symbol
            }
        }
    }
}
