package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.analytics.logger.LoggerImpl
import com.prilerex.hiveprotocol.iapv4.Purchase

/**
 * Answer of a purchase request. A purchase or restore log with a receipt that the server did not
 * take (no answer, or a result that sendAnalyticsRevenue does not accept) is queued in
 * IAPV4LogSender to be sent again; a taken one sends its revenue event. Other requests are only
 * logged.
 */
internal class IAPV4NetworkPurchaseCallback(
    private val receipt: IAPV4.IAPV4Receipt?,
    private val cmd: IAPV4Network.REQUEST_NETWORK_API
) : (Purchase) -> Unit {
    override fun invoke(purchase: Purchase) {
        val response = purchase.response
        LoggerImpl.i("[HiveIAPNetwork] ${cmd.value} answered: ${response.iapV4Result} ${response.iapV4ResultMsg}")
        if (cmd != IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE || receipt == null) return

        val revenue = IAPV4Impl.createAnalyticsRevenue(receipt)
        if (response.iapV4Result == -1 || !IAPV4Network.sendAnalyticsRevenue(response.iapV4Result, revenue)) {
            IAPV4LogSender.offer(purchase.requestUrl, purchase.requestBody, revenue)
        }
    }
}
