/*
 * Sets Configuration.gameLanguage to several inputs and checks the normalized value read back, the
 * value stored in hivecoreconfig.dat, and the locale of the SDK's resource context.
 */
package com.prilerex.hivecore

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The game-language rules of core Configuration, on the default en-US device. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class ConfigurationLanguageTest {
    @Test
    fun gameLanguageIsNormalizedStoredAndApplied() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()
        // Inputs are lower-cased, plain zh becomes zh-hant, in becomes id, and an unknown or empty
        // code falls back to en.
        val cases = mapOf("ja" to "ja", "ZH-HANS" to "zh-hans", "zh" to "zh-hant", "in" to "id", "xx" to "en", "" to "en")
        for ((input, expected) in cases) {
            Configuration.gameLanguage = input
            // The input is the assertion message, so a failure names its case.
            assertEquals(input, expected, Configuration.gameLanguage)
            assertEquals(input, expected, PropertyManager.getInstance("hivecoreconfig.dat").get("coreconfig.hive_language"))
        }
        // the SDK's own resources follow the game language, not the device
        Configuration.gameLanguage = "ja"
        assertEquals("ja", HiveContext.resourceContext.resources.configuration.locales[0].language)
        // wrap uses the language it is given, whatever gameLanguage is.
        assertEquals("ko", HiveContext.wrap(RuntimeEnvironment.getApplication(), "ko").resources.configuration.locales[0].language)
    }
}
