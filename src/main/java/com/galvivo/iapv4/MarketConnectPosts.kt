package com.galvivo.iapv4

import com.galvivo.ResultAPI

// The failures MarketConnectCallback posts to the main thread for the game's listener.

/** The server listed no market for this app. */
internal class MarketConnectEmptyRunnable(private val outer: MarketConnectCallback) : Runnable {
    override fun run() {
        outer.listener.onIAPV4MarketInfo(
            ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4EmptyMarketList, "[HiveIAP] market list is empty"),
            null
        )
    }
}

/** A market request failed; the game gets its result. */
internal class MarketConnectFailRunnable(private val outer: MarketConnectCallback, private val result: ResultAPI) : Runnable {
    override fun run() {
        outer.listener.onIAPV4MarketInfo(result, null)
    }
}
