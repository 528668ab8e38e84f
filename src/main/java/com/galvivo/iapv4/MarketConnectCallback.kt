/*
 * Takes the subscription market response, then requests the consumable market list and, inside
 * that reply, picks the selected market, stores the market-select URL and starts a connect on the
 * store object for each consumable entry. Subscription product ids are copied onto consumable
 * entries of the same type before each store connects. Every store reports to one shared inner
 * listener, which counts replies and, once the count equals the list size, posts a single final
 * result to the outer listener through the handler. An empty list or a failed response posts
 * MarketConnectEmptyRunnable or MarketConnectFailRunnable instead, and IAPV4Impl.isInitialized
 * records the outcome.
 */
package com.galvivo.iapv4

import android.os.Handler

import com.prilerex.hiveprotocol.iapv4.Market
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Impl.IAPV4Market
import com.galvivo.iapv4.IAPV4Impl.marketSelectUrl
import com.galvivo.iapv4.IAPV4Impl.markets
import com.galvivo.iapv4.IAPV4Impl.selectedMarket
import com.galvivo.iapv4.amazon.Amazon
import com.galvivo.iapv4.google.PlayStore
import com.galvivo.iapv4.huawei.Huawei
import com.galvivo.iapv4.lebi.LebiStore
import com.galvivo.iapv4.onestore.OneStore

// Called with the subscription market response; then requests the consumable markets and connects each one.
internal class MarketConnectCallback(
    private val handler: Handler,
    internal val listener: IAPV4.IAPV4MarketInfoListener
) : (ResultAPI, Market, ArrayList<IAPV4Market>?, String?) -> Unit {
    override fun invoke(
        subscriptionResultApi : ResultAPI,
        subscriptionMarket: Market,
        subscriptionMarketList: ArrayList<IAPV4Market>?,
        marketSelectUrl: String?
    ) {
        // The consumable request starts only after the subscription reply has arrived, so both
        // lists are available inside this lambda; the URL stored later comes from this reply, not
        // from the outer marketSelectUrl parameter.
        IAPV4Network.market("consumable") { consumableResultApi: ResultAPI, consumableMarket: Market, consumableMarketList: ArrayList<IAPV4Market>?, marketSelectedUrl: String? ->
            LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET")
            // Reset on every consumable reply, whatever the outcome.
            IAPV4Impl.isMarketConnect = false
            // Both replies must succeed with non-null lists; otherwise the else branch reports
            // failure using only the consumable result.
            if (consumableMarket.response.isSuccess && consumableMarketList != null && subscriptionMarket.response.isSuccess && subscriptionMarketList != null) {
                when (consumableMarketList.size) {
                    1 -> {
                        LoggerImpl.i("[HiveIAP] Market list length: 1")
                        // With exactly one market, it is selected without reading the saved
                        // property.
                        selectedMarket = consumableMarketList[0].iapType.value
                    }
                    else -> {
                        // A null, blank or non-numeric property value falls back to 0.
                        val sp: String? = Property.INSTANCE.getValue("iapv4.selected_market")
                        val market = try {
                            if (sp?.isNotBlank() == true) Integer.parseInt(sp) else 0
                        } catch (e: NumberFormatException) {
                            0
                        }
                        // selectedMarket ends as the property value if any entry's type value
                        // matches it, else 0; e.g. property "3" with types 1 and 3 sets 0 on the
                        // first entry, then matches and breaks on the second. With an empty list
                        // the loop never runs and selectedMarket keeps its earlier value.
                        for (iapV4Market in consumableMarketList) {
                            if (iapV4Market.iapType.value == market) {
                                selectedMarket = market
                                LoggerImpl.d("[HiveIAP] match with selected market property.")
                                break
                            } else {
                                selectedMarket = 0
                            }
                        }
                        if (selectedMarket == 0) {
                            LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
                        }
                    }
                }
                LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
                val marketSelectedUrl = marketSelectedUrl
                // The parameter of invoke() shadows the imported IAPV4Impl.marketSelectUrl.
                IAPV4Impl.marketSelectUrl = marketSelectedUrl
                LoggerImpl.i("[HiveIAP] marketSelectUrl: ${IAPV4Impl.marketSelectUrl}")

                // Collects the connect results of all markets and answers the listener once every market has replied.
                val innerMarketListener = object : IAPV4.IAPV4MarketInfoListener {
                    // Holds the first type from each successful reply, in the order the replies
                    // arrive.
                    internal var marketIds = arrayListOf<IAPV4Type>()
                    // Counts every reply, failures included, so that the final answer waits for
                    // all markets.
                    internal var initializedMarketCount = 0

                    // Synchronizing on the listener object keeps the count and list updates from
                    // interleaving when replies arrive concurrently.
                    @Synchronized
                    override fun onIAPV4MarketInfo(apiResult: ResultAPI, marketId: ArrayList<IAPV4Type>?) {
                        LoggerImpl.i("[HiveIAP] onMarketListener: $apiResult, market: $marketId")
                        initializedMarketCount++
                        if (apiResult.isSuccess) {
                            // Only the first element of a successful reply's list is kept.
                            marketId?.get(0)?.let { marketIds.add(it) }
                        }
                        // E.g. three markets where one fails give a count of 3 with two ids, so a
                        // success carrying both ids is sent.
                        if (initializedMarketCount == consumableMarketList.size) {
                            // The final answer is delivered on the handler's thread, not on the
                            // thread of the last reply.
                            handler.post {
                                val response = ArrayList<IAPV4Type>(marketIds.size)
                                when (marketIds.size) {
                                    0 -> {
                                        // No market connected: initialization is marked failed and
                                        // the listener gets IAPV4FailMarketConnect with no list.
                                        IAPV4Impl.isInitialized = false
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
                                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPV4FailMarketConnect, "[HiveIAP] ResponseMarket market initialize error"), null)
                                    }
                                    1 -> {
                                        // A single connected market replaces the selection made
                                        // from the property.
                                        selectedMarket = marketIds[0].value
                                        response.add(0, marketIds[0])
                                        IAPV4Impl.isInitialized = true
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: $selectedMarket")
                                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), response)
                                        // The log sender is started only on the success paths,
                                        // after the listener has been told.
                                        IAPV4LogSender.doWork()
                                    }
                                    else -> {
                                        // With several connected markets, selectedMarket keeps the
                                        // value chosen earlier and the ids are returned in reply
                                        // order.
                                        var i = 0
                                        for (id in marketIds) {
                                            response.add(i, id)
                                            i++
                                        }
                                        IAPV4Impl.isInitialized = true
                                        LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
                                        listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), response)
                                        IAPV4LogSender.doWork()
                                    }
                                }
                            }
                        }
                    }
                }

                // With no markets the inner listener would never be called, so the empty case is
                // posted directly.
                if (consumableMarketList.isEmpty()) {
                    IAPV4Impl.isInitialized = false
                    handler.post(MarketConnectEmptyRunnable(this))
                } else {
                    for (iapV4Market: IAPV4Market in consumableMarketList) {
                        LoggerImpl.i("[HiveIAP] Market: $iapV4Market")
                        // Entries are matched by type; if several subscription entries share a
                        // type, the last one's pid list wins.
                        for (subscriptionIapV4Market: IAPV4Market in subscriptionMarketList) {
                            if (subscriptionIapV4Market.iapType == iapV4Market.iapType) {
                                iapV4Market.marketSubscriptionPidList = subscriptionIapV4Market.marketPidList
                            }
                        }
                        // Each known type hands its entry to its store object and registers that
                        // store in markets under the type value before connecting, so the registry
                        // is filled even if a connect replies at once.
                        when (iapV4Market.iapType) {
                            IAPV4Type.GOOGLE_PLAYSTORE -> {
                                PlayStore.market = iapV4Market
                                markets[IAPV4Type.GOOGLE_PLAYSTORE.value] = PlayStore
                                PlayStore.marketConnect(innerMarketListener)
                            }

                            IAPV4Type.ONESTORE -> {
                                OneStore.market = iapV4Market
                                markets[IAPV4Type.ONESTORE.value] = OneStore
                                OneStore.marketConnect(innerMarketListener)
                            }

                            IAPV4Type.HIVE_LEBI -> {
                                LebiStore.market = iapV4Market
                                markets[IAPV4Type.HIVE_LEBI.value] = LebiStore
                                LebiStore.marketConnect(innerMarketListener)
                            }

                            IAPV4Type.AMAZON_APPSTORE -> {
                                Amazon.market = iapV4Market
                                markets[IAPV4Type.AMAZON_APPSTORE.value] = Amazon
                                Amazon.marketConnect(innerMarketListener)
                            }

                            IAPV4Type.HUAWAI_APPGALLERY -> {
                                Huawei.market = iapV4Market
                                markets[IAPV4Type.HUAWAI_APPGALLERY.value] = Huawei
                                Huawei.marketConnect(innerMarketListener)
                            }

                            else -> {
                                // An unsupported type is registered as NotSupportMarket and
                                // counted as a failed reply immediately, so it advances the count
                                // without adding an id.
                                markets[iapV4Market.iapType.value] = NotSupportMarket
                                val response = ArrayList<IAPV4Type>()
                                response.add(iapV4Market.iapType)
                                innerMarketListener.onIAPV4MarketInfo(
                                    ResultAPI(
                                        ResultAPI.NOT_SUPPORTED,
                                        ResultAPI.Code.IAPV4NotSupportedMarket,
                                        "[HiveIAP] initialize not supported market"
                                    ), response
                                )
                            }
                        }
                    }
                }
            } else {
                // The failure runnable gets the consumable result even when the subscription reply
                // was the one that failed.
                IAPV4Impl.isInitialized = false
                handler.post(MarketConnectFailRunnable(this, consumableResultApi))
            }
        }
    }
}
