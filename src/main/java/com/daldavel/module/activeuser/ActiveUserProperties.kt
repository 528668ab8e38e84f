package com.daldavel.module.activeuser

import android.content.Context
import com.daldavel.module.LegacyPropertiesFile

/** The v1 active-user module's stored values (agreements, referrer, permission check, did). */
object ActiveUserProperties {

    private const val FILE_NAME = "activeuser.properties"

    private val file = LegacyPropertiesFile(FILE_NAME)

    /** False when there is no file. */
    fun loadProperties(context: Context): Boolean = file.load(context)

    fun getProperty(key: String): String? = file.get(key)
}
