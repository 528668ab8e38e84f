package com.galvivo.configuration

import com.galvivo.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** hive_config (src/main/res/raw) applied by the facade, and a setter's value surviving a re-parse. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationHiveConfigTest {

    @Test
    fun appliesHiveConfigAndSetterLocksItsKey() {
        HiveCoreInitProvider.initContext = RuntimeEnvironment.getApplication()

        val map = Configuration.configuration!!
        assertEquals("com.galvivo.sample", map["appId"])
        assertEquals("SANDBOX", map["zone"])
        assertEquals("com.galvivo.sample", com.prilerex.hivecore.Configuration.appId)

        val fromFile = Configuration.appId
        Configuration.appId = "com.example.locked"
        // core changed behind the facade's back: an unlocked key is read from the file again
        com.prilerex.hivecore.Configuration.zone = com.prilerex.hivecore.Configuration.ZoneType.REAL
        val again = Configuration.configuration!!
        assertEquals("com.example.locked", again["appId"])
        assertEquals("SANDBOX", again["zone"])
        // later tests in this process see the file's app id again (the key stays locked)
        Configuration.appId = fromFile
    }
}
