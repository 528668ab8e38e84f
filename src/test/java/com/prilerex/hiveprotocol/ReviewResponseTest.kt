/*
 * Each test wraps a JSON body in a core Response that is already marked Success and hands it to
 * Review.ReviewResponse, so only the body decides what the parser reports. The cases are a state-1
 * answer, an answer with another state, and malformed bodies.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.Response
import com.prilerex.hivecore.Result
import com.prilerex.hiveprotocol.promotionv2.Review
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Review's parser on good and malformed bodies; no network, the core response is made here. */
@RunWith(RobolectricTestRunner::class)
class ReviewResponseTest {
    @Before
    fun setUp() {
        // a core Request reads its timeouts from core Configuration, which needs the context
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
    }

    /**
     * The Result is always Success here, so any failure asserted below comes from the parser
     * reading content.
     */
    private fun parse(body: String) = Review.ReviewResponse(
        Response(Result(Result.Code.Success), Request()).apply { content = body.toByteArray() }
    )

    @Test
    fun goodBodyFillsLabelsWithKeyFallbacks() {
        val r = parse("""{"result_code":200,"state":1,"url":"u","label":{"title":"t","ok":"Yes"}}""")
        assertTrue(r.isSuccess())
        assertEquals("u", r.url)
        assertEquals("Yes", r.labelOk)
        // The label object has no "no" entry, so labelNo is expected to fall back to the key name
        // itself, while labelOk takes the sent "Yes".
        assertEquals("no", r.labelNo)
    }

    @Test
    fun otherStateLeavesUrlAndLabelsEmpty() {
        val r = parse("""{"result_code":200,"state":2,"url":"u","label":{"title":"t"}}""")
        assertEquals(2, r.state)
        assertEquals("", r.url)
        assertEquals("", r.labelTitle)
    }

    @Test
    fun malformedBodiesFail() {
        // The three bodies fail in different ways: the first is not JSON, the second has no
        // result_code, and the third has a result_code that is not a number. Each must leave
        // resultCode and state at -1.
        for (body in listOf("not json", """{"state":1}""", """{"result_code":"x"}""")) {
            val r = parse(body)
            assertFalse(body, r.isSuccess())
            assertEquals(body, -1, r.resultCode)
            assertEquals(body, -1, r.state)
        }
    }
}
