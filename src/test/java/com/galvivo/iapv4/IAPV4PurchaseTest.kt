/*
 * Drives the in-app purchase flow end to end under Robolectric against a local StubServer, with a
 * built Activity registered through HiveActivity in setUp before any IAPV4 call. Each test first
 * runs connectAndLoadProducts, since purchase, restore and finish all need the market connection
 * and the product list that it loads. The IAPV4 callbacks only store their arguments in local
 * vars, and awaitAnswer hands back such a var once it is non-null, so answers that come back
 * asynchronously still become plain return values. Each test then checks both what the game was
 * told and what the server recorded, through server.calls and the "iap" IapState.
 */
package com.galvivo.iapv4

import android.app.Activity
import com.android.billingclient.api.TestBilling
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.awaitAnswer
import com.galvivo.stubserver.IapState
import com.galvivo.stubserver.StubServer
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

/**
 * Purchases through IAPV4 as a game makes them, against the Play Store stand-in and the server
 * stand-in: market connect and products, a purchase the unpaid store refuses, and a paid one that
 * the server verifies and the game finishes.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4PurchaseTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // The application context is set first, ahead of the server start and the activity
        // registration that follow.
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        // Pointing the mirror URL at the local server is what lets the tests read every SDK
        // request back from server.calls and the server's state.
        Configuration.mirrorUrl = server.baseUrl
        Configuration.appId = "com.example.game"
        // Registering the Activity here gives every test one before its first IAPV4 call.
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
    }

    @After
    fun tearDown() {
        // Resetting the paid flag keeps a paid store set by one test from reaching the next, where
        // unpaidStoreRefusesThePurchaseAndNothingIsVerified expects the default unpaid store.
        TestBilling.setPaid(false)
        server.close()
    }


    private fun connectAndLoadProducts(): List<IAPV4.IAPV4Product> {
        // The callback stores both arguments as a pair, so one awaitAnswer receives the result and
        // the type list together.
        var connected: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Type>?>? = null
        IAPV4.marketConnect { result, types -> connected = result to types }
        val (connectResult, types) = awaitAnswer("market connect") { connected }
        assertTrue(connectResult.toString(), connectResult.isSuccess)
        // Only the Google Play store is expected in the connected list.
        assertEquals(listOf(IAPV4.IAPV4Type.GOOGLE_PLAYSTORE), types)

        var products: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Product>?>? = null
        IAPV4.getProductInfo { result, list, _ -> products = result to list }
        val (productResult, list) = awaitAnswer("product info") { products }
        assertTrue(productResult.toString(), productResult.isSuccess)
        // A successful product answer is expected to carry a list, so the non-null assertion fails
        // loudly if it does not.
        return list!!
    }

    private fun purchase(marketPid: String): Pair<ResultAPI, IAPV4.IAPV4Receipt?> {
        var answer: Pair<ResultAPI, IAPV4.IAPV4Receipt?>? = null
        // "order-7" is passed as additional info, and
        // paidPurchaseIsVerifiedByTheServerAndFinishedByTheGame expects it back on the receipt.
        IAPV4.purchase(marketPid, "order-7") { result, receipt -> answer = result to receipt }
        return awaitAnswer("purchase") { answer }
    }

    /**
     * Keeps the "api" field of each purchase call in arrival order, so a test can assert which
     * purchase steps reached the server; a refused payment yields only "pre-purchase".
     */
    private fun purchaseApis() = server.calls.filter { it.path == "/iapv4/purchase" }.map { it.json.optString("api") }

    @Test
    fun marketConnectListsTheStoreAndItsProductsAtTheServersPrices() {
        val products = connectAndLoadProducts()

        // the server's consumables that the store also sells, not its subscription
        assertEquals(listOf("com.example.gem100", "com.example.gem500"), products.map { it.marketPid }.sorted())
        assertEquals(4.99, products.first { it.marketPid == "com.example.gem500" }.price, 0.0)
        // The market endpoint is expected to be asked twice, for subscriptions and then for
        // consumables, and this order is asserted as it stands.
        val asked = server.calls.filter { it.path == "/iapv4/market" }.map { it.json.optString("market_pid_type") }
        assertEquals(listOf("subscription", "consumable"), asked)
    }

    @Test
    fun unpaidStoreRefusesThePurchaseAndNothingIsVerified() {
        connectAndLoadProducts()

        val (result, receipt) = purchase("com.example.gem100")

        // A refused payment gives IAPV4FailPayment and no receipt.
        assertEquals(ResultAPI.Code.IAPV4FailPayment, result.code)
        assertNull(receipt)
        // takeIf turns an empty list into null, so awaitAnswer keeps waiting until the first
        // purchase call arrives; that call must then be the only one.
        assertEquals(listOf("pre-purchase"), awaitAnswer("pre-purchase sent") { purchaseApis().takeIf { it.isNotEmpty() } })
        // An empty receipts map shows that no receipt verification reached the server.
        assertTrue(server.state("iap") { IapState() }.receipts.isEmpty())
    }

    @Test
    fun paidPurchaseIsVerifiedByTheServerAndFinishedByTheGame() {
        connectAndLoadProducts()
        TestBilling.setPaid(true)

        val (result, receipt) = purchase("com.example.gem500")

        assertTrue(result.toString(), result.isSuccess)
        // The cast makes the receipt a Google receipt for the lines below, and throws if it is
        // some other kind.
        receipt as IAPV4.IAPV4ReceiptGoogle
        assertEquals("order-7", receipt.additionalInfo)
        // The receipt's purchase_data is a JSON string inside the receipt JSON, so it is parsed
        // twice to reach orderId, the key the server files verified receipts under.
        val orderId = JSONObject(JSONObject(receipt.hiveiapReceipt).getString("purchase_data")).getString("orderId")
        val state = server.state("iap") { IapState() }
        // Verification may reach the server after the purchase callback, so the test waits for the
        // receipt to appear.
        awaitAnswer("receipt verified") { state.receipts[orderId] }
        assertEquals("com.example.gem500", state.receipts[orderId]!!.getString("market_pid"))

        var finished: Pair<ResultAPI, String>? = null
        // The finish callback hands back the pid it finished, which is checked against the one
        // asked for.
        IAPV4.transactionFinish("com.example.gem500") { r, pid -> finished = r to pid }
        val (finishResult, pid) = awaitAnswer("transaction finish") { finished }
        assertTrue(finishResult.toString(), finishResult.isSuccess)
        assertEquals("com.example.gem500", pid)
        // The post-purchase log comes after the finish; takeIf yields orderId only once the server
        // lists it as finished.
        awaitAnswer("post-purchase logged") { orderId.takeIf { it in state.finished } }
    }

    @Test
    fun unfinishedPurchaseIsRestoredThenFinishedWithOthers() {
        connectAndLoadProducts()
        TestBilling.setPaid(true)
        // Bought but not finished, so the purchase stays open for the restore below.
        assertTrue(purchase("com.example.gem100").first.isSuccess)

        // the game did not finish it: a restore hands the receipt again
        var restored: Pair<ResultAPI, ArrayList<IAPV4.IAPV4Receipt>?>? = null
        IAPV4.restore { result, receipts -> restored = result to receipts }
        val (restoreResult, receipts) = awaitAnswer("restore") { restored }
        assertTrue(restoreResult.toString(), restoreResult.isSuccess)
        assertEquals(listOf("com.example.gem100"), receipts!!.map { it.product.marketPid })

        var finished: Pair<ArrayList<ResultAPI>, ArrayList<String>>? = null
        // The multi finish answers with parallel lists, one result per pid asked.
        IAPV4.transactionMultiFinish(arrayListOf("com.example.gem100")) { results, pids -> finished = results to pids }
        val (results, pids) = awaitAnswer("multi finish") { finished }
        assertEquals(listOf("com.example.gem100"), pids)
        // single() also asserts that exactly one result came back.
        assertTrue(results.toString(), results.single().isSuccess)
    }
}
