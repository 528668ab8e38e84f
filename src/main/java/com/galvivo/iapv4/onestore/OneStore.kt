/*
 * Adapts the OneStore in-app billing client to the IAPV4 market interface: it connects, loads
 * products and unconsumed purchases, buys, restores and consumes items. Connecting is a chain of
 * callbacks (marketConnect, connectOneStoreService, ServiceConnectionListener.onConnected,
 * checkBillingSupport, loadProducts, queryPurchasesAsync), and only the last step reports success
 * to the market listener. The object holds shared state: the client, the product list filled by
 * loadProducts, the unconsumed purchases cached in mPurchaseDataList, and the isPurchasing flag
 * that purchase and restore check before they start. A launched purchase hands off to
 * PurchaseFlowListener, whose callbacks all end in finishPurchaseTransaction, while
 * transactionFinish consumes a cached purchase. oneStoreIapResult turns numeric OneStore result
 * codes into ResultAPI values.
 */
package com.galvivo.iapv4.onestore

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code.*
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IAPV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.onestore.iap.api.IapEnum.ProductType
import com.onestore.iap.api.IapResult
import com.onestore.iap.api.ProductDetail
import com.onestore.iap.api.PurchaseClient
import com.onestore.iap.api.PurchaseData
import java.util.concurrent.CountDownLatch
import org.json.JSONObject

internal object OneStore : BaseMarketAPI() {

	/**
	 * Assigned only in the success callback of loadProducts. Because the property is lateinit,
	 * reading it before that callback has run throws UninitializedPropertyAccessException.
	 */
	internal lateinit var oneStoreProducts: ArrayList<OneStoreProduct>

	/**
	 * A new client is created on each marketConnect and terminated in onDestroy. Only
	 * connectOneStoreService and onDestroy check isInitialized; the other methods use the client
	 * directly, so marketConnect must run first.
	 */
	private lateinit var mPurchaseClient: PurchaseClient

	/**
	 * Holds the unconsumed in-app purchases from the last queryPurchasesAsync. purchase uses it to
	 * find an item that is still owned, and transactionFinish and transactionMultiFinish look up
	 * the purchase to consume here. marketConnect clears it, an in-app query result replaces it
	 * wholesale, and a successful consume removes the entry.
	 */
	internal var mPurchaseDataList = ArrayList<PurchaseData>()

	/**
	 * Passed to launchPurchaseFlowAsync and compared in onActivityResult, so only the purchase
	 * activity's result is forwarded to the client.
	 */
	internal val PURCHASE_REQUEST_CODE = 19823
	/**
	 * The API version given to every client call in this object.
	 */
	internal val IAP_API_VERSION = 5
	val JSONTOKEN_PRICE = "price"

	/**
	 * Set true just before a purchase flow or consume starts. It is cleared by
	 * finishPurchaseTransaction, every consume callback, the restore callbacks and onDestroy.
	 * purchase and restore refuse to start while it is set.
	 */
	internal var isPurchasing: Boolean = false

	init {
		LoggerImpl.v("[HiveIAP] create OneStore")
	}

	override fun marketConnect(listener: IAPV4.IAPV4MarketInfoListener) {
		LoggerImpl.v("[HiveIAP] OneStore marketConnect")

		// Builds a fresh client from the market's license key, and clears the cache so purchases
		// from an earlier connection cannot match.
		mPurchaseClient = PurchaseClient(HiveCoreInitProvider.initContext, market.licenseKey)
		mPurchaseDataList.clear()
		var iapv4TypeList = ArrayList<IAPV4.IAPV4Type>().apply { add(IAPV4.IAPV4Type.ONESTORE) }

		// Continues only when the base class reports market data loaded and at least one pid is
		// configured. Otherwise it replies at once with IAPV4FailMarketConnect and a list holding
		// just ONESTORE.
		if (isMarketValueInitialized() && market.marketPidList.isNotEmpty()) {
			market.marketPidList.run {
				forEach { id -> LoggerImpl.i("[HiveIAP] OneStore pid : $id") }
			}
			connectOneStoreService(listener)
		} else {
			LoggerImpl.e("[HiveIAP] OneStore market data is nothing.")
			setInitialized(false)
			listener.onIAPV4MarketInfo(ResultAPI(ResultAPI.NETWORK, IAPV4FailMarketConnect, "[HiveIAP] OneStore market data is nothing."),
				iapv4TypeList)
		}
	}

	internal fun updateOrInstallOneStoreService() {
		PurchaseClient.launchUpdateOrInstallFlow(HiveActivity.getRecentActivity())
	}

	private fun connectOneStoreService(listener: IAPV4.IAPV4MarketInfoListener) {

		// Guards the lateinit client. Unlike the later failure replies, this one passes null
		// instead of the type list.
		if (!::mPurchaseClient.isInitialized) {
			listener.onIAPV4MarketInfo(ResultAPI(
				ResultAPI.NOT_SUPPORTED,
				IAPV4FailMarketConnect,
				"[HiveIAP] OneStore market data is nothing."), null)

			return
		}

		val iapv4TypeList = ArrayList<IAPV4.IAPV4Type>().apply { add(IAPV4.IAPV4Type.ONESTORE) }
		// Connecting is asynchronous. onConnected continues the chain with checkBillingSupport,
		// and connection errors answer the listener directly.
		mPurchaseClient.connect(ServiceConnectionListener(listener, iapv4TypeList))
	}

	/**
	 * Marks the market initialized only after billing support is confirmed, then loads products.
	 * Every error path marks it uninitialized and replies with a null type list, whereas
	 * loadProducts and queryPurchasesAsync pass the list.
	 */
	internal fun checkBillingSupport(listener: IAPV4.IAPV4MarketInfoListener) {
		mPurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, object : PurchaseClient.BillingSupportedListener {
			override fun onSuccess() {
				LoggerImpl.d("[HiveIAP] OneStore isBillingSupportedAsync onSuccess")
				setInitialized(true)
				loadProducts(market.marketPidList, listener)
			}

			override fun onError(iapResult: IapResult) {
				LoggerImpl.e("[HiveIAP] OneStore isBillingSupportedAsync onError, $iapResult")
				setInitialized(false)
				oneStoreIapResult(iapResult, "[HiveIAP] OneStore isBillingSupportedAsync onError, ").run {
					listener.onIAPV4MarketInfo(this, null)
				}
			}

			override fun onErrorRemoteException() {
				val msg = "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"
				LoggerImpl.e(msg)
				setInitialized(false)
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5RemoteException,
					msg), null)
			}

			override fun onErrorSecurityException() {
				val msg = "[HiveIAP] OneStore isBillingSupportedAsync onError, 비정상 앱에서 결제가 요청되었습니다"
				LoggerImpl.e(msg)
				setInitialized(false)
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5SecurityException,
					msg), null)
			}

			override fun onErrorNeedUpdateException() {
				val msg = "[HiveIAP] OneStore isBillingSupportedAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"
				LoggerImpl.e(msg)
				// Launches the update or install flow on the most recent activity before the
				// failure is reported.
				updateOrInstallOneStoreService()
				setInitialized(false)
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5NeedUpdateException,
					msg), null)
			}
		})
	}

	/**
	 * Queries details for every configured pid as in-app products. On success it replaces
	 * oneStoreProducts and passes the success result on to queryPurchasesAsync. Each error is
	 * mapped and reported immediately, together with the type list.
	 */
	internal fun loadProducts(marketPidList: ArrayList<String>,
	                          listener: IAPV4.IAPV4MarketInfoListener) {
		val iapv4TypeList = ArrayList<IAPV4.IAPV4Type>().apply { add(IAPV4.IAPV4Type.ONESTORE) }

		val productType = ProductType.IN_APP.type

		// Copies the pids so the list handed to the client is separate from market.marketPidList.
		val productIdList = ArrayList<String>().apply {
			marketPidList.forEach { id -> add(id) }
		}

		mPurchaseClient.queryProductsAsync(IAP_API_VERSION, productIdList, productType, object : PurchaseClient.QueryProductsListener {
			override fun onSuccess(productList: List<ProductDetail>) {
				LoggerImpl.d("[HiveIAP] OneStore queryProductsAsync onSuccess, $productList")
				// If the query returns 3 details, oneStoreProducts becomes a 3-element list in the
				// same order. A configured pid that OneStore did not return is simply absent, and
				// purchasing it later is rejected.
				oneStoreProducts = ArrayList<OneStoreProduct>().apply {
					val size = productList.size
					(0 until size).forEach {
						add(OneStoreProduct(productList[it]))
					}
				}
				// The success is reported once, when the unconsumed purchases are loaded too:
				// MarketConnectCallback counts one reply per market.
				ResultAPI(ResultAPI.SUCCESS, Success, "[HiveIAP] OneStore queryProductsAsync onSuccess, ${productList}").run {
					queryPurchasesAsync(this, iapv4TypeList, listener)
				}
			}

			override fun onError(iapResult: IapResult) {
				LoggerImpl.e("[HiveIAP] OneStore queryProductsAsync onError, $iapResult")
				oneStoreIapResult(iapResult, "[HiveIAP] OneStore queryProductsAsync onError, ").run {
					listener.onIAPV4MarketInfo(this, iapv4TypeList)
				}
			}

			override fun onErrorRemoteException() {
				val msg = "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"
				LoggerImpl.e(msg)
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5RemoteException,
					msg), iapv4TypeList)
			}

			override fun onErrorSecurityException() {
				val msg = "[HiveIAP] OneStore queryProductsAsync onError, 비정상 앱에서 결제가 요청되었습니다"
				LoggerImpl.e(msg)
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5SecurityException,
					msg), iapv4TypeList)
			}

			override fun onErrorNeedUpdateException() {
				val msg = "[HiveIAP] OneStore queryProductsAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"
				LoggerImpl.e(msg)
				updateOrInstallOneStoreService()
				listener.onIAPV4MarketInfo(ResultAPI(
					ResultAPI.RESPONSE_FAIL,
					IAPV4OneStoreV5NeedUpdateException,
					msg), iapv4TypeList)
			}
		})
	}

	/**
	 * Reads oneStoreProducts directly, so it requires loadProducts to have succeeded.
	 */
	override fun getProductInfo(listener: IAPV4.IAPV4ProductInfoListener) {
		LoggerImpl.v("[HiveIAP] OneStore shopInfo")
		internalProductInfo("OneStore", oneStoreProducts, listener)
	}

	/**
	 * The checks run in this order: reject while another purchase or consume is in progress,
	 * reject an empty or unknown pid, then either report NEED_RESTORE for an unconsumed purchase
	 * of the same pid or launch the OneStore flow. isPurchasing is set only after both rejections,
	 * so a rejected call leaves the flag as it was.
	 */
	override fun purchase(marketPid: String, additionalInfo: String?,
	                      listener: IAPV4.IAPV4PurchaseListener) {
		LoggerImpl.v("[HiveIAP] OneStore purchase")
		val handler = Handler(Looper.getMainLooper())

		if (isPurchasing) {
			LoggerImpl.e("[HiveIAP] OneStore purchase error: now Purchasing!")
			IAPV4Impl.onPurchaseFinish(
				ResultAPI(ResultAPI.IN_PROGRESS, IAPV4InProgressPurchasing, "[HiveIAP] OneStore purchase error: now Purchasing!"),
				null,
				listener)
			return
		}

		// A pid must resolve through the base-class lookup and also appear in oneStoreProducts. A
		// pid that exists only in the market configuration therefore fails with
		// IAPV4EmptyParamMarketPID.
		val productInfo = getProductInfo(marketPid)
		var selectedProduct: OneStoreProduct? = null

		if (productInfo != null) {
			LoggerImpl.i("[HiveIAP] PlayStore purchase marketPid: $marketPid")
			for (product in oneStoreProducts) {
				if (TextUtils.equals(marketPid, product.id)) {
					selectedProduct = product
					break
				}
			}
		}

		// TextUtils.isEmpty also catches an empty pid, so "" is rejected here even before the
		// lookups matter.
		if (TextUtils.isEmpty(marketPid) || productInfo == null || selectedProduct == null) {
			LoggerImpl.w("[HiveIAP] OneStore purchase error: need product info for market pid: $marketPid")
			IAPV4Impl.onPurchaseFinish(
				ResultAPI(ResultAPI.INVALID_PARAM,
					IAPV4EmptyParamMarketPID,
					"[HiveIAP] OneStore purchase error: need product info for market pid"),
				null,
				listener)
			return
		}

		LoggerImpl.i("[HiveIAP] OneStore Purchasing")
		isPurchasing = true

		// The payload is a JSON object whose only key is price, holding the selected product's
		// price. If put throws, the error is only logged and the purchase continues with the
		// object as it stands.
		val developerPayload = JSONObject()
		val productId = marketPid
		try {
			// The non-null assertion holds here, because the check above returns when
			// selectedProduct is null.
			developerPayload.put(JSONTOKEN_PRICE, selectedProduct!!.price)
		} catch (e: Exception) {
			LoggerImpl.w("[HiveIAP] PlayStore developer payload exception: $e")
		}
		LoggerImpl.iL("[HiveIAP] PlayStore developer payload size :  ${developerPayload.toString().toByteArray().size}, payload data : $developerPayload")
		LoggerImpl.iR("[HiveIAP] PlayStore developer payload size :  , payload data : ")

		// 아직 소비되지 않은 구매 내역이 있는 경우
		if (mPurchaseDataList.isNotEmpty()) {
			// When the pid already has an unconsumed purchase, no flow is launched. The cached
			// purchase goes to finishPurchaseTransaction with NEED_RESTORE, which also clears
			// isPurchasing. Because forEach is inline, this return leaves purchase itself and not
			// just the lambda.
			mPurchaseDataList.forEach {
				if (productId == it.productId) {
					finishPurchaseTransaction(ResultAPI(ResultAPI.NEED_RESTORE, IAPV4NeedRestore, "[HiveIAP] OneStore need restore"),
						productId, additionalInfo, it, listener)
					return
				}
			}
		}

		// The request carries the payload string and the account vid (an empty string when the vid
		// is null). onActivityResult forwards the activity result to the client, and the outcome
		// then reaches PurchaseFlowListener.
		val purchaseListener = PurchaseFlowListener(productId, additionalInfo, listener)
		val developerId = HiveLifecycle.getAccount().vid ?: ""
		mPurchaseClient.launchPurchaseFlowAsync(
			IAP_API_VERSION,
			HiveActivity.getRecentActivity(),
			PURCHASE_REQUEST_CODE,
			productId,
			"",
			ProductType.IN_APP.type,
			developerPayload.toString(),
			developerId,
			false,
			purchaseListener
		)
	}

	/**
	 * The last connection step. On an in-app response it replaces mPurchaseDataList with a copy of
	 * the returned list, then reports the result prepared by loadProducts. Each error is mapped
	 * and reported instead, and the cache is left as it was.
	 */
	internal fun queryPurchasesAsync(resultAPI: ResultAPI, iapv4TypeList: ArrayList<IAPV4.IAPV4Type>,
	                                 listener: IAPV4.IAPV4MarketInfoListener) {

		mPurchaseClient.queryPurchasesAsync(
			IAP_API_VERSION,
			ProductType.IN_APP.type,
			object : PurchaseClient.QueryPurchaseListener {
				override fun onSuccess(purchaseDataList: List<PurchaseData>, responseType: String) {
					LoggerImpl.dL("[HiveIAP] OneStore queryPurchasesAsync onSuccess, $purchaseDataList")
					LoggerImpl.dR("[HiveIAP] OneStore queryPurchasesAsync onSuccess, ")
					// The response type is compared without regard to case. Any other type leaves
					// the cache untouched, but the success is still reported.
					if (ProductType.IN_APP.type.equals(responseType, true)) {
						mPurchaseDataList = ArrayList<PurchaseData>(purchaseDataList)
					}
					listener.onIAPV4MarketInfo(resultAPI, iapv4TypeList)
				}

				override fun onError(iapResult: IapResult) {
					LoggerImpl.e("[HiveIAP] OneStore queryPurchasesAsync onError, $iapResult")
					oneStoreIapResult(iapResult, "[HiveIAP] OneStore queryPurchasesAsync onError, ").run {
						listener.onIAPV4MarketInfo(this, iapv4TypeList)
					}
				}

				override fun onErrorRemoteException() {
					val msg = "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"
					LoggerImpl.e(msg)
					listener.onIAPV4MarketInfo(ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5RemoteException,
						msg), iapv4TypeList)
				}

				override fun onErrorSecurityException() {
					val msg = "[HiveIAP] OneStore queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다"
					LoggerImpl.e(msg)
					listener.onIAPV4MarketInfo(ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5SecurityException,
						msg), iapv4TypeList)
				}

				override fun onErrorNeedUpdateException() {
					val msg = "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"
					LoggerImpl.e(msg)
					updateOrInstallOneStoreService()
					listener.onIAPV4MarketInfo(ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5NeedUpdateException,
						msg), iapv4TypeList)
				}
			}
		)
	}

	/**
	 * Always answers NOT_SUPPORTED with a balance of 0.
	 */
	override fun getBalanceInfo(listener: IAPV4.IAPV4BalanceInfoListener) {
		LoggerImpl.v("[HiveIAP] OneStore balance")
		LoggerImpl.w("[HiveIAP] OneStore balance not supported api")
		listener.onIAPV4Balance(ResultAPI(ResultAPI.NOT_SUPPORTED, IAPV4MarketNotSupportedAPI, "[HiveIAP] OneStore balance not supported api"), 0)
	}

	/**
	 * Queries unconsumed in-app purchases afresh instead of reading mPurchaseDataList, and does
	 * not update that cache. An empty result gives RESTORE_NOT_OWNED; otherwise a default
	 * ResultAPI is returned with the receipts built below.
	 */
	override fun restore(listener: IAPV4.IAPV4RestoreListener) {
		LoggerImpl.v("[HiveIAP] OneStore restore")

		/*
			가. queryPurchasesAsync()를 호출하여 소비하지 않은 상품 조회
			나. 유효한 구매내역 값을 반환
		 */
		if (isPurchasing) {
			// restore never sets the flag itself. It only refuses to run while the flag is set,
			// and its callbacks clear it.
			LoggerImpl.e("[HiveIAP] OneStore restore error: now Purchasing!")
			IAPV4Impl.onRestoreFinish(
				ResultAPI(ResultAPI.IN_PROGRESS, IAPV4InProgressPurchasing, "[HiveIAP] OneStore restore error: now Purchasing!"),
				null,
				listener)
			return
		}

		mPurchaseClient.queryPurchasesAsync(
			IAP_API_VERSION,
			ProductType.IN_APP.type,
			object : PurchaseClient.QueryPurchaseListener {
				override fun onSuccess(purchaseDataList: List<PurchaseData>, responseType: String) {
					LoggerImpl.dL("[HiveIAP] OneStore queryPurchasesAsync onSuccess, $purchaseDataList")
					LoggerImpl.dR("[HiveIAP] OneStore queryPurchasesAsync onSuccess, ")
					if (ProductType.IN_APP.type.equals(responseType, true)) {
						if (purchaseDataList.isEmpty()) {
							LoggerImpl.i("[HiveIAP] OneStore restore not owned.")
							isPurchasing = false
							IAPV4Impl.onRestoreFinish(
								ResultAPI(ResultAPI.RESTORE_NOT_OWNED, IAPV4NothingToRestore, "[HiveIAP] OneStore restore not owned"),
								null,
								listener)
						} else {
							LoggerImpl.i("[HiveIAP] OneStore Restore owned. : ${purchaseDataList.size}")
							// A purchase whose pid no longer resolves to product info is skipped.
							// For example, 3 owned purchases with 1 unknown pid give 2 receipts,
							// still reported as success.
							val receiptList = ArrayList<IAPV4.IAPV4Receipt>().apply {
								purchaseDataList.forEach { purchaseData ->
									(getProductInfo(purchaseData.productId)).let { productInfo ->
										if (productInfo != null) {
											// Each receipt combines the product info, the
											// developer payload stored with the purchase, the
											// account vid (or an empty string) and the raw
											// purchase data.
											add(IAPV4.IAPV4ReceiptOneStoreV5(
												productInfo,
												purchaseData.developerPayload,
												HiveLifecycle.getAccount().vid ?: "",
												purchaseData
											))
										}
									}
								}
							}
							isPurchasing = false
							IAPV4Impl.onRestoreFinish(
								ResultAPI(),
								receiptList,
								listener)
						}
					}
				}

				override fun onError(iapResult: IapResult) {
					LoggerImpl.e("queryPurchasesAsync onError, $iapResult")
					isPurchasing = false
					oneStoreIapResult(iapResult, "queryPurchasesAsync onError, ").run {
						IAPV4Impl.onRestoreFinish(this, null, listener)
					}
				}

				override fun onErrorRemoteException() {
					val msg = "[HiveIAP] OneStore queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"
					LoggerImpl.e(msg)
					isPurchasing = false
					IAPV4Impl.onRestoreFinish(
						ResultAPI(
							ResultAPI.RESPONSE_FAIL,
							IAPV4OneStoreV5RemoteException,
							"queryPurchasesAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"),
						null,
						listener)
				}

				override fun onErrorSecurityException() {
					val msg = "[HiveIAP] OneStore queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다"
					LoggerImpl.e(msg)
					isPurchasing = false
					IAPV4Impl.onRestoreFinish(
						ResultAPI(
							ResultAPI.RESPONSE_FAIL,
							IAPV4OneStoreV5SecurityException,
							"queryPurchasesAsync onError, 비정상 앱에서 결제가 요청되었습니다"),
						null,
						listener)
				}

				override fun onErrorNeedUpdateException() {
					val msg = "queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"
					LoggerImpl.e(msg)
					updateOrInstallOneStoreService()
					isPurchasing = false
					IAPV4Impl.onRestoreFinish(
						ResultAPI(
							ResultAPI.RESPONSE_FAIL,
							IAPV4OneStoreV5NeedUpdateException,
							"queryPurchasesAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"),
						null,
						listener)
				}
			}
		)
	}

	/**
	 * Always answers NOT_SUPPORTED with a null type list.
	 */
	override fun showMarketSelection(listener: IAPV4.IAPV4MarketInfoListener) {
		LoggerImpl.v("[HiveIAP] OneStore showPayment")
		LoggerImpl.w("[HiveIAP] OneStore showPayment not supported api")
		listener.onIAPV4MarketInfo(ResultAPI(
			ResultAPI.NOT_SUPPORTED,
			IAPV4MarketNotSupportedAPI,
			"[HiveIAP] OneStore showPayment not supported api"), null)
	}

	/**
	 * Always answers NOT_SUPPORTED with a balance of 0.
	 */
	override fun showCharge(listener: IAPV4.IAPV4BalanceInfoListener) {
		LoggerImpl.v("[HiveIAP] OneStore showCharge")
		LoggerImpl.w("[HiveIAP] OneStore showCharge not supported api")
		listener.onIAPV4Balance(ResultAPI(
			ResultAPI.NOT_SUPPORTED,
			IAPV4MarketNotSupportedAPI,
			"[HiveIAP] OneStore showCharge not supported api"), 0)
	}

	/**
	 * Clears the initialized and purchasing flags, terminates the client only if marketConnect
	 * ever created one, and calls super.onDestroy last.
	 */
	override fun onDestroy(activity: Activity) {
		LoggerImpl.v("[HiveIAP] OneStore destroy")
		setInitialized(false)
		isPurchasing = false

		if (::mPurchaseClient.isInitialized) {
			mPurchaseClient.terminate()
		} else {
			LoggerImpl.d("[HiveIAP] OneStore PurchaseClient is not initialized")
		}

		super.onDestroy(activity)
	}

	/**
	 * The single exit for a purchase attempt that reached the flow or the restore check. It builds
	 * a receipt only when the result counts as success and the pid still resolves to product info,
	 * clears isPurchasing, then reports through IAPV4Impl.onPurchaseFinish. userId carries the
	 * additionalInfo given to purchase, with null replaced by an empty string.
	 */
	internal fun finishPurchaseTransaction(result: ResultAPI, productId: String, userId: String?, purchaseData: PurchaseData,
	                                       purchaseListener: IAPV4.IAPV4PurchaseListener) {
		LoggerImpl.d("[HiveIAP] OneStore finish purchase transaction: $result")
		var receipt: IAPV4.IAPV4Receipt? = null

		if (result.isSuccess()) {
			receipt = getProductInfo(productId)?.run {
				IAPV4.IAPV4ReceiptOneStoreV5(this, userId ?: "", HiveLifecycle.getAccount().vid ?: "", purchaseData)
			}
		}

		isPurchasing = false
		IAPV4Impl.onPurchaseFinish(result, receipt, purchaseListener)
	}

	/**
	 * Consumes the cached purchase whose product id equals marketPid, and keeps isPurchasing set
	 * until the consume callback arrives. With no match it replies RESPONSE_FAIL with
	 * IAPV4NothingToRestore and never calls the client.
	 */
	override fun transactionFinish(marketPid: String,
	                               listener: IAPV4.IAPV4TransactionFinishListener) {
		LoggerImpl.v("[HiveIAP] OneStore transactionFinish : ${marketPid.toString()}")

		val consumeListener = object : PurchaseClient.ConsumeListener {
			override fun onSuccess(purchaseData: PurchaseData) {
				LoggerImpl.dL("[HiveIAP] OneStore consumeAsync onSuccess, $purchaseData")
				LoggerImpl.dR("[HiveIAP] OneStore consumeAsync onSuccess, ")

				isPurchasing = false
				// Dropping the consumed purchase means a later purchase of the same pid is no
				// longer answered with NEED_RESTORE, and a repeated transactionFinish finds
				// nothing to consume.
				mPurchaseDataList.remove(purchaseData)

				// The receipt is null when the pid no longer resolves to product info, but the
				// result is still a default success.
				var receipt: IAPV4.IAPV4Receipt? = getProductInfo(marketPid)?.run {
					IAPV4.IAPV4ReceiptOneStoreV5(
						this,
						purchaseData.developerPayload,
						HiveLifecycle.getAccount().vid ?: "",
						purchaseData
					)
				}
				val transactionResult = ResultAPI()
				IAPV4Impl.onTransactionFinish(transactionResult, marketPid, receipt, listener)
			}

			override fun onError(iapResult: IapResult) {
				LoggerImpl.e("[HiveIAP] OneStore consumeAsync onError, $iapResult")
				isPurchasing = false
				oneStoreIapResult(iapResult, "[HiveIAP] OneStore consumeAsync onError, ").run {
					IAPV4Impl.onTransactionFinish(this, marketPid, null, listener)
				}
			}

			override fun onErrorRemoteException() {
				val msg = "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스와 연결을 할 수 없습니다"
				LoggerImpl.e(msg)
				isPurchasing = false
				IAPV4Impl.onTransactionFinish(
					ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5RemoteException,
						msg),
					marketPid,
					null,
					listener)
			}

			override fun onErrorSecurityException() {
				val msg = "[HiveIAP] OneStore consumeAsync onError, 비정상 앱에서 결제가 요청되었습니다"
				LoggerImpl.e(msg)
				isPurchasing = false
				IAPV4Impl.onTransactionFinish(
					ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5SecurityException,
						msg),
					marketPid,
					null,
					listener)
			}

			override fun onErrorNeedUpdateException() {
				val msg = "[HiveIAP] OneStore consumeAsync onError, 원스토어 서비스앱의 업데이트가 필요합니다"
				LoggerImpl.e(msg)
				updateOrInstallOneStoreService()
				isPurchasing = false
				IAPV4Impl.onTransactionFinish(
					ResultAPI(
						ResultAPI.RESPONSE_FAIL,
						IAPV4OneStoreV5NeedUpdateException,
						msg),
					marketPid,
					null,
					listener)
			}
		}
		// The return after the first match means one call consumes at most one purchase, even when
		// several cached entries share the pid.
		for (purchase in mPurchaseDataList) {
			if (marketPid == purchase.productId) {
				isPurchasing = true
				mPurchaseClient.consumeAsync(
					IAP_API_VERSION,
					purchase,
					consumeListener
				)
				return
			}
		}
		ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4NothingToRestore, "[HiveIAP] OneStore transactionFinish - not owned purchase item : ${marketPid.toString()}").run {
			isPurchasing = false
			IAPV4Impl.onTransactionFinish(this, marketPid, null, listener)
		}
	}

	/**
	 * For each requested pid, starts one thread per matching cached purchase, and each thread runs
	 * transactionFinish. The calling thread then blocks on a latch until as many callbacks as
	 * there are requested pids have counted down. The collected results and receipts are then
	 * reported together with the original pid list.
	 */
	override fun transactionMultiFinish(marketPidList: ArrayList<String>,
	                                    listener: IAPV4.IAPV4TransactionMultiFinishListener) {
		LoggerImpl.v("[HiveIAP] OneStore transactionMultiFinish")

		val resultList = ArrayList<ResultAPI>()
		val receiptList = ArrayList<IAPV4.IAPV4Receipt?>()
		// The latch count equals the number of requested pids. For example, 2 pids need 2
		// countDown calls before await returns.
		val countDownLatch = CountDownLatch(marketPidList.size)

		marketPidList.forEachIndexed { _, marketPid ->
			for (purchase in mPurchaseDataList) {
				if (marketPid == purchase.productId) {

					val thread = Thread(object : Runnable {
						override fun run() {
							transactionFinish(
								marketPid,
								object : IAPV4.IAPV4TransactionFinishListener {
									override fun onIAPV4TransactionFinish(transactionResult: ResultAPI, marketPid: String) {
										// The receipt is built from the purchase captured in this
										// loop, not from the consumed data. When product info is
										// missing, null is added so that receiptList and
										// resultList grow by one entry per callback. Entries are
										// appended in the order the callbacks arrive, which can
										// differ from the order of marketPidList.
										getProductInfo(marketPid)?.run {
											IAPV4.IAPV4ReceiptOneStoreV5(
												this,
												purchase.developerPayload,
												HiveLifecycle.getAccount().vid ?: "",
												purchase
											).apply {
												receiptList.add(this)
											}
										} ?: run {
											receiptList.add(null)
										}
										resultList.add(transactionResult)
										countDownLatch.countDown()
									}
								}
							)
						}
					})
					thread.start()
				}
			}
		}
		try {
			// An interruption is only printed, and reporting continues with whatever results have
			// arrived so far.
			countDownLatch.await()
		} catch (e: InterruptedException) {
			e.printStackTrace()
		}

		isPurchasing = false
		IAPV4Impl.onTransactionMultiFinish(resultList, marketPidList, receiptList, listener)
	}

	/**
	 * Maps a OneStore result to a ResultAPI whose message is errorMsg followed by the result's
	 * toString. For example, code 1 gives CANCELED with IAPV4OneStoreCancelPayment, code 7 gives
	 * NEED_RESTORE, 1003 is the only code mapped to INVALID_PARAM, and any unlisted code falls
	 * back to RESPONSE_FAIL with IAPV4OneStoreError.
	 */
	internal fun oneStoreIapResult(iapResult: IapResult?, errorMsg: String): ResultAPI {
		iapResult?.run {
			// OneStore IAP result codes
			when (this.code) {
				0 -> return ResultAPI()
				1 -> return ResultAPI(ResultAPI.CANCELED, IAPV4OneStoreCancelPayment, "$errorMsg${this.toString()}")
				2, 3, 4, 5, 6, 9, 12 -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreFailPayment, "$errorMsg${this.toString()}")
				7 -> return ResultAPI(ResultAPI.NEED_RESTORE, IAPV4OneStoreNeedRestore, "$errorMsg${this.toString()}")
				8 -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreNothingToRestore, "$errorMsg${this.toString()}")
				10 -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreNeedSignIn, "$errorMsg${this.toString()}")
				11 -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5NeedUpdateException, "$errorMsg${this.toString()}")
				1001, 1002, 1004 -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreError, "$errorMsg${this.toString()}")
				1003 -> return ResultAPI(ResultAPI.INVALID_PARAM, IAPV4OneStoreError, "$errorMsg${this.toString()}")
				else -> return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreError, "$errorMsg${this.toString()}")
			}
		}
		// A null result keeps the bare message with IAPV4OneStoreError.
		return ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreError, errorMsg)
	}

	/**
	 * Only the purchase request code is handled. An OK result is passed to handlePurchaseData, and
	 * a false return is only logged. Any other result code is also only logged.
	 */
	override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
		LoggerImpl.v("[HiveIAP] OneStore onActivityResult: requestCode : $requestCode, resultCode : $resultCode, data : ${data?.toString() ?: "is null"}")

		if (requestCode == PURCHASE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				when (mPurchaseClient.handlePurchaseData(data)) {
					true -> {
					}
					else -> LoggerImpl.e("[HiveIAP] OneStore onActivityResult handlePurchaseData false ")
				}
			} else {
				LoggerImpl.e("[HiveIAP] OneStore onActivityResult user canceled")
			}
		}
	}

	/**
	 * Carries the original market listener and type list through the connection. onConnected
	 * continues with checkBillingSupport, and each error reports a failure with the type list.
	 */
	private class ServiceConnectionListener(private val connectionListener: IAPV4.IAPV4MarketInfoListener,
	                                        private val iapv4TypeList: ArrayList<IAPV4.IAPV4Type>) : PurchaseClient.ServiceConnectionListener {
		override fun onConnected() {
			LoggerImpl.d("[HiveIAP] OneStore.ServiceConnectionListener.onConnected()")
			checkBillingSupport(connectionListener)
		}

		/**
		 * Disconnecting only marks the market uninitialized and sends no reply.
		 */
		override fun onDisconnected() {
			LoggerImpl.e("[HiveIAP] OneStore.ServiceConnectionListener.onDisconnected(), Retry connectOneStoreService()")
			setInitialized(false)
		}

		override fun onErrorRemoteException() {
			LoggerImpl.d("[HiveIAP] OneStore.ServiceConnectionListener.onErrorRemoteException()")
			connectionListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5RemoteException, "원스토어 서비스와 연결을 할 수 없습니다"), iapv4TypeList)
		}

		override fun onErrorSecurityException() {
			LoggerImpl.d("[HiveIAP] OneStore.ServiceConnectionListener.onErrorSecurityException()")
			connectionListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5SecurityException, "비정상 접속입니다"), iapv4TypeList)
		}

		override fun onErrorNeedUpdateException() {
			LoggerImpl.d("[HiveIAP] OneStore.ServiceConnectionListener.onErrorNeedUpdateException()")
			updateOrInstallOneStoreService()
			connectionListener.onIAPV4MarketInfo(ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5NeedUpdateException, "원스토어 서비스 앱의 업데이트가 필요합니다"), iapv4TypeList)
		}
	}

	/**
	 * Receives the outcome of launchPurchaseFlowAsync. Every callback goes to
	 * finishPurchaseTransaction with the pid and additionalInfo captured at launch. The error
	 * callbacks pass an empty PurchaseData because that parameter is non-null, and a receipt is
	 * built only for a successful result.
	 */
	private class PurchaseFlowListener(private val productId: String,
	                                   private val userId: String?,
	                                   private val purchaseListener: IAPV4.IAPV4PurchaseListener) : PurchaseClient.PurchaseFlowListener {
		override fun onSuccess(purchaseData: PurchaseData) {
			LoggerImpl.d("[HiveIAP] OneStore purchaseFlowListener onSuccess, $purchaseData")
			finishPurchaseTransaction(ResultAPI(), productId, userId, purchaseData, purchaseListener)
		}

		override fun onError(iapResult: IapResult) {
			LoggerImpl.e("[HiveIAP] OneStore purchaseFlowListener onError, $iapResult")
			finishPurchaseTransaction(oneStoreIapResult(iapResult, "[HiveIAP] OneStore purchaseFlowListener onError, "), productId, userId, PurchaseData(), purchaseListener)
		}

		override fun onErrorRemoteException() {
			val msg = "[HiveIAP] OneStore purchaseFlowListener onError, 원스토어 서비스와 연결을 할 수 없습니다"
			LoggerImpl.e(msg)
			finishPurchaseTransaction(
				ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5RemoteException, msg),
				productId,
				userId,
				PurchaseData(),
				purchaseListener)
		}

		override fun onErrorSecurityException() {
			val msg = "[HiveIAP] OneStore purchaseFlowListener onError, 비정상 앱에서 결제가 요청되었습니다"
			LoggerImpl.e(msg)
			finishPurchaseTransaction(
				ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5SecurityException, msg),
				productId,
				userId,
				PurchaseData(),
				purchaseListener)
		}

		override fun onErrorNeedUpdateException() {
			val msg = "[HiveIAP] OneStore purchaseFlowListener onError, 원스토어 서비스앱의 업데이트가 필요합니다"
			LoggerImpl.e(msg)
			updateOrInstallOneStoreService()
			finishPurchaseTransaction(
				ResultAPI(ResultAPI.RESPONSE_FAIL, IAPV4OneStoreV5NeedUpdateException, msg),
				productId,
				userId,
				PurchaseData(),
				purchaseListener)
		}
	}
}
