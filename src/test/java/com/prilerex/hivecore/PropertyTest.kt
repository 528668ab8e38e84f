/*
 * Checks that Property writes its values to hive/<name> under filesDir in a form where the plain
 * value does not appear. A new Property must read the written values back, and a file that was
 * never written or cannot be read must give an empty store.
 */
package com.prilerex.hivecore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PropertyTest {
    private lateinit var file: File

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        HiveCoreInitProvider.initContext = app
        // The path where Property("propertytest.dat") is expected to keep its data.
        file = File(app.filesDir, "hive/propertytest.dat")
    }

    @Test
    fun writtenValuesReadBackFromTheEncryptedFile() {
        Property("propertytest.dat").apply {
            set("name", "value-1")
            // Set through the index operator and then removed, so it must not be read back.
            this["other"] = "2"
            remove("other")
            assertEquals(true, write())
        }
        // ISO_8859_1 maps every byte to one char, so the search works on any bytes.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains("value-1"))

        val again = Property("propertytest.dat")
        assertEquals("value-1", again.get("name"))
        assertNull(again.get("other"))
        assertEquals("def", again.get("missing", "def"))
    }

    @Test
    fun unwrittenOrDamagedFileStartsEmpty() {
        // This set is never written, so the file below is the only thing on disk.
        Property("propertytest.dat").apply { assertNull(get("x")); set("x", "1") }
        // Overwrites the file with 40 bytes that Property is expected not to read, so the store
        // comes up empty.
        file.writeBytes(ByteArray(40) { it.toByte() })
        assertNull(Property("propertytest.dat").get("x"))
    }
}
