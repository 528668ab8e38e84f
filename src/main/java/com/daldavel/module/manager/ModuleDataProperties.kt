package com.daldavel.module.manager

import android.content.Context
import com.daldavel.module.LegacyPropertiesFile

/** The v1 module manager's stored values (analytics id, referrer, cookies, did). */
object ModuleDataProperties {

    private const val FILE_NAME = "module_data.properties"

    private val file = LegacyPropertiesFile(FILE_NAME)
    private var context: Context? = null

    fun setContext(context: Context) {
        this.context = context
    }

    /** Needs setContext first; false when there is no file. */
    fun loadProperties(): Boolean {
        val ctx = context ?: throw IllegalStateException("ModuleDataProperties.setContext was not called")
        return file.load(ctx)
    }

    fun getProperty(key: String): String? = file.get(key)
}
