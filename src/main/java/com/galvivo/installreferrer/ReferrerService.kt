/*
 * Background IntentService that persists the install referrer from its "referrer" extra and then
 * reports it to the server through a protocol request. onHandleIntent writes the value into
 * Property under INSTALL_REFERRER, and SendToReferrer builds the request by reading that same
 * property back, so the write must happen before the send. On API 26 and later, onCreate promotes
 * the service to the foreground with a minimal notification, as the receiver's
 * startForegroundService call requires.
 */
package com.galvivo.installreferrer

import android.app.IntentService
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Property

class ReferrerService: IntentService {

    constructor() : super("HiveReferrerService") {}
    constructor(name: String) : super(name) {}

    companion object {
        /**
         * Fills the api, app id, app version and stored referrer parameters, using an empty app id
         * when the package name is null; if setting a parameter throws, the error is logged and
         * the protocol is returned with only the parameters set before it.
         */
        private fun referrer(): Protocol<Referrer> {
            val protocol = Protocol<Referrer>()
            val referrer = Property.INSTANCE.getValue(AuthKeys.INSTALL_REFERRER)
            try {
                protocol.setParam(HiveKeys.KEY_api, "referrer")
                protocol.setParam(HiveKeys.KEY_appid, Android.packageName ?: "")
                protocol.setParam(HiveKeys.KEY_appversion, Android.appVersion)
                protocol.setParam(HiveKeys.KEY_referrer, referrer)
            } catch (e: Exception) {
                LoggerImpl.w("[ReferrerService Network] referrer Exception: $e")
            }
            return protocol
        }

        fun SendToReferrer(context: Context) {
            Log.i("Hive", "request Send Referrer")
            // The callback is empty, so neither the response nor a failure is handled here.
            referrer().request { }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager = getSystemService(
                Context.NOTIFICATION_SERVICE
            ) as NotificationManager
            // Notifications posted to an IMPORTANCE_NONE channel are not shown to the user, which
            // keeps the required foreground notification hidden.
            val channel = NotificationChannel(
                "HIVE_SERVICE",
                "HIVE_SERVICE",
                NotificationManager.IMPORTANCE_NONE
            )
            notificationManager.createNotificationChannel(channel)
            val context = applicationContext
            // The icon is chosen from the ic_c2s drawable, then the ic_stat drawable, then the app
            // icon, then the system default; getIdentifier and applicationInfo.icon return 0 when
            // there is none.
            var imgId: Int =
                context.resources.getIdentifier(
                    "ic_c2s_notification_small_icon",
                    "drawable",
                    context.packageName
                )
            if (imgId == 0) {
                imgId =
                    context.resources.getIdentifier(
                        "ic_stat_ic_notification",
                        "drawable",
                        context.packageName
                    )
            }
            if (imgId == 0) {
                imgId = if (context.applicationInfo.icon == 0) {
                    android.R.drawable.sym_def_app_icon
                } else {
                    context.applicationInfo.icon
                }
            }
            val notification: Notification = NotificationCompat.Builder(this, "HIVE_SERVICE")
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setAutoCancel(true)
                .setSmallIcon(imgId)
                .build()
            // The id comes from the class name's hash, so every start of this service uses the
            // same notification id.
            startForeground(ReferrerService::class.java.simpleName.hashCode(), notification)
        }
    }

    override fun onHandleIntent(workIntent: Intent?) {
        // Retrieve the data from the intent
        Log.i("Hive", "ReferrerService onHandleIntent")
        val referrer = workIntent?.getStringExtra("referrer")

        // A null intent or a blank extra ends handling before anything is saved or sent.
        if (referrer == null || referrer.isBlank()) {
            // 레퍼러의 내용이 비었는지 확인한다.
            Log.w("Hive", "ReferrerService - referrer is empty")
            return
        }

        val context = applicationContext
        // referrer 를 저장하고 Property 를 내린다.

        Property.INSTANCE.setValue(AuthKeys.INSTALL_REFERRER, referrer)
        // The value is persisted first, so the request built in SendToReferrer reads the new
        // value.
        Property.INSTANCE.writeProperties()
        SendToReferrer(context)
    }
}
