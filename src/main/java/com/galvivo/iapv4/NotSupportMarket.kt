/*
 * Market backend for when no store is supported. Each operation logs a warning and calls its
 * listener straight away, on the calling thread. Every call reports NOT_SUPPORTED with code
 * IAPV4NotSupportedMarket and an empty payload: null for objects and 0 for numbers. It holds no
 * state, so calls may come in any order.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl

object NotSupportMarket : BaseMarketAPI() {
    override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket initialize")
        // Gives no market info (null), so callers get only the failure result.
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket shopInfo")
        // Product list is null and the trailing count is 0.
        listener.onIAPV4ProductInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null, 0)
    }

    override fun purchase(marketPid: String, additionalInfo: String?, listener: IAPV4.IAPV4PurchaseListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket purchase")
        listener.onIAPV4Purchase(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    override fun restore(listener: IAPV4.IAPV4RestoreListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket restore")
        listener.onIAPV4Restore(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    override fun transactionFinish(marketPid: String, listener: IAPV4.IAPV4TransactionFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionFinish")
        // The requested marketPid is echoed back so the caller can match the failure to its
        // transaction.
        listener.onIAPV4TransactionFinish(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), marketPid)
    }

    /**
     * Gives one failure per pid, for example three pids give three results. An empty list still
     * gives one result, so then the two lists the listener receives differ in size (1 result, 0
     * pids).
     */
    override fun transactionMultiFinish(marketPidList: ArrayList<String>, listener: IAPV4.IAPV4TransactionMultiFinishListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket transactionMultiFinish")
        val result = ArrayList<ResultAPI>()
        if (!marketPidList.isNullOrEmpty()) {
            for (index in 0 until marketPidList.size) {
                result.add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
            }
        } else {
            result.add(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"))
        }
        listener.onIAPV4TransactionMultiFinish(result, marketPidList)
    }

    override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket balance")
        // Balance is reported as 0 together with the failure.
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }

    override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showPayment")
        // Market selection reports through the same listener and payload as marketConnect.
        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), null)
    }

    override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
        LoggerImpl.w("[HiveIAP] NotSupportMarket showCharge")
        // Charging reports through the balance listener, with 0.
        listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPV4NotSupportedMarket, "[HiveIAP] HIVEIAP_NOT_SUPPORTED"), 0)
    }
}
