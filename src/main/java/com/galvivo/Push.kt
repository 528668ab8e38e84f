package com.galvivo

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushImpl
import org.json.JSONObject

/**
 * The push API a game calls: remote push consent, showing pushes while the game runs, and local
 * pushes. Each call is a thin pass into PushImpl.
 */
object Push {

    val TAG = Push::class.java.simpleName

    /** The player's consent to remote pushes: notices, and notices at night. */
    class RemotePush(var isAgreeNotice: Boolean, var isAgreeNight: Boolean) {
        override fun toString() = "RemotePush(isAgreeNotice=$isAgreeNotice, isAgreeNight=$isAgreeNight)"
    }

    /** Whether remote and local pushes are shown while the game is in the foreground. */
    class PushSetting(var isRemotePushEnabledWhileRunning: Boolean, var isLocalPushEnabledWhileRunning: Boolean) {
        override fun toString() =
            "PushSetting(isRemotePushEnabledWhileRunning=$isRemotePushEnabledWhileRunning, isLocalPushEnabledWhileRunning=$isLocalPushEnabledWhileRunning)"
    }

    /** A notification shown [after] seconds from registration, replaced by a later one of the same [noticeID]. */
    class LocalPush {
        var noticeID: Int = 0
        var title: String = ""
        var msg: String = ""
        var bigmsg: String = ""
        var ticker: String = ""
        var type: String = ""
        var icon: String = ""
        var sound: String = ""
        var active: String = ""
        /** Seconds from registration. */
        var after: Long = 0
        /** When set, the delivered push is also broadcast with this action. */
        var broadcastAction: String = ""
        var buckettype: Int = 0
        var bucketsize: Int = 1
        var bigpicture: String = ""
        var icon_color: String = ""

        /** The keys that LocalMessaging.registerLocalpush(JSONObject) reads back. */
        fun toJSON(): JSONObject = JSONObject().apply {
            put("noticeID", noticeID)
            put("title", title)
            put("msg", msg)
            put("bigmsg", bigmsg)
            put("ticker", ticker)
            put("type", type)
            put("icon", icon)
            put("sound", sound)
            put("active", active)
            put("after", after)
            put("broadcastAction", broadcastAction)
            put("buckettype", buckettype)
            put("bucketsize", bucketsize)
            put("bigpicture", bigpicture)
            put("icon_color", icon_color)
        }

        override fun toString() = toJSON().toString()
    }

    fun interface RemotePushListener {
        fun onPushToken(result: ResultAPI, remotePush: RemotePush?)
    }

    fun interface PushSettingListener {
        fun onPushSetting(result: ResultAPI, pushSetting: PushSetting?)
    }

    fun interface LocalPushListener {
        fun onRegisterLocalPush(result: ResultAPI, localPush: LocalPush?)
    }

    @JvmStatic
    fun getRemotePush(listener: RemotePushListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.getRemotePush(listener)
    }

    @JvmStatic
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        LoggerImpl.apiCalledLog(TAG, "remotePush = $remotePush")
        PushImpl.setRemotePush(remotePush, listener)
    }

    @JvmStatic
    fun getForegroundPush(listener: PushSettingListener?) {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.getForegroundPush(listener)
    }

    @JvmStatic
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        LoggerImpl.apiCalledLog(TAG, "pushSetting = $pushSetting")
        PushImpl.setForegroundPush(pushSetting, listener)
    }

    @JvmStatic
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {
        LoggerImpl.apiCalledLog(TAG, "localPush = $localPush")
        PushImpl.registerLocalPush(localPush, listener)
    }

    @JvmStatic
    fun unregisterLocalPush(noticeID: Int) {
        LoggerImpl.apiCalledLog(TAG, "noticeID = $noticeID")
        PushImpl.unregisterLocalPush(noticeID)
    }

    @JvmStatic
    fun unregisterAllLocalPush() {
        LoggerImpl.apiCalledLog(TAG, "")
        PushImpl.unregisterAllLocalPush()
    }
}
