package com.galvivo.base

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** readXmlToJSON as ConfigurationImpl reads hive_config. */
@RunWith(RobolectricTestRunner::class)
class ResourceXmlTest {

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
        assertEquals(3, p.optInt("companyIndex"))
        assertTrue(p.optBoolean("useLog"))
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
        assertEquals(3, singular.length())
        assertEquals("s", singular.getString("@id"))
    }

    @Test
    fun malformedXmlGivesNull() {
        assertNull(read("<properties><appId>x</properties>"))
    }
}
