package com.prilerex.hivecore

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri

/**
 * Android creates a ContentProvider before Application.onCreate, so this is the earliest point at
 * which the core can keep the application context that Platform, Product, Property and the caches
 * read. The provider serves no data; its query and update methods do nothing.
 */
open class HiveCoreInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        context?.let { initContext = it.applicationContext ?: it }
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        private lateinit var context: Context

        /**
         * Callers use both the property form and getInitContext()/setInitContext(), so the
         * property's accessors get other JVM names and the two functions stand beside them.
         * Reading it before it was set throws, as a lateinit does.
         */
        var initContext: Context
            @JvmName("initContextValue") get() = context
            @JvmName("initContextAssign") set(value) {
                context = value
            }

        fun getInitContext(): Context = initContext

        fun setInitContext(context: Context) {
            initContext = context
        }

        fun isInitContextInitialized(): Boolean = this::context.isInitialized
    }
}
