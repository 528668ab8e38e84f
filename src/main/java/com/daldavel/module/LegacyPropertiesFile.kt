package com.daldavel.module

import android.content.Context
import java.io.File
import java.util.Properties

/**
 * A properties file the v1 SDK kept in the app's files directory, read once for the migration to
 * v4 (ConfigurationImpl.migrateSdkv1PropData). A missing file reads as empty.
 */
internal class LegacyPropertiesFile(private val fileName: String) {

    private val properties = Properties()

    @Synchronized
    fun load(context: Context): Boolean {
        properties.clear()
        val file = File(context.filesDir, fileName)
        if (!file.exists()) return false
        file.inputStream().use { properties.load(it) }
        return true
    }

    @Synchronized
    fun get(key: String): String? = properties.getProperty(key)
}
