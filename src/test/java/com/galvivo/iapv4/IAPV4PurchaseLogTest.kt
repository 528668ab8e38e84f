package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.iapv4.google.PlayStorePurchase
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * A purchase log whose receipt the server refuses is not lost: it is kept in the log queue (and
 * its file) and sent again, where an accepted one would have been done with.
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

        val sent = { server.calls.count { it.path == "/iapv4/purchase" && it.json.optString("api") == "purchase" } }
        // the first send, then the log worker's retry of the queued log
        waitFor("refused log sent again") { sent() >= 2 }
        waitFor("refused log kept in the queue") { IAPV4LogSender.peek() != null }
        val queued = IAPV4LogSender.peek()!!
        assertTrue(queued.url.endsWith("/iapv4/purchase"))
        assertEquals(receipt.hiveiapReceipt, JSONObject(queued.originalJson).getString("hiveiap_receipt"))
    }
}
