package com.galvivo.iapv4

import android.net.Uri
import android.os.Handler
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import com.galvivo.standalone.HiveLifecycle

internal class ShowMarketSelectionRunnable(private val selectUrl: String, private val body: String, internal val listener: IAPV4.IAPV4MarketInfoListener, private val handler: Handler) : Runnable {
    override fun run() {
        IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, selectUrl, body) {
            // This is reset before any early return, so every way of closing the dialog clears it.
            IAPV4Impl.isShowPayment = false

            var result: ResultAPI? = null
            var marketType: IAPV4Type? = null

            if (it.isBlank()) {
                // The dialog gives "" when it closes without a URL (back key); that is reported
                // through PostNullUrl rather than through the parsing path below, so the listener
                // is still called.
                handler.post(PostNullUrl(this))
                return@IAPWebViewDialog
            }

            try {
                val uri = Uri.parse(it)
                val scheme = uri.scheme
                val host = uri.host
                // Only the "c2s://marketSelectResult" callback carries the user's market choice
                if ("c2s" != scheme || "marketSelectResult" != host) {
                    // Any other URL returns without posting anything, so the listener is not
                    // called for it.
                    return@IAPWebViewDialog
                }

                val queryParameterName = "result"
                val queryParameterValue = uri.getQueryParameter(queryParameterName)
                LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryParameterValue")
                if ("apple" == queryParameterValue) {
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                    marketType = IAPV4Type.APPLE_APPSTORE
                } else if ("google" == queryParameterValue) {
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                    marketType = IAPV4Type.GOOGLE_PLAYSTORE
                } else if ("lebi" == queryParameterValue) {
                    // Lebi purchases require a signed-in account
                    if (HiveLifecycle.account.uid.isNullOrBlank()) {
                        // The failure, with an empty message, goes out through
                        // LebiPurchaseErrorPopup from the dialog rather than being posted to
                        // handler here. No market is saved.
                        result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPV4NeedSignIn, "")
                        LebiStorePurchaseErrorDialog(HiveActivity.recentActivity, LebiPurchaseErrorPopup(this@ShowMarketSelectionRunnable, result)).show()
                        return@IAPWebViewDialog
                    }
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                    marketType = IAPV4Type.HIVE_LEBI
                } else if ("onestore" == queryParameterValue) {
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: onestore")
                    marketType = IAPV4Type.ONESTORE
                } else if ("amazon" == queryParameterValue) {
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: amazon")
                    marketType = IAPV4Type.AMAZON_APPSTORE
                } else if ("huawei" == queryParameterValue) {
                    result = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: huawei")
                    marketType = IAPV4Type.HUAWAI_APPGALLERY
                } else {
                    result = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect, "[HiveIAP] showPayment scheme fail: $queryParameterValue")
                }

                // Holds at most one market. It stays empty on failure, so the listener then gets
                // an empty list.
                val selectMarketList = ArrayList<IAPV4Type>()
                if (result.isSuccess && marketType != null) {
                    selectMarketList.add(marketType)
                    // The numeric value is kept in IAPV4Impl and written to the property file as a
                    // string, so the choice is still there in a later session.
                    IAPV4Impl.selectedMarket = selectMarketList[0].value
                    Property.INSTANCE.setValue("iapv4.selected_market", IAPV4Impl.selectedMarket.toString())
                    Property.INSTANCE.writeProperties()
                }

                handler.post(PostMarketResult(this@ShowMarketSelectionRunnable, result, selectMarketList))
            } catch (e: Exception) {
                LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
                // Any exception while parsing or mapping reaches the listener through
                // PostSchemeError, with the exception.
                handler.post(PostSchemeError(this@ShowMarketSelectionRunnable, e))
            }
        }.show()
    }
}
