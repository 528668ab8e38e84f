/*
 * Caches one Property per file name, so all callers using the same name share a single in-memory
 * map. The Context overload first stores the application context that the Property constructor
 * reads.
 */
package com.prilerex.hivecore

import android.content.Context

object PropertyManager {
    private val propertyMap: MutableMap<String, Property> = mutableMapOf()

    @Synchronized
    fun getInstance(fileName: String): Property {
        return propertyMap[fileName] ?: run {
            val property = Property(fileName)
            propertyMap[fileName] = property
            property
        }
    }

    fun getInstance(context: Context, fileName: String): Property {
        HiveCoreInitProvider.initContext = context.applicationContext
        return getInstance(fileName)
    }

}
