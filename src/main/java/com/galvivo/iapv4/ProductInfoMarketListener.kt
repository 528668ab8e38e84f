/*
 * Continues a product-info request once the market connect has answered: on success it asks the
 * store registered under selectedMarket for product info, otherwise it reports the failure with no
 * products.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.selectedMarket

internal class ProductInfoMarketListener(
    private val handler: Handler,
    private val listener: IAPV4.IAPV4ProductInfoListener,
) : IAPV4.IAPV4MarketInfoListener {
    override fun onIAPV4MarketInfo(
        result: ResultAPI,
        iapV4TypeList: ArrayList<IAPV4.IAPV4Type>?
    ) {
        if (result.isSuccess) {
            handler.post {
                // Throws if no store is registered under selectedMarket.
                markets[selectedMarket]!!.getProductInfo(listener)
            }
        } else {
            LoggerImpl.e("[HiveIAP] getProductInfo showPayment failed")
            handler.post { listener.onIAPV4ProductInfo(result, null, 0) }
        }
    }
}
