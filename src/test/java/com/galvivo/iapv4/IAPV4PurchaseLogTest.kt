package com.galvivo.iapv4

import android.app.Activity
import com.android.billingclient.api.TestBilling
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.ResultAPI
import com.galvivo.awaitAnswer
import com.galvivo.base.Android
import com.galvivo.iapv4.google.PlayStorePurchase
import com.galvivo.stubserver.IapState
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.LinkedList

/**
 * A purchase log whose receipt the server refuses is not lost: it is kept in the log queue (and
 * its file) and sent again, where an accepted one would have been done with; the app's next start
 * finds it in that file.
 */
@RunWith(RobolectricTestRunner::class)
class IAPV4PurchaseLogTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        Configuration.appId = "com.example.game"
    }

    @After
    fun tearDown() {
        TestBilling.setPaid(false)
        IAPV4LogSender.reset()
        server.close()
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
        }
    }

    private fun sentLogs() = server.calls.count { it.path == "/iapv4/purchase" && it.json.optString("api") == "purchase" }

    @Test
    fun refusedPurchaseLogIsQueuedAndSentAgain() {
        val product = IAPV4.IAPV4Product(JSONObject().put("market_pid", "com.example.gem100").put("price", 0.99).put("currency", "USD").toString())
        val purchaseData = JSONObject().put("orderId", "GPA.FORGED-1").put("productId", "com.example.gem100").put("purchaseToken", "t1").toString()
        // a signature the store never gave: the server refuses the receipt
        val receipt = IAPV4.IAPV4ReceiptGoogle(product, null, PlayStorePurchase("inapp", purchaseData, "forged"))

        IAPV4Network.purchase(
            IAPV4Network.REQUEST_NETWORK_API.REQUEST_PURCHASE,
            JSONObject().put("hiveiap_receipt", receipt.hiveiapReceipt),
            receipt
        )

        // the first send, then the log worker's retry of the queued log
        waitFor("refused log sent again") { sentLogs() >= 2 }
        waitFor("refused log kept in the queue") { IAPV4LogSender.peek() != null }
        val queued = IAPV4LogSender.peek()!!
        assertTrue(queued.url.endsWith("/iapv4/purchase"))
        assertEquals(receipt.hiveiapReceipt, JSONObject(queued.originalJson).getString("hiveiap_receipt"))
    }

    @Test
    fun refusedPurchaseLogIsFoundAgainAfterARestart() {
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get(), null)
        var connected: ResultAPI? = null
        IAPV4.marketConnect { result, _ -> connected = result }
        assertTrue(awaitAnswer("market connect") { connected }.isSuccess)
        var products: ResultAPI? = null
        IAPV4.getProductInfo { result, _, _ -> products = result }
        assertTrue(awaitAnswer("product info") { products }.isSuccess)
        // the operator stops selling gem_100 before the game buys it: the server refuses its log
        server.state("iap") { IapState() }.catalog[2]!!.removeIf { it.pid == "gem_100" }
        TestBilling.setPaid(true)
        var bought: ResultAPI? = null
        IAPV4.purchase("com.example.gem100", null) { result, _ -> bought = result }
        assertTrue(awaitAnswer("purchase") { bought }.isSuccess)
        waitFor("refused log queued again after its retry") { sentLogs() >= 2 && IAPV4LogSender.peek() != null }

        // The next start, as far as one JVM allows: a new process has only the device's files,
        // and the sender's first use reads its queue from its file as below (a new hivecore
        // Property reads the file; this process's sender keeps its own copy in memory).
        val stored = com.prilerex.hivecore.Property("hiveiapv4log.dat").get("iapv4.purchase_log_data")
        val queue = Android.deserialize(stored.orEmpty()) as? LinkedList<*>
        val log = queue?.singleOrNull() as? IAPV4LogRequestData ?: throw AssertionError("no log in the file: $queue")
        assertEquals("com.example.gem100", log.analyticsRevenue!!.pid)
    }
}
