package com.prilerex.hivecore

import android.content.Context
import android.content.ContextWrapper
import java.util.Locale

/**
 * Gives contexts whose resources follow the game language (and the latest orientation) rather
 * than the device settings. [resourceContext] is what resource lookups use when they have no
 * Activity at hand.
 */
object HiveContext {

    private var language: String? = null
    private var orientation: Int? = null
    // the application context the localized one is made from; set by wrap, else the init context
    private var base: Context? = null
    private var localized: Context? = null

    val resourceContext: Context
        get() = localized ?: localize(base ?: HiveCoreInitProvider.initContext).also { localized = it }

    /**
     * For Activity.attachBaseContext: the Activity then resolves its resources in [language].
     */
    fun wrap(base: Context, language: String): ContextWrapper {
        this.language = language
        this.base = base.applicationContext ?: base
        localized = null
        return ContextWrapper(localize(base))
    }

    /**
     * Core Configuration calls this while it is first built, possibly before any context is known,
     * so the language is only kept then and applied on the next [resourceContext].
     */
    fun updateLocale(language: String) {
        this.language = language
        localized = null
    }

    fun updateOrientation(orientation: Int) {
        this.orientation = orientation
        localized = null
    }

    private fun localize(context: Context): Context {
        val config = android.content.res.Configuration(context.resources.configuration)
        language?.let { config.setLocale(Locale.forLanguageTag(it)) }
        orientation?.let { config.orientation = it }
        return context.createConfigurationContext(config)
    }
}
