package com.galvivo.base

import org.json.JSONObject

/**
 * Base of the SDK's plain data classes: their public properties as JSON (Android.fieldToJSON, which
 * also nests DataModel values). It keeps no state of its own, since some subclasses are
 * Java-serialized (HiveAccount).
 */
abstract class DataModel {

    open fun toJSON(): JSONObject = Android.fieldToJSON(this)

    open fun toMap(): Map<String, Any?> {
        val json = toJSON()
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = json.opt(key)?.takeUnless { it == JSONObject.NULL }
        }
        return map
    }

    override fun toString(): String = "${javaClass.simpleName}${toJSON()}"
}
