package com.galvivo.push

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.base.Resource

/**
 * What happens to a push once it arrived (local alarm or remote message): whether it is shown,
 * the notification itself, and the list of received pushes that PushImpl.sendPushCallback hands
 * to the game.
 */
object PushConfig {
    val TAG = "PushConfig"

    /** The notification channel every push is posted on (API 26+). */
    const val CHANNEL_ID = "hive_push"

    /** Pushes received since the game last asked (sendReceivedPushWithCallback): id, local or not. */
    private val receivedPushes = ArrayList<Pair<Int, Boolean>>()

    /** After PushImpl.initialize: makes the notification channel so the first push can show. */
    fun initializeCheck() {
        LoggerImpl.i(TAG, "[initializeCheck]")
        runCatching { ensureChannel(com.galvivo.Configuration.context) }
            .onFailure { LoggerImpl.w(TAG, "[initializeCheck] $it") }
    }

    /** The app's badge is its shown notifications: an opened game clears them and the count. */
    fun clearBadge(activity: Activity) {
        synchronized(receivedPushes) { badgeCount = 0 }
    }

    /** The number of pushes shown since the game was last opened. */
    @Volatile
    var badgeCount: Int = 0
        private set

    /** The FCM sender ids given to PushImpl.initialize (FCM stores them); null when none. */
    fun loadSenderIDs(context: Context): List<String>? =
        Property.INSTANCE.getValue(PushKeys.SENDER_IDS)?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }?.takeIf { it.isNotEmpty() }

    fun saveSenderIDs(senderIDs: Array<String>?) {
        if (senderIDs.isNullOrEmpty()) return
        Property.INSTANCE.setValue(PushKeys.SENDER_IDS, senderIDs.joinToString(","))
        Property.INSTANCE.writeProperties()
    }

    /**
     * Hands each push received since the last call to [pushCallback], oldest first, with the
     * number still to come after it; then forgets them.
     */
    fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        val pushes = synchronized(receivedPushes) { ArrayList(receivedPushes).also { receivedPushes.clear() } }
        pushes.forEachIndexed { i, (pushID, isLocal) ->
            val remain = pushes.size - i - 1
            if (isLocal) pushCallback?.onReceivedLocalPush(pushID, remain) else pushCallback?.onReceivedGCMPush(pushID, remain)
        }
    }

    /**
     * The push to show from what arrived: null when it carries nothing to show. Sets
     * "isLocalPushOperation" (local pushes) or "isRemotePushOperation" to false when the player
     * turned pushes off (USE_PUSH "0") or this kind of push off while the game is in front.
     */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        val extras = intent.extras ?: return null
        val title = extras.getString("title").orEmpty()
        val msg = extras.getString("msg").orEmpty()
        if (title.isBlank() && msg.isBlank()) return null

        val isRemote = intent.getBooleanExtra("isRemotePush", false)
        val pushOn = Property.INSTANCE.getValue(PushKeys.USE_PUSH) != "0"
        val runningKey = if (isRemote) PushKeys.IS_REMOTE_ENABLED_ON_RUNNING else PushKeys.IS_LOCAL_ENABLED_ON_RUNNING
        val shownWhileRunning = Property.INSTANCE.getValue(runningKey, "true").toBoolean()
        val operate = pushOn && (shownWhileRunning || !isAppInForeground(context))
        return Intent(intent).apply {
            putExtra(if (isRemote) "isRemotePushOperation" else "isLocalPushOperation", operate)
        }
    }

    /** Shows the push as a notification; tapping it opens the game with extra "action" (its deep link). */
    fun setPushType(context: Context, intent: Intent) {
        val title = intent.getStringExtra("title").orEmpty()
        val msg = intent.getStringExtra("msg").orEmpty()
        val bigmsg = intent.getStringExtra("bigmsg").orEmpty()
        val pushID = intent.getStringExtra("pushID")?.toIntOrNull() ?: intent.getStringExtra("noticeID")?.toIntOrNull() ?: 0
        val isRemote = intent.getBooleanExtra("isRemotePush", false)

        ensureChannel(context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            intent.getStringExtra("active")?.takeIf { it.isNotBlank() }?.let { putExtra("action", it) }
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context, intent.getStringExtra("icon")))
            .setContentTitle(title)
            .setContentText(msg)
            .setTicker(intent.getStringExtra("ticker"))
            .setAutoCancel(true)
        if (bigmsg.isNotBlank()) builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigmsg))
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, pushID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(pushID, builder.build())
        synchronized(receivedPushes) {
            receivedPushes.add(pushID to !isRemote)
            badgeCount++
        }
        LoggerImpl.i(TAG, "[setPushType] shown push $pushID : $title")
    }

    /** The push's own icon when the app has a drawable of that name, else the app's icon. */
    private fun smallIcon(context: Context, name: String?): Int {
        if (!name.isNullOrBlank()) {
            val id = Resource.getDrawableId(context, name)
            if (id != 0) return id
        }
        return context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
    }

    private fun ensureChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    /** False when the system can't tell (the push is then shown). */
    private fun isAppInForeground(context: Context): Boolean = runCatching {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }.getOrDefault(false)
}
