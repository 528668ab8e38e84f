/*
 * Finishes each transaction in marketPidList on the currently selected market, one at a time. The
 * calling thread blocks on a latch until each callback arrives. It then gives the listener, in a
 * single call, two parallel lists: results and pids, where the same index pairs a result with its
 * pid.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch

class TransactionMultiFinishTask(private val marketPidList: ArrayList<String>, private val listener: IAPV4.IAPV4TransactionMultiFinishListener) : Callable<Void> {
    var resultAPIList: ArrayList<ResultAPI>
    var resultMarketPidList: ArrayList<String>

    override fun call(): Void? {
        for (pid in marketPidList) {
            // Finish transactions one by one, waiting for each callback before the next
            val latch = CountDownLatch(1)
            // The market is looked up again for each pid, so a change to selectedMarket during the
            // run affects the remaining pids.
            val api = IAPV4Impl.markets[IAPV4Impl.selectedMarket] as BaseMarketAPI
            api.transactionFinish(pid, object : IAPV4.IAPV4TransactionFinishListener {
                override fun onIAPV4TransactionFinish(result: ResultAPI, marketPid: String) {
                    resultAPIList.add(result)
                    resultMarketPidList.add(marketPid)
                    latch.countDown()
                }
            })

            try {
                latch.await()
            } catch (e: Exception) {
                // An interrupted wait records RESPONSE_FAIL with IAPV4ResponseError for this pid
                // and moves on to the next one.
                resultAPIList.add(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPV4ResponseError))
                resultMarketPidList.add(pid)
            }
        }
        // An empty marketPidList reaches here at once, and the listener gets two empty lists.
        listener.onIAPV4TransactionMultiFinish(resultAPIList, resultMarketPidList)
        return null
    }

    init {
        resultAPIList = ArrayList()
        resultMarketPidList = ArrayList()
    }
}
