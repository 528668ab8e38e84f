/*
 * One shared instance stands for every unsupported market. Each of the four required operations
 * logs a warning and calls its listener at once, on the caller's thread, with notSupported() and
 * null data. The other operations keep the base class's NOT_SUPPORTED answers.
 */
package com.galvivo.iapv2

import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import unnamed.IAPV2Impl

/** The placeholder for a market this SDK cannot sell through: every call answers NOT_SUPPORTED. */
object IAPV2NotSupportMarket : IAPV2BaseMarketAPI() {
    override fun initialize(listener: IAP.IAPMarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        listener.onIAPMarketInfo(notSupported(), null)
    }

    override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket getShopInfo")
        listener.onIAPShopInfo(notSupported(), null, 0)
    }

    override fun purchase(pid: String, listener: IAPV2Impl.InternalPurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        // Both the purchase data arguments are null, so listeners must accept null here.
        listener.onIAPPurchase(notSupported(), null, null)
    }

    override fun restore(listener: IAPV2Impl.InternalRestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.onIAPRestore(notSupported(), null, null, null, null)
    }
}
