/*
 * Holds one scheduled local push as an immutable value with a getter for each field, and turns it
 * into JSON and back so it can be kept as text. toJSON writes all 19 fields, each under a key
 * equal to its field name. fromJSON reads them back with the opt getters, so a missing key becomes
 * "" for strings and 0 for numbers, except bucketsize, which becomes 1.
 */
package com.galvivo.push.local

import org.json.JSONObject

/**
 * One registered local push as stored until its alarm fires: the notification's fields, the
 * elapsed-realtime base it was armed at and its delay ([triggerAtTime], ms from that base).
 */
class PushResource(
    private val noticeID: String,
    private val title: String,
    private val msg: String,
    private val bigmsg: String,
    private val ticker: String,
    private val pushID: String,
    private val type: String,
    private val icon: String,
    private val sound: String,
    private val active: String,
    private val packageName: String,
    private val elapsedRealtime: Long,
    private val currentTime: Long,
    private val triggerAtTime: Long,
    private val broadcastAction: String,
    private val buckettype: Int,
    private val bucketsize: Int,
    private val bigpicture: String,
    private val icon_color: String
) {
    fun getNoticeID(): String = noticeID
    fun getTitle(): String = title
    fun getMsg(): String = msg
    fun getBigmsg(): String = bigmsg
    fun getTicker(): String = ticker
    fun getPushID(): String = pushID
    fun getType(): String = type
    fun getIcon(): String = icon
    fun getSound(): String = sound
    fun getActive(): String = active
    fun getPackageName(): String = packageName
    fun getElapsedRealtime(): Long = elapsedRealtime
    fun getCurrentTime(): Long = currentTime
    fun getTriggerAtTime(): Long = triggerAtTime
    fun getBroadcastAction(): String = broadcastAction
    fun getBuckettype(): Int = buckettype
    fun getBucketsize(): Int = bucketsize
    fun getBigpicture(): String = bigpicture
    fun getIconColor(): String = icon_color

    /**
     * The key "icon_color" keeps its underscore, matching what fromJSON reads, so a toJSON result
     * read by fromJSON gives back the same field values.
     */
    fun toJSON(): JSONObject = JSONObject().apply {
        put("noticeID", noticeID); put("title", title); put("msg", msg); put("bigmsg", bigmsg)
        put("ticker", ticker); put("pushID", pushID); put("type", type); put("icon", icon)
        put("sound", sound); put("active", active); put("packageName", packageName)
        put("elapsedRealtime", elapsedRealtime); put("currentTime", currentTime)
        put("triggerAtTime", triggerAtTime); put("broadcastAction", broadcastAction)
        put("buckettype", buckettype); put("bucketsize", bucketsize); put("bigpicture", bigpicture)
        put("icon_color", icon_color)
    }

    /**
     * The text form is the full JSON, so logging an instance prints every field, including title
     * and msg.
     */
    override fun toString(): String = toJSON().toString()

    companion object {
        // optLong and optInt also accept numbers stored as strings: {"bucketsize":"3"} gives 3,
        // while a value that is not a number falls back to the default.
        fun fromJSON(json: JSONObject) = PushResource(
            json.optString("noticeID"), json.optString("title"), json.optString("msg"),
            json.optString("bigmsg"), json.optString("ticker"), json.optString("pushID"),
            json.optString("type"), json.optString("icon"), json.optString("sound"),
            json.optString("active"), json.optString("packageName"), json.optLong("elapsedRealtime"),
            json.optLong("currentTime"), json.optLong("triggerAtTime"), json.optString("broadcastAction"),
            json.optInt("buckettype"), json.optInt("bucketsize", 1), json.optString("bigpicture"),
            json.optString("icon_color")
        )
    }
}
