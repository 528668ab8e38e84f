package com.galvivo.iapv2

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.TestBilling
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.IAP
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.awaitAnswer
import com.galvivo.latestDialogWebView
import com.galvivo.base.Property
import com.galvivo.stubserver.IapProduct
import com.galvivo.stubserver.IapState
import com.galvivo.stubserver.StubServer
import com.galvivo.ui.HiveUiActivity
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * The older purchase API (IAP) as a game uses it after an Auth guest login: the market, the shop
 * of a location, a purchase the unpaid store refuses and one the server verifies; and a HIVE
 * member's purchase paid from the Lebi balance.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV2PurchaseTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        Configuration.appId = "com.example.game"
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        AuthImpl.memoryReset()
    }

    @After
    fun tearDown() {
        TestBilling.setPaid(false)
        // the guest login's account and device id must not reach the next test
        AuthImpl.memoryReset()
        Property.INSTANCE.deletePropertyFile()
        server.close()
    }


    /** Initializes Auth and signs in as a guest, as the game starts. */
    private fun guestLogin() {
        var initialized: ResultAPI? = null
        Auth.initialize { initialized = it }
        assertTrue(awaitAnswer("auth initialize") { initialized }.isSuccess)
        var login: ResultAPI? = null
        Auth.login(Auth.LoginType.GUEST) { result, _, _ -> login = result }
        assertTrue(awaitAnswer("guest login") { login }.isSuccess)
    }

    /** Signs in as a guest, connects the market and loads the shop of location "kr". */
    private fun openShop(): IAP.IAPShop {
        guestLogin()

        var market: Pair<ResultAPI, ArrayList<IAP.IAPType>?>? = null
        IAP.initialize { result, types -> market = result to types }
        val (marketResult, types) = awaitAnswer("iap initialize") { market }
        assertTrue(marketResult.toString(), marketResult.isSuccess)
        assertEquals(listOf(IAP.IAPType.GOOGLE_PLAYSTORE), types)

        var shop: Pair<ResultAPI, IAP.IAPShop?>? = null
        IAP.getShopInfo("kr") { result, iapShop, _ -> shop = result to iapShop }
        val (shopResult, iapShop) = awaitAnswer("shop") { shop }
        assertTrue(shopResult.toString(), shopResult.isSuccess)
        return iapShop!!
    }

    private fun purchase(pid: String): Pair<ResultAPI, IAP.IAPReceipt?> {
        var answer: Pair<ResultAPI, IAP.IAPReceipt?>? = null
        IAP.purchase(pid, "order-9") { result, receipt -> answer = result to receipt }
        return awaitAnswer("purchase") { answer }
    }

    @Test
    fun shopOfALocationAndAPurchaseTheUnpaidStoreRefuses() {
        val shop = openShop()
        assertEquals("KR", shop.locationCode)
        assertTrue(shop.productList.any { it.gamePid == "gem_100" && it.marketPid == "com.example.gem100" })

        val (result, receipt) = purchase("gem_100")

        assertEquals(ResultAPI.Code.IAPFailPayment, result.code)
        assertNull(receipt?.product)
        // the server was asked first, then told of the failure
        val failLog = awaitAnswer("failure logged") { server.calls.firstOrNull { it.path == "/iapv2/purchase" } }
        assertEquals(0, failLog.json.optInt("market_purchase_status", -1))
        assertTrue(server.state("iap") { IapState() }.receipts.isEmpty())
    }

    @Test
    fun paidPurchaseIsVerifiedByTheServer() {
        openShop()
        TestBilling.setPaid(true)

        val (result, receipt) = purchase("gem_500")

        assertTrue(result.toString(), result.isSuccess)
        assertEquals("gem_500", receipt!!.product!!.gamePid)
        assertEquals("order-9", receipt.additionalInfo)
        assertTrue(receipt.iapTransactionId!!.isNotBlank())
        val verified = server.state("iap") { IapState() }.receipts.values.single()
        assertEquals("com.example.gem500", verified.getString("market_pid"))
    }

    /** Starts the SDK's activity that a call asked for, as Android would. */
    private fun startAskedActivity() {
        val intent = awaitAnswer("the SDK's activity") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
        Robolectric.buildActivity(HiveUiActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The web page in the SDK's latest dialog follows [link], as its user's tap would (Robolectric's
     * WebView loads no page, so the test plays the page's part).
     */
    private fun tapLink(link: String) {
        val page = latestDialogWebView()
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link)
    }

    @Test
    fun memberPaysFromTheLebiBalance() {
        val iap = server.state("iap") { IapState() }
        iap.catalog.clear()
        iap.catalog[3] = mutableListOf(IapProduct("lebi_gem_100", "lebi.gem100", 10.0, "CNY"))
        iap.lebiBalance["m-77"] = 30
        guestLogin()
        // the member signs in on the hub page, then picks his account in the login centre page
        var hub: ResultAPI? = null
        SocialHive.showPeppermintDialog(object : SocialHive.ShowPeppermintDialogListener {
            override fun onPeppermintDialog(result: ResultAPI, data: JSONObject?) { hub = result }
        })
        startAskedActivity()
        tapLink("hive://login?uid=m-77&token=hub-token")
        assertTrue(awaitAnswer("hub sign-in") { hub }.isSuccess)
        var login: Pair<ResultAPI, Auth.Account?>? = null
        Auth.login(Auth.LoginType.ACCOUNT) { result, _, account -> login = result to account }
        startAskedActivity()
        tapLink("c2s://logincenter?vid=v-m-77")
        val (loginResult, account) = awaitAnswer("account login") { login }
        assertTrue(loginResult.toString(), loginResult.isSuccess)
        assertEquals("m-77", account!!.uid)

        var market: ResultAPI? = null
        IAP.initialize { result, _ -> market = result }
        assertTrue(awaitAnswer("iap initialize") { market }.toString(), market!!.isSuccess)
        var shop: ResultAPI? = null
        IAP.getShopInfo("cn") { result, _, _ -> shop = result }
        assertTrue(awaitAnswer("shop") { shop }.toString(), shop!!.isSuccess)

        val (result, receipt) = purchase("lebi_gem_100")

        assertTrue(result.toString(), result.isSuccess)
        assertEquals("lebi_gem_100", receipt!!.product!!.gamePid)
        assertEquals(20, iap.lebiBalance["m-77"])
        assertTrue(receipt.iapTransactionId!!.isNotBlank())
        assertEquals("lebi.gem100", iap.receipts.values.single().getString("market_pid"))
    }
}
