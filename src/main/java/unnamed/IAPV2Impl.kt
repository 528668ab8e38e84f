/*
 * Routes in-app purchase calls to one of several store back ends, chosen per device. initialize
 * asks the server for the market list and builds an IAPV2Market for each entry. It registers each
 * supported store in the markets SparseArray, keyed by IAPType value, and starts it; SDKListener
 * waits for every market's answer before reporting. selectedMarket, shared by every public call,
 * comes from the stored property, is fixed when only one market succeeds, or is picked by the user
 * in a web view dialog and then stored. Shop, purchase, restore, balance and charge calls pass
 * checkParams, are delegated to the selected store, and have their results handed to listeners,
 * with successful products sent to analytics; TransactionInfo keeps Transaction records persisted
 * in a property.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.SparseArray
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.iapv2.IAPV2BaseMarketAPI
import com.galvivo.iapv2.IAPV2Network
import com.galvivo.iapv2.IAPV2NotSupportMarket
import com.galvivo.iapv2.google.PlayStore
import com.galvivo.iapv2.lebi.LebiStore
import com.galvivo.iapv4.IAPWebViewDialog
import com.galvivo.iapv4.MarketProduct
import com.galvivo.iapv4.lebi.LebiStorePurchaseErrorDialog
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as the facade and, through IAPV2BaseMarketAPI, offers the same API as each store it
 * delegates to. A selectedMarket of 0 means no store is chosen yet, and calls that need one either
 * fail or start market selection.
 */
object IAPV2Impl : IAPV2BaseMarketAPI() {
  /**
   * Set by onPause and cleared by onResume.
   */
  private var isPause = false
  /**
   * Lets only one market selection dialog be open at a time; it is set before the dialog is shown
   * and cleared first thing in the dialog's callback.
   */
  private var isShowPayment = false
  /**
   * IAPType value of the store used by later calls, 0 when none. Only this object writes it, and
   * onDestroy resets it to 0.
   */
  var selectedMarket = 0
    private set
  /**
   * Store implementations keyed by IAPType value. Unsupported market types map to
   * IAPV2NotSupportMarket, so a lookup by a server-sent id still finds an entry.
   */
  private val markets = SparseArray<IAPV2BaseMarketAPI>()
  /**
   * URL of the market selection web page, taken from the market response; showMarketSelection
   * fails with IAPEmptyMarketURL while it is null or blank.
   */
  private var marketSelectUrl: String? = null

  /**
   * Precondition: AuthImpl or AuthV4Impl must be set up first, otherwise the listener gets
   * IAPNotInitialize on the main thread. On a good market response the result arrives once,
   * through SDKListener, after every listed market has answered.
   */
  override fun initialize(listener: IAP.IAPMarketInfoListener) {
    LoggerImpl.v("[HiveIAP] initialize")
    val handler = Handler(Looper.getMainLooper())
    if (!AuthImpl.isInitialize() && !AuthV4Impl.isSetup) {
      isInitialized = false
      handler.post(NotInitializedRunnable(listener))
      return
    }
    // The callback receives the result, the raw response, the parsed IAPV2Market list and the
    // selection URL.
    IAPV2Network.market { resultAPI, responseMarket, marketList, selectUrl ->
      LoggerImpl.i("[HiveIAP] onRequestNetworkTaskListener REQUEST_MARKET: $resultAPI")
      if (responseMarket.response.isSuccess && marketList != null) {
        // With several markets, the id stored by a previous selection is tried. A missing, blank
        // or non-numeric stored value becomes 0, which matches no market.
        if (marketList.size != 1) {
          // 저장된 마켓 선택기록이 있다면 곧 바로 마켓을 선택 사용
          val storedMarketValue = Property.INSTANCE.getValue("iap.selected_market")
          val storedMarketId = if (storedMarketValue != null && storedMarketValue.isNotBlank()) {
            try {
              storedMarketValue.toInt()
            } catch (e: NumberFormatException) {
              0
            }
          } else {
            0
          }
          // selectedMarket keeps the stored id only if some market in the list has it. Otherwise
          // it ends at 0, and the user is asked later through showMarketSelection.
          for (market in marketList) {
            if (market.iapType.value == storedMarketId) {
              selectedMarket = storedMarketId
              LoggerImpl.d("[HiveIAP] match with selected market property.")
              break
            }
            selectedMarket = 0
          }
          if (selectedMarket == 0) {
            LoggerImpl.d("[HiveIAP] mismatch between response market ids and selected market property.")
          }
        } else {
          LoggerImpl.i("[HiveIAP] Market list length: ${marketList.size}")
          // A single market is selected outright, before its store has finished initializing.
          marketList[0].iapType?.let { selectedMarket = it.value }
        }
        LoggerImpl.i("[HiveIAP] selectedMarket: $selectedMarket")
        marketSelectUrl = selectUrl
        LoggerImpl.i("[HiveIAP] marketSelectUrl: $marketSelectUrl")
        // One SDKListener is shared by all markets so it can count their answers against
        // marketList.size.
        val listenerInner = SDKListener(listener, marketList, handler)
        // Each store gets its IAPV2Market and is registered before its initialize call, so the map
        // already holds it when its answer comes back.
        for (market in marketList) {
          LoggerImpl.i("[HiveIAP] Market: $market")
          when (market.iapType) {
            IAP.IAPType.GOOGLE_PLAYSTORE -> {
              PlayStore.market = market
              markets.put(
                IAP.IAPType.GOOGLE_PLAYSTORE.value,
                PlayStore)
              PlayStore.initialize(listenerInner)
            }
            IAP.IAPType.HIVE_LEBI -> {
              LebiStore.market = market
              markets.put(
                IAP.IAPType.HIVE_LEBI.value,
                LebiStore)
              LebiStore.initialize(listenerInner)
            }
            else -> {
              // Unsupported types are answered at once with NOT_SUPPORTED. The answer still counts
              // toward SDKListener's total but adds no market id.
              val marketType = ArrayList<IAP.IAPType>()
              market.iapType?.let {
                markets.put(it.value, IAPV2NotSupportMarket)
                marketType.add(it)
              }
              listenerInner.onIAPMarketInfo(ResultAPI(
                ResultAPI.NOT_SUPPORTED, ResultAPI.Code.IAPNotSupportedMarket, "[HiveIAP] initialize not supported market"),
                marketType)
            }
          }
        }
      } else {
        // A failed response or a missing list is reported with the network result and no markets,
        // posted to the main thread.
        isInitialized = false
        handler.post {
          LoggerImpl.w("[HiveIAP] onMarketListener: ResponseMarket instance error $resultAPI")
          listener.onIAPMarketInfo(resultAPI, null)
        }
      }
    }
  }

  /**
   * Validates the call, then loads the shop for locationCode from the selected store. With no
   * store selected, it first runs showMarketSelection and then continues on the chosen store.
   * Early failures are posted to the main thread with a null list and 0.
   */
  override fun getShopInfo(locationCode: String, listener: IAP.IAPShopInfoListener) {
    LoggerImpl.v("[HiveIAP] shopInfo locationCode: $locationCode")
    val handler = Handler(Looper.getMainLooper())
    val resultAPI = checkParams("shopInfo", listener)
    if (resultAPI.isFailure) {
      handler.post(ShopInfoFailureRunnable(listener, resultAPI))

    } else if (locationCode.isBlank()) {
      LoggerImpl.e("[HiveIAP] shopInfo locationCode is empty")
      handler.post(ShopInfoEmptyLocationRunnable(listener))

    } else {
      // Upper-cased with a fixed locale, so "kr" becomes "KR" regardless of device language.
      val code = locationCode.uppercase(Locale.US)
      if (selectedMarket == 0) {
        LoggerImpl.v("[HiveIAP] no selected market")
        // checkParams has passed, so IAP is initialized here; the selection answers either at once
        // or after the user picks in the dialog.
        showMarketSelection(object : IAP.IAPMarketInfoListener {
          override fun onIAPMarketInfo(result: ResultAPI, marketList: ArrayList<IAP.IAPType>?) {
            if (result.isSuccess) {
              // showMarketSelection sets selectedMarket before it reports success, so this lookup
              // uses the chosen store.
              handler.post { markets.get(selectedMarket).getShopInfo(code, listener) }
            } else {
              LoggerImpl.e("[HiveIAP] shopInfo showPayment failed")
              handler.post { listener.onIAPShopInfo(result, null, 0) }
            }
          }
        })
      } else {
        markets.get(selectedMarket).getShopInfo(code, listener)
      }
    }
  }

  /**
   * Public entry that wraps the receipt listener, so additionalInfo comes back inside the
   * IAPReceipt.
   */
  fun purchase(pid: String, additionalInfo: String?, listener: IAP.IAPPurchaseReceiptListener) {
    purchase(pid, InternalPurchaseListener(additionalInfo, listener))
  }

  /**
   * Checks run in this order: common parameters, a non-blank pid, a selected market, and product
   * info already loaded by getShopInfo. Each failure ends through onPurchaseFinish. The store's
   * own purchase starts only after the server accepts a purchase check carrying pid, price and
   * currency.
   */
  override fun purchase(pid: String, listener: InternalPurchaseListener) {
    LoggerImpl.v("[HiveIAP] purchase pid: $pid, additionalInfo: ${listener.additionalInfo}")
    val resultAPI = checkParams("purchase", listener)
    if (resultAPI.isFailure) {
      onPurchaseFinish(resultAPI, null, listener)

    } else if (pid.isBlank()) {
      LoggerImpl.e("[HiveIAP] purchase pid is empty")
      onPurchaseFinish(
        ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyMarketPID, "[HiveIAP] " +
          "purchase need pid"),
        null, listener)

    } else if (selectedMarket == 0) {
      LoggerImpl.w("[HiveIAP] purchase no selected market")
      onPurchaseFinish(
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] " +
          "purchase need initialize, shop or showPayment API"),
        null, listener)
    } else {
      // Null when the selected market's shop has not been loaded or does not contain this pid.
      val marketProduct = markets[selectedMarket].getProductInfo(pid)
      if (marketProduct == null) {
        LoggerImpl.e("[HiveIAP] purchase check error: need shop info for pid: $pid")
        onPurchaseFinish(
          ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPEmptyProduct, "[HiveIAP] " +
            "purchase check error: need shop info for pid: $pid"),
          null, listener)
      } else {
        val params = JSONObject()
        try {
          params.put("pid", pid)
          params.put("price", marketProduct.price)
          params.put("currency", marketProduct.currency)
        } catch (e: JSONException) {
          LoggerImpl.e("[HiveIAP] purchase pid error")
          onPurchaseFinish(
            ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPPurchaseParamJsonException,
              "[HiveIAP] purchase pid error: $pid"),
            null, listener)
          return
        }
        // The server check must succeed before the store flow starts; a failed check goes straight
        // to onPurchaseFinish with no product.
        IAPV2Network.purchaseCheck(params) { purchaseCheckResult, _ ->
          if (purchaseCheckResult.isSuccess) {
            // The same InternalPurchaseListener is passed on, so additionalInfo reaches the final
            // receipt.
            markets[selectedMarket].purchase(pid, listener)
          } else {
            onPurchaseFinish(purchaseCheckResult, null, listener)
          }
        }
      }
    }
  }

  /**
   * Public entry that adapts the receipt listener for restore.
   */
  fun restoreReceipt(listener: IAP.IAPRestoreReceiptListener) {
    restore(InternalRestoreListener(listener))
  }

  /**
   * Restores through the selected store after the same checks as purchase, minus the pid and
   * product checks. Failures end through onRestoreFinish with no products.
   */
  override fun restore(listener: InternalRestoreListener) {
    LoggerImpl.v("[HiveIAP] restore")
    val resultAPI = checkParams("restore", listener)
    if (resultAPI.isFailure) {
      onRestoreFinish(resultAPI, null, listener)

    } else if (selectedMarket == 0) {
      LoggerImpl.w("[HiveIAP] purchase no selected market")
      onRestoreFinish(
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] " +
          "restore need initialize, shop or showPayment API"),
        null, listener)
    } else {
      markets.get(selectedMarket).restore(listener)
    }
  }

  /**
   * Reports a market choice to the listener. An uninitialized state fails. An already selected
   * market that maps to a known IAPType succeeds at once. Otherwise a blank URL or an open dialog
   * fails, and if neither applies the selection page opens. Early results are delivered on the
   * calling thread; dialog results are posted to the main thread.
   */
  override fun showMarketSelection(listener: IAP.IAPMarketInfoListener) {
    LoggerImpl.v("[HiveIAP] showMarketSelection")
    // Read once, so the checks and the dialog use the same URL.
    val marketSelectionUrl = marketSelectUrl
    if (!isInitialized) {
      LoggerImpl.e("[HiveIAP] showMarketSelection need initialize")
      listener.onIAPMarketInfo(ResultAPI(
        ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] showMarketSelection need initialize"),
        null)
      return
    }
    if (selectedMarket != 0) {
      LoggerImpl.i("[HiveIAP] showMarketSelection auto selected: $selectedMarket")
      val iapTypes = ArrayList<IAP.IAPType>()
      // A selected id that marketIdToIAPType does not know falls through to the dialog instead of
      // returning.
      val marketType = IAPV2Market.marketIdToIAPType(selectedMarket)
      if (marketType != null) {
        iapTypes.add(marketType)
        listener.onIAPMarketInfo(ResultAPI(
          ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), iapTypes)
        return
      }
    }
    if (marketSelectionUrl == null || marketSelectionUrl.isBlank()) {
      listener.onIAPMarketInfo(
        ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPEmptyMarketURL,
          "Market selection URL is empty or null"), null)

    } else if (isShowPayment) {
      listener.onIAPMarketInfo(ResultAPI(
        ResultAPI.IN_PROGRESS, ResultAPI.Code.IAPInProgressMarketSelection, "ShowPayment is already in progress"),
        null)
    } else {
      isShowPayment = true
      val gameLanguage = ConfigurationImpl.getHiveLanguage()
      val systemLanguage = Android.language
      val params = JSONObject()
      try {
        // Blank or null languages are sent as empty strings. A JSON failure is only logged, and
        // the dialog opens with whatever params already holds.
        put(params, HiveKeys.KEY_game_language, if (gameLanguage.isNullOrBlank()) "" else gameLanguage)
        put(params, HiveKeys.KEY_language, if (systemLanguage.isNullOrBlank()) "" else systemLanguage)
      } catch (e: JSONException) {
        LoggerImpl.w("[HiveIAP] showPayment create param failed, json exception. : $e")
      }
      val handler = Handler(Looper.getMainLooper())
      IAPWebViewDialog(IAPWebViewDialog.ACTION_TYPE.ACTION_PAYMENT, marketSelectionUrl, params.toString()) { schemeData ->
        isShowPayment = false
        // The dialog gives "" when closed without a URL (back key): that takes the else branch,
        // so the listener is still called.
        if (!schemeData.isNullOrBlank()) {
          try {
            val uri = Uri.parse(schemeData)
            val scheme = uri.scheme
            val host = uri.host
            // Only this scheme and host are handled; the result query parameter names the market.
            if ("c2s" == scheme && "marketSelectResult" == host) {
              var resultAPI: ResultAPI
              val queryMarketName = uri.getQueryParameter("result")
              LoggerImpl.d("[HiveIAP] HiveIAPActivity queryParameterName : $queryMarketName")
              var marketType: IAP.IAPType? = null
              when {
                "apple" == queryMarketName -> {
                  resultAPI = ResultAPI(
                    ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: apple")
                  marketType = IAP.IAPType.APPLE_APPSTORE
                }
                "google" == queryMarketName -> {
                  resultAPI = ResultAPI(
                    ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: google")
                  marketType = IAP.IAPType.GOOGLE_PLAYSTORE
                }
                "lebi" == queryMarketName -> {
                  // Lebi needs a logged-in account. Without a uid, an error dialog is shown, no
                  // market is stored, and the listener gets IAPNeedLogin only when that dialog
                  // calls back.
                  val account = AuthV4Impl.getAccountV4()
                  if (account.uid.isNullOrBlank()) {
                    resultAPI = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "")
                    val dialog = LebiStorePurchaseErrorDialog(
                      HiveActivity.getRecentActivity()) {
                      listener.onIAPMarketInfo(resultAPI, null)
                    }
                    dialog.show()
                    return@IAPWebViewDialog
                  } else {
                    resultAPI = ResultAPI(
                      ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] showPayment scheme success: lebi")
                    marketType = IAP.IAPType.HIVE_LEBI
                  }
                }
                else -> {
                  // Any other result value, or a missing one, is reported as IAPFailPayment.
                  resultAPI = ResultAPI(
                    ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme fail: $queryMarketName")
                }
              }
              val marketIds = ArrayList<IAP.IAPType>()
              // A successful choice becomes selectedMarket and is saved under iap.selected_market,
              // so initialize can reuse it on later launches.
              if (resultAPI.isSuccess && marketType != null) {
                marketIds.add(marketType)
                selectedMarket = marketIds[0].value
                Property.INSTANCE.setValue("iap.selected_market", selectedMarket.toString())
                Property.INSTANCE.writeProperties()
              }
              handler.post {
                if (resultAPI.isSuccess) {
                  listener.onIAPMarketInfo(resultAPI, marketIds)
                } else {
                  listener.onIAPMarketInfo(resultAPI, null)
                }
              }
            }
          } catch (e: Exception) {
            // Parse or property errors are reported as IAPFailPayment on the main thread.
            LoggerImpl.w("[HiveIAP] HiveIAPActivity url scheme error: $e")
            handler.post {
              listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment,
                "[HiveIAP] showPayment scheme fail: $e"),
                null)
            }
          }
        } else {
          handler.post {
            listener.onIAPMarketInfo(ResultAPI(
              ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPFailPayment, "[HiveIAP] showPayment scheme is null"),
              null)
          }
        }
      }.show()
    }
  }

  /**
   * Answers failures directly on the calling thread with a balance of 0; otherwise it delegates to
   * the selected store.
   */
  override fun getBalanceInfo(listener: IAP.IAPBalanceInfoListener) {
    LoggerImpl.v("[HiveIAP] getBalanceInfo")
    val resultAPI = checkParams("balance", listener)
    if (resultAPI.isFailure) {
      listener.onIAPBalance(resultAPI, 0)

    } else if (selectedMarket == 0) {
      LoggerImpl.w("[HiveIAP] balance no selected market")
      listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] " +
        "getBalanceInfo need initialize, shop or showPayment API"), 0)

    } else {
      markets.get(selectedMarket).getBalanceInfo(listener)
    }
  }

  /**
   * Applies the same checks and failure values as getBalanceInfo before delegating to the selected
   * store.
   */
  override fun showCharge(listener: IAP.IAPBalanceInfoListener) {
    LoggerImpl.v("[HiveIAP] showCharge")
    val resultAPI = checkParams("showCharge", listener)
    if (resultAPI.isFailure) {
      listener.onIAPBalance(resultAPI, 0)

    } else if (selectedMarket == 0) {
      LoggerImpl.w("[HiveIAP] showCharge no selected market")
      listener.onIAPBalance(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.IAPNotSelectedMarket, "[HiveIAP] " +
        "showCharge need initialize, shop or showPayment API"), 0)

    } else {
      markets.get(selectedMarket).showCharge(listener)
    }
  }

  /**
   * super runs first here, while onPause calls super last, so stores resume after the base class
   * and pause before it. Stores receive these events only while initialized.
   */
  override fun onResume(activity: Activity) {
    super.onResume(activity)
    isPause = false
    if (isInitialized()) {
      LoggerImpl.v("[HiveIAP] resume")
      for (i in 0 until markets.size()) {
        markets.valueAt(i)?.onResume(activity)
      }
    }
  }

  override fun onPause(activity: Activity) {
    isPause = true
    if (isInitialized()) {
      LoggerImpl.v("[HiveIAP] pause")
      for (i in 0 until markets.size()) {
        markets.valueAt(i)?.onPause(activity)
      }
    }
    super.onPause(activity)
  }

  /**
   * Every registered store is destroyed, even when not initialized. Clearing selectedMarket and
   * isInitialized means initialize must run again, and it then reapplies the stored selection.
   */
  override fun onDestroy(activity: Activity) {
    LoggerImpl.v("[HiveIAP] destroy")
    for (i in 0 until markets.size()) {
      markets.valueAt(i)?.onDestroy(activity)
    }
    selectedMarket = 0
    isInitialized = false
    super.onDestroy(activity)
  }

  /**
   * While initialized, every registered store receives the same activity result before the base
   * class does.
   */
  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
    if (isInitialized()) {
      LoggerImpl.v("[HiveIAP] onActivityResult")
      for (i in 0 until markets.size()) {
        markets.valueAt(i)?.onActivityResult(activity, requestCode, resultCode, intent)
      }
    }
    super.onActivityResult(activity, requestCode, resultCode, intent)
  }

  /**
   * Shared gate for public calls, checked in order: listener present, IAP initialized, an access
   * token on AuthImpl's account, and, when a market is selected, that its store exists and is
   * initialized. With no market selected, the last check is skipped, so getShopInfo can go on to
   * market selection.
   */
  private fun checkParams(apiName: String, listener: Any?): ResultAPI {
    LoggerImpl.i("[HiveIAP] checkParams: $apiName")
    if (listener == null) {
      LoggerImpl.e("[HiveIAP] $apiName listener is null")
      return ResultAPI(
        ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $apiName listener is null")

    } else if (!isInitialized()) {
      LoggerImpl.e("[HiveIAP] $apiName need initialize")
      return ResultAPI(
        ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $apiName need initialize")

    } else if (AuthImpl.account.accessToken.isNullOrBlank()) {
      LoggerImpl.e("[HiveIAP] $apiName need login")
      return ResultAPI(
        ResultAPI.INVALID_SESSION, ResultAPI.Code.IAPNeedLogin, "[HiveIAP] $apiName need login")

    } else {
      if (selectedMarket != 0) {
        val iapV2BaseMarketAPI = markets[selectedMarket]
        if (iapV2BaseMarketAPI == null || !iapV2BaseMarketAPI.isInitialized()) {
          LoggerImpl.e("[HiveIAP] $apiName need market initialize")
          return ResultAPI(
            ResultAPI.NEED_INITIALIZE, ResultAPI.Code.IAPNotInitialize, "[HiveIAP] $apiName need initialize")
        }
      }
    }
    return ResultAPI(
      ResultAPI.SUCCESS, ResultAPI.Code.Success, "[HiveIAP] success")
  }

  /**
   * Sends one revenue event per product. A product whose market pid has no game pid in the
   * selected store is skipped.
   */
  private fun sendIapAnalyticsLog(vararg marketProductList: MarketProduct) {
    for (marketProduct in marketProductList) {
      val marketProductId = marketProduct.marketPid
      // This break ends the whole loop, so the remaining products are not logged either.
      if (selectedMarket == 0) {
        LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog no selected market")
        break
      }
      val gamePid = markets[selectedMarket].getProductInfoByMarketPid(marketProductId)?.gamePid
      if (gamePid == null) {
        LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - Not found game pid for market pid:$marketProductId")
        continue
      }
      val revenue = AnalyticsImpl.AnalyticsRevenue()
      // The price is converted to millionths; for example, 2.5 becomes 2500000.
      revenue.amountMicros = (marketProduct.marketPrice * 1000000).toLong()
      revenue.currency = marketProduct.marketCurrency
      revenue.description = marketProduct.marketDescription
      try {
        // Formatted with the device's default locale, so 1234.5 reads 1,234.5 under US English. A
        // failure leaves price and formattedString unset, but the event is still sent.
        revenue.price = NumberFormat.getInstance().format(marketProduct.marketPrice)
        revenue.formattedString = String.format("%s %s", revenue.currency, revenue.price)
      } catch (e: Exception) {
        LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - price format exception: $e")
      }
      revenue.itemCount = 1
      revenue.pid = gamePid
      revenue.title = marketProduct.marketTitle
      val receipt = marketProduct.receipt
      // The reference id comes from the receipt JSON, preferring orderId, then purchaseToken, then
      // txid. An unparsable receipt leaves it unset.
      if (receipt != null) {
        try {
          val temp = JSONObject(receipt)
          if (temp.has("orderId")) {
            revenue.refId = temp.optString("orderId")
          } else if (temp.has("purchaseToken")) {
            revenue.refId = temp.optString("purchaseToken")
          } else if (temp.has("txid")) {
            revenue.refId = temp.optString("txid")
          }
        } catch (e: Exception) {
          LoggerImpl.e("[HiveIAP] sendIapAnalyticsLog - receipt format exception: $e")
        }
      }
      AnalyticsImpl.sendRevenueEvent(revenue)
    }
  }

  /**
   * Short form for results with no purchase data or product id.
   */
  fun onPurchaseFinish(resultAPI: ResultAPI, marketProduct: MarketProduct?, listener: InternalPurchaseListener) {
    onPurchaseFinish(resultAPI, marketProduct, null, null, listener)
  }

  /**
   * Logs the result, sends analytics only for a success that carries a product, then posts the
   * result to the listener through a Handler.
   */
  fun onPurchaseFinish(resultAPI: ResultAPI, marketProduct: MarketProduct?, responsePurchase: IAP.IAPProduct?, iapProductId: String?, listener: InternalPurchaseListener) {
    LoggerImpl.vL("[HiveIAP] onPurchaseFinish \nResultAPI: "
      + resultAPI + " \nMarketProduct: " + marketProduct + " \nResponsePurchase: " + (responsePurchase ?: resultAPI)
      + '\n')
    LoggerImpl.vR("[HiveIAP] onPurchaseFinish \n" +
        "ResultAPI: $resultAPI \n" +
        "MarketProduct: $marketProduct \n" +
        "ResponsePurchase: $resultAPI\n")
    if (resultAPI.isSuccess && marketProduct != null) {
      sendIapAnalyticsLog(marketProduct)
    }
    Handler().post(PurchaseFinishRunnable(listener, resultAPI, responsePurchase, iapProductId))
  }

  /**
   * Short form for results without purchase, product id or receipt lists.
   */
  fun onRestoreFinish(resultAPI: ResultAPI, marketProductList: ArrayList<MarketProduct>?, listener: InternalRestoreListener) {
    onRestoreFinish(resultAPI, marketProductList, null, null, null, listener)
  }

  /**
   * On success, sends analytics for every restored product, then posts the result with all lists
   * to the listener on the main thread.
   */
  fun onRestoreFinish(resultAPI: ResultAPI, marketProductList: ArrayList<MarketProduct>?, purchaseList: ArrayList<IAP.IAPProduct>?, iapProductIdList: ArrayList<String>?, receiptList: ArrayList<String>?, listener: InternalRestoreListener) {
    LoggerImpl.v("[HiveIAP] onRestoreFinish: $resultAPI")
    if (resultAPI.isSuccess && marketProductList != null) {
      sendIapAnalyticsLog(*marketProductList.toTypedArray())
    }
    Handler(Looper.getMainLooper()).post(RestoreFinishRunnable(listener, resultAPI, marketProductList, purchaseList, iapProductIdList, receiptList))
  }

  /**
   * One parsed entry of the server market list. The constructor throws JSONException for null or
   * blank input, for a market_id that marketIdToIAPType does not know, or for a missing
   * market_pid_list; market_app_id is optional.
   */
  internal class IAPV2Market @Throws(JSONException::class) constructor(jsonMarketInfo: String?) {
    private lateinit var originalJson: String
    lateinit var iapType: IAP.IAPType
      private set
    private lateinit var marketAppId: String
    lateinit var marketPidList: ArrayList<String>
      private set

    @Throws(JSONException::class)
    fun createMarketPidList(jsonMarketPidList: JSONArray?): ArrayList<String> {
      if (jsonMarketPidList == null) {
        throw JSONException("Invalid market pid list")
      }
      val marketPidList = ArrayList<String>(jsonMarketPidList.length())
      for (i in 0 until jsonMarketPidList.length()) {
        val marketPid = jsonMarketPidList.getString(i)
        marketPidList.add(marketPid)
      }
      return marketPidList
    }

    /**
     * JSON errors while building are ignored, so the result can lack keys.
     */
    fun toJson(): JSONObject {
      val json = JSONObject()
      try {
        json.put("marketId", iapType)
        json.put("marketAppId", marketAppId)
        json.put("marketPidList", marketPidList)
        json.put("originalJson", originalJson)
      } catch (ignore: JSONException) {
      }
      return json
    }

    override fun toString(): String {
      return "IAPMarket " + toJson().toString() + "\n"
    }

    companion object {
      /**
       * Only the App Store, Google Play and Lebi ids map to a type; any other id gives null.
       */
      fun marketIdToIAPType(marketId: Int): IAP.IAPType? {
        return when (marketId) {
          IAP.IAPType.APPLE_APPSTORE.value -> IAP.IAPType.APPLE_APPSTORE
          IAP.IAPType.GOOGLE_PLAYSTORE.value -> IAP.IAPType.GOOGLE_PLAYSTORE
          IAP.IAPType.HIVE_LEBI.value -> IAP.IAPType.HIVE_LEBI
          else -> null
        }
      }
    }

    init {
      // originalJson keeps the input text unchanged once the fields have parsed.
      originalJson = if (!jsonMarketInfo.isNullOrBlank()) {
        val json = JSONObject(jsonMarketInfo)
        val marketId = json.getInt("market_id")
        marketIdToIAPType(marketId)?.let {
          iapType = it
        } ?: throw JSONException("jsonMarketInfo - market_id is not IAPType")
        marketAppId = json.optString("market_app_id")
        marketPidList = createMarketPidList(json.optJSONArray("market_pid_list"))
        jsonMarketInfo
      } else {
        throw JSONException("jsonMarketInfo is null")
      }
    }
  }

  /**
   * Transaction records persisted as a serialized string under the iap.purchase_transaction_info
   * property. Each accessor reloads from the property when the in-memory list is empty, and add
   * saves at once, as do the removes when they remove a record.
   */
  object TransactionInfo : DataModel() {
    private var transactions = load()
    fun get(): ArrayList<Transaction> {
      if (transactions.isEmpty()) { load() }
      return transactions
    }
    fun add(transaction: Transaction) {
      if (transactions.isEmpty()) { load() }
      transactions.add(transaction)
      save()
    }
    /**
     * Matching uses Transaction.equals, so any record with the same marketId and either the same
     * marketPid or the same gamePid counts.
     */
    fun isContains(marketId: Int, marketPid: String?, gamePid: String?): Boolean {
      val temp = Transaction()
      temp.marketId = marketId
      temp.marketPid = marketPid
      temp.gamePid = gamePid
      if (transactions.isEmpty()) { load() }
      return transactions.contains(temp)
    }
    fun remove(transaction: Transaction?) {
      if (transactions.isEmpty()) { load() }
      // Removes only the first equal record, and saves only when one was removed.
      if (transactions.remove(transaction)) {
        save()
      }
    }
    fun remove(marketId: Int, marketPid: String?, gamePid: String?) {
      val temp = Transaction()
      temp.marketId = marketId
      temp.marketPid = marketPid
      temp.gamePid = gamePid
      if (transactions.isEmpty()) { load() }
      if (transactions.remove(temp)) {
        save()
      }
    }
    /**
     * Equality ignores serverId, additionalInfo, receipt and signature. For example, (1, "a", "x")
     * equals both (1, "a", "y") and (1, "b", "x"), but not (2, "a", "x").
     */
    class Transaction : DataModel(), Serializable {
      var marketId: Int = 0
      var marketPid: String? = null
      var gamePid : String? = null
      var serverId: String? = null
      var additionalInfo: String? = null
      var receipt : String? = null
      var signature : String? = null
      override fun equals(other: Any?): Boolean {
        if (other !is Transaction) { return false }
        return marketId == other.marketId && (marketPid == other.marketPid || gamePid == other.gamePid)
      }

      companion object
    }
    /**
     * Returns the serialized string. A null or blank result is not written, so the stored value
     * stays as it was.
     */
    private fun save(): String? {
      return Android.serialize(transactions)?.also { transactionInfo ->
        if (transactionInfo.isNotBlank()) {
          Property.INSTANCE.setValue("iap.purchase_transaction_info", transactionInfo)
          Property.INSTANCE.writeProperties()
        }
      }
    }
    @Suppress("UNCHECKED_CAST")
    private fun load(): ArrayList<Transaction> {
      val transactionInfo = Property.INSTANCE.getValue("iap.purchase_transaction_info")
      transactions = if (transactionInfo.isNullOrBlank()) {
        arrayListOf()
      } else {
        try {
          Android.deserialize(transactionInfo) as ArrayList<Transaction>
        } catch (e: Exception) {
          LoggerImpl.w("[HiveIAP] Transaction load failed. $e")
          arrayListOf()
        }
      }
      return transactions
    }
  }

  /**
   * Turns store results into an IAPReceipt for the public listener; with a null public listener
   * the result is dropped.
   */
  class InternalPurchaseListener(
    val additionalInfo: String?,
    private val iapPurchaseReceiptListener: IAP.IAPPurchaseReceiptListener?
  ) {
    fun onIAPPurchase(result: ResultAPI, responsePurchase: IAP.IAPProduct?, iapProductId: String?) {
      val receipt = IAP.IAPReceipt(responsePurchase, iapProductId, additionalInfo)
      iapPurchaseReceiptListener?.onIAPPurchaseReceipt(result, receipt)
    }
  }

  class InternalRestoreListener(
    private val iapRestoreReceiptListener: IAP.IAPRestoreReceiptListener?
  ) {
    /**
     * Receipts are built pairwise by index over responsePurchaseList, reading the same index from
     * iapProductIdList and receiptList. If any of these three lists is null, the listener receives
     * an empty list.
     */
    fun onIAPRestore(
      result: ResultAPI, marketProductList: ArrayList<MarketProduct>?, responsePurchaseList: ArrayList<IAP.IAPProduct>?, iapProductIdList: ArrayList<String>?, receiptList: ArrayList<String>?
    ) {
      val receipts = ArrayList<IAP.IAPReceipt>()
      if (responsePurchaseList != null && iapProductIdList != null && receiptList != null) {
        for (i in responsePurchaseList.indices) {
          receipts.add(IAP.IAPReceipt(responsePurchaseList[i], iapProductIdList[i], receiptList[i]))
        }
      }
      iapRestoreReceiptListener?.onIAPRestoreReceipt(result, receipts)

    }
  }

  private class SDKListener(
    private val listener: IAP.IAPMarketInfoListener,
    private val marketList: ArrayList<IAPV2Market>,
    private val handler: Handler
  ) : IAP.IAPMarketInfoListener {
    private var initializedMarketCount = 0
    val marketIds = ArrayList<IAP.IAPType>()

    @Synchronized
    override fun onIAPMarketInfo(result: ResultAPI, iapTypeList: ArrayList<IAP.IAPType>?) {
      LoggerImpl.i("[HiveIAP] onMarketListener: $result, market: $iapTypeList")
      initializedMarketCount++
      if (result.isSuccess && iapTypeList != null) {
        // Only the first type of each successful answer is kept.
        marketIds.add(iapTypeList[0])
      }
      // 모든 마켓의 초기화 응답을 받은 뒤 결과 전달
      if (initializedMarketCount == marketList.size) {
        handler.post {
          val list = ArrayList<IAP.IAPType>()
          // Example: Google, Lebi and one unsupported market give three answers; if both stores
          // succeed, marketIds holds two types and the listener receives both.
          when (marketIds.size) {
            0 -> {
              isInitialized = false
              LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: market initialize error")
              listener.onIAPMarketInfo(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.IAPNetworkError,
                "[HiveIAP] ResponseMarket market initialize error"), null)
            }
            1 -> {
              selectedMarket = marketIds[0].value
              list.add(marketIds[0])
              isInitialized = true
              LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success, market: $selectedMarket")
              listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), list)
            }
            else -> {
              for (type in marketIds) {
                list.add(type)
              }
              isInitialized = true
              LoggerImpl.d("[HiveIAP] onMarketListener: initialize response: success")
              listener.onIAPMarketInfo(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success, "success"), list)
            }
          }
        }
      }
    }
  }

  /**
   * Posted by initialize when neither auth module is set up.
   */
  private class NotInitializedRunnable(private val listener: IAP.IAPMarketInfoListener) : Runnable {
    override fun run() {
      listener.onIAPMarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI
        .Code.IAPNotInitialize, "[HiveIAP] initialize need initialize"), null)
    }
  }

  /**
   * Carries a checkParams failure to the shop listener on the main thread.
   */
  private class ShopInfoFailureRunnable(
    private val listener: IAP.IAPShopInfoListener,
    private val resultAPI: ResultAPI) : Runnable {
    override fun run() {
      listener.onIAPShopInfo(resultAPI, null, 0)
    }
  }

  private class ShopInfoEmptyLocationRunnable(private val listener: IAP.IAPShopInfoListener) : Runnable {
    override fun run() {
      listener.onIAPShopInfo(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.IAPInvalidParamEmptyLocation, "[HiveIAP] shopInfo locationCode is empty"), null, 0)
    }
  }

  /**
   * Posted, so the purchase listener runs after onPurchaseFinish has returned.
   */
  private class PurchaseFinishRunnable(
    private val listener: InternalPurchaseListener,
    private val resultAPI: ResultAPI,
    private val responsePurchase: IAP.IAPProduct?,
    private val iapProductId: String?
  ) : Runnable {
    override fun run() {
      listener.onIAPPurchase(resultAPI, responsePurchase, iapProductId)
    }
  }

  /**
   * Posted to the main looper by onRestoreFinish with every list it was given.
   */
  private class RestoreFinishRunnable(
    private val listener: InternalRestoreListener,
    private val resultAPI: ResultAPI,
    private val marketProductList: ArrayList<MarketProduct>?,
    private val responsePurchaseList: ArrayList<IAP.IAPProduct>?,
    private val iapProductIdList: ArrayList<String>?,
    private val receiptList: ArrayList<String>?
  ) : Runnable {
    override fun run() {
      listener.onIAPRestore(resultAPI, marketProductList, responsePurchaseList, iapProductIdList, receiptList)
    }
  }
}
