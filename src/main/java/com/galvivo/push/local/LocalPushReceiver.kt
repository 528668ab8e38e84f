/*
 * Handles a fired local-push alarm. It first removes the entry from the persistent store so the
 * entry is not re-armed later, then does the rest on a new thread. There it passes a copy of the
 * intent, marked as not remote, to PushConfig.setReceiveData. If that call returns an intent
 * flagged as a local operation, it sets the push type and may rebroadcast the extras under the
 * stored broadcastAction.
 */
package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

class LocalPushReceiver : BroadcastReceiver() {

    private val TAG = "LocalPushReceiver"


    override fun onReceive(context: Context, intent: Intent) {

        // The app context saved by HiveCoreInitProvider is reused when it exists. Otherwise this
        // receiver's application context is saved there first.
        val appContext = if (HiveCoreInitProvider.isInitContextInitialized())
            HiveCoreInitProvider.getInitContext()
        else
            context.applicationContext.also { HiveCoreInitProvider.setInitContext(it) }

        LoggerImpl.i(TAG, "Local RECEIVE Receive")

        val pushResource = PushResourceHandler.load(appContext)
        // If the intent has no extras, the key is null.
        val key = intent.getExtras()?.getString("noticeID")
        pushResource.remove(key);
        PushResourceHandler.save(appContext, pushResource)

        Thread(object : Runnable {
            override fun run() {
                //푸쉬데이터 가져오기
                val receivedIntent = (intent.clone() as Intent).apply {
                    putExtra("isRemotePush", false)
                }

                val pushIntent: Intent? = PushConfig.setReceiveData(appContext, receivedIntent)
                if (pushIntent == null) {
                    LoggerImpl.w(TAG, "Push intent is null")
                    return
                }

                // If the extra is missing, the push is treated as local.
                val isLocal = pushIntent.getBooleanExtra("isLocalPushOperation", true)
                if (!isLocal) return

                LoggerImpl.i(TAG, "setPushType")
                PushConfig.setPushType(appContext, pushIntent)

                val action = pushIntent.getStringExtra("broadcastAction")
                // A null or blank action skips the rebroadcast.
                if (action?.isNotBlank() == true) {
                    LoggerImpl.i(TAG, "start broadcasting")

                    // This is an implicit broadcast named only by the stored action, and it
                    // carries every extra of pushIntent.
                    val broadcastIntent = Intent(action).apply {
                        putExtras(pushIntent)
                    }

                    LoggerImpl.i(TAG, "context.getPackageName() : ${appContext.packageName}")
                    appContext.sendBroadcast(broadcastIntent)
                }
            }
        }).start()
    }

}
