/*
 * Runs Resource.readXmlToJSON on XML strings shaped like a config file and checks the JSON it
 * builds: the root element becomes the top key, attributes become "@"-prefixed keys, and repeated
 * children become arrays. The last test writes an encrypted legacy store into the app's files
 * directory, opens a Property store and checks both the value it reads and what reached the log.
 */
package com.galvivo.base

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import com.prilerex.hivecore.Logger
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** readXmlToJSON as ConfigurationImpl reads hive_config. */
@RunWith(RobolectricTestRunner::class)
class ResourceXmlTest {

    /**
     * The result is nullable, so callers that expect a parse unwrap it with !!.
     */
    private fun read(xml: String) = Resource.readXmlToJSON(xml.byteInputStream())

    @Test
    fun hiveConfigShapes() {
        val json = read(
            """
            <properties>
              <appId>com.example.game</appId>
              <companyIndex> 3 </companyIndex>
              <useLog>true</useLog>
              <_serverId/>
              <facebookPermissions><value>email</value></facebookPermissions>
              <trackers>
                <tracker name="Adjust" key="k1">
                  <events><event name="login" value="a1"/><event name="purchase" value="a2"/></events>
                </tracker>
                <tracker name="Singular" id="s" key="k2"/>
              </trackers>
            </properties>
            """.trimIndent()
        )!!
        val p = json.getJSONObject("properties")
        assertEquals("com.example.game", p.getString("appId"))
        // optInt and optBoolean coerce the text values, which are stored as strings.
        assertEquals(3, p.optInt("companyIndex"))
        assertTrue(p.optBoolean("useLog"))
        // A self-closing empty element reads as an empty string, not as a missing key.
        assertEquals("", p.getString("_serverId"))
        // a single child stays a plain value, a repeated one becomes an array
        assertEquals("email", p.getJSONObject("facebookPermissions").get("value"))
        val trackers = p.getJSONObject("trackers").get("tracker") as JSONArray
        assertEquals(2, trackers.length())
        val adjust = trackers.getJSONObject(0)
        assertEquals("Adjust", adjust.getString("@name"))
        assertEquals("k1", adjust.getString("@key"))
        val events = adjust.getJSONObject("events").getJSONArray("event")
        assertEquals("a2", events.getJSONObject(1).getString("@value"))
        // an element with attributes only is an object of them
        val singular = trackers.getJSONObject(1)
        // Three means the name, id and key attributes and nothing else, because the element has no
        // children or text.
        assertEquals(3, singular.length())
        assertEquals("s", singular.getString("@id"))
    }

    @Test
    fun malformedXmlGivesNull() {
        // A closing tag that does not match gives null instead of an exception.
        assertNull(read("<properties><appId>x</properties>"))
    }

    @Test
    fun legacyStoreMovesInWithoutItsValuesInTheLog() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitProvider.initContext = app
        // a store left by an older version of the SDK, encrypted as the migration reads it
        val legacy = "${Configuration.zone.value}_Hivev2Prop.dat"
        // The key is the MD5 hash of the Android id, or of the file name when there is no id.
        val key = Crypto.createHash(com.prilerex.hivecore.Crypto.HashType.MD5, (Android.internalGetAndroidId() ?: legacy).toByteArray())
        File(app.filesDir, legacy).writeText(Crypto.encryptAES(com.prilerex.hivecore.Crypto.HashType.MD5, key, "auth.did=did-legacy-7\n"))
        // Logging must be on so that ShadowLog records the migration's messages.
        Logger.logEnable = true

        assertEquals("did-legacy-7", Property("hivesdkv4config.dat").getValue("auth.did"))
        val logged = ShadowLog.getLogs().map { it.msg }
        // The log names the migrated key but must never contain its value.
        assertTrue(logged.any { it.contains("auth.did") })
        assertFalse(logged.any { it.contains("did-legacy-7") })
    }
}
