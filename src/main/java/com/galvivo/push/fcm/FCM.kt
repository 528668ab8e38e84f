package com.galvivo.push.fcm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Remote pushes through Firebase Cloud Messaging: the device's token is stored under
 * PushKeys.REGID_FCM and sent to the push server (with the player's consent) whenever it is new
 * or the player logs in or out.
 */
class FCM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        super.initialize(userSenderIDs, cachedAccount)
        PushConfig.saveSenderIDs(userSenderIDs)
        try {
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful && !task.result.isNullOrBlank()) {
                    onToken(task.result, "initialize")
                } else {
                    LoggerImpl.w(Push.TAG, "[FCM] no token : ${task.exception}")
                }
            }
        } catch (e: Exception) {
            // No Firebase in the app (no google-services setup): remote pushes stay off.
            LoggerImpl.w(Push.TAG, "[FCM] unavailable : $e")
        }
    }

    /** Stores [token]; it goes to the server when it is new, or always when [force]. */
    internal fun onToken(token: String, logMessage: String, force: Boolean = false) {
        val old = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
        if (old != token) {
            Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
            Property.INSTANCE.writeProperties()
        }
        if (force || old != token || isRequireSendToken) {
            registerToken(null, logMessage)
        }
    }

    /** FCM's callbacks: a new token, and data messages shown as notifications. */
    class MessagingService : FirebaseMessagingService() {
        override fun onNewToken(token: String) {
            PushImpl.remotePushList.filterIsInstance<FCM>().forEach { it.onToken(token, "newToken") }
        }

        override fun onMessageReceived(remoteMessage: RemoteMessage) {
            val extras = Bundle().apply { remoteMessage.data.forEach { (k, v) -> putString(k, v) } }
            val received = Intent().putExtras(extras).putExtra("isRemotePush", true)
            val pushIntent = PushConfig.setReceiveData(applicationContext, received) ?: return
            if (pushIntent.getBooleanExtra("isRemotePushOperation", true)) {
                PushConfig.setPushType(applicationContext, pushIntent)
            }
            if (extras.containsKey("open")) PushNetwork.opens(extras) {}
        }
    }
}
