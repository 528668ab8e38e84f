package com.galvivo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper (where the SDK posts its answers) until [value] gives one, for 10 s at most. */
fun <T : Any> awaitAnswer(what: String, value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        Thread.sleep(10)
    }
}
