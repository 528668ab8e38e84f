package com.galvivo.analytics

import com.galvivo.stubserver.CommonState
import com.galvivo.stubserver.StubServer
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The game-log queue against the server stand-in: a refused batch goes back on the queue and is
 * sent again; an accepted one leaves it for good.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsLogQueueTest {

    private lateinit var server: StubServer

    @Before
    fun setUp() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        server = StubServer().start()
        Configuration.mirrorUrl = server.baseUrl
        // before the sender exists: it starts with the cycle in force
        AnalyticsImpl.setAnalyticsSendCycleSeconds(0.1F)
    }

    @After
    fun tearDown() {
        AnalyticsImpl.setTransferReadyState(false)
        // the queue outlives a test (one sender per process): leave it empty
        AnalyticsLogTransfer.analyticsSender?.logPersister?.let { while (it.popLogs() != null) Unit }
        Configuration.mirrorUrl = null
        server.close()
    }

    private fun logCalls() = server.calls.count { it.path == "/analytics/log" }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
            Thread.sleep(20)
        }
    }

    @Test
    fun refusedBatchRollsBackAcceptedBatchCommits() {
        val stored = server.state("common") { CommonState() }.logs
        // the server refuses batches without the app id
        Configuration.appId = ""
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.LOGIN)
        AnalyticsImpl.sendReviewClick("ok")
        AnalyticsImpl.setTransferReadyState(true)

        waitFor("two refused sends") { logCalls() >= 2 }
        assertEquals(0, stored.size)
        // every refused send carried both logs again
        assertTrue(server.calls.filter { it.path == "/analytics/log" }
            .all { it.json.getJSONArray("logBody").length() == 2 })

        Configuration.appId = "com.example.game"
        waitFor("accepted") { stored.size == 2 }
        val callsAfterCommit = logCalls()
        Thread.sleep(500)
        // committed: nothing left to send, nothing sent twice
        assertEquals(callsAfterCommit, logCalls())
        assertEquals(setOf("hive_user_entry_funnels", "hive_review_click"), stored.map { it.getString("category") }.toSet())
    }

    @Test
    fun queueSavedOnPauseComesBackOnInitialize() {
        AnalyticsImpl.setTransferReadyState(false)
        AnalyticsImpl.sendClientEmulatorBaseDataLog("emu", "cause")
        val persister = AnalyticsLogTransfer.analyticsSender!!.logPersister
        val queued = persister.getLogCount()
        val activity = org.robolectric.Robolectric.buildActivity(android.app.Activity::class.java).get()

        AnalyticsImpl.onPause(activity)
        assertEquals(0, persister.getLogCount())
        AnalyticsImpl.initialize()
        assertEquals(queued, persister.getLogCount())
    }
}
