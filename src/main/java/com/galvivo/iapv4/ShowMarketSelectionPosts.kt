package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI

// The answers ShowMarketSelectionRunnable posts to the main thread for the game's listener.

/** The page closed without a choice (back key, or no URL came back). */
internal class PostNullUrl(private val outer: ShowMarketSelectionRunnable) : Runnable {
    override fun run() {
        outer.listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect, "[HiveIAP] showPayment closed without a market"),
            null
        )
    }
}

/** A choice (or a cancel) came back; only a success carries the chosen market. */
internal class PostMarketResult(
    private val outer: ShowMarketSelectionRunnable,
    private val result: ResultAPI,
    private val list: ArrayList<IAPV4.IAPV4Type>
) : Runnable {
    override fun run() {
        outer.listener.onIAPV4MarketInfo(result, if (result.isSuccess) list else null)
    }
}

/** The page's answer could not be read or the choice not stored. */
internal class PostSchemeError(private val outer: ShowMarketSelectionRunnable, private val e: Exception) : Runnable {
    override fun run() {
        outer.listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4CancelMarketSelect, "[HiveIAP] showPayment scheme error: $e"),
            null
        )
    }
}
