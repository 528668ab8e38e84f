package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import org.json.JSONObject

/**
 * The store of registered local pushes, by notice id, in the app's own preferences: an alarm can
 * start the process cold (LocalPushReceiver), before the SDK's property file is loaded.
 */
object PushResourceHandler {
    private const val PREFS = "hive_local_push"
    private const val KEY = "resources"

    @Synchronized
    fun load(context: Context): HashMap<String?, PushResource> {
        val map = HashMap<String?, PushResource>()
        val text = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return map
        runCatching {
            val json = JSONObject(text)
            for (key in json.keys()) {
                json.optJSONObject(key)?.let { map[key] = PushResource.fromJSON(it) }
            }
        }
        return map
    }

    @Synchronized
    fun save(context: Context, resources: Map<String?, PushResource>) {
        val json = JSONObject()
        for ((key, value) in resources) {
            if (key != null) json.put(key, value.toJSON())
        }
        // commit, not apply: the receiver's process may end right after onReceive
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, json.toString()).commit()
    }

    /** Puts the push's fields as String extras (the receiver reads them back), "noticeID" first. */
    fun putIntentExtra(intent: Intent, noticeID: String, resources: Map<String?, PushResource>): Intent {
        intent.putExtra("noticeID", noticeID)
        val resource = resources[noticeID] ?: return intent
        val json = resource.toJSON()
        for (key in json.keys()) {
            intent.putExtra(key, json.get(key).toString())
        }
        return intent
    }
}
