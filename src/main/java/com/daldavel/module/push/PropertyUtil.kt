package com.daldavel.module.push

import android.content.Context
import com.daldavel.module.LegacyPropertiesFile

/** The v1 push module's stored values (registration ids, push agreement flags). */
object PropertyUtil {

    private const val FILE_NAME = "push.properties"

    private val file = LegacyPropertiesFile(FILE_NAME)
    private var context: Context? = null

    fun getInstance(context: Context): PropertyUtil {
        this.context = context
        return this
    }

    /** Needs getInstance(context) first; false when there is no file. */
    fun loadProperty(): Boolean {
        val ctx = context ?: throw IllegalStateException("PropertyUtil.getInstance was not called")
        return file.load(ctx)
    }

    fun getProperty(key: String): String? = file.get(key)
}
