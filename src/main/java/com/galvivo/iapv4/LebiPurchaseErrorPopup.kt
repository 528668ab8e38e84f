/*
 * Forwards the stored result, with no market list, to the outer runnable's listener when invoked.
 */
package com.galvivo.iapv4

import com.galvivo.ResultAPI

internal class LebiPurchaseErrorPopup(
    private val outer: ShowMarketSelectionRunnable,
    private val result: ResultAPI,
) : () -> Unit {
    override fun invoke() {
        outer.listener.onIAPV4MarketInfo(result, null)
    }
}
