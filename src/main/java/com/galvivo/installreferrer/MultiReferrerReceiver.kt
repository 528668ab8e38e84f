/*
 * Handles the Play Store install-referrer broadcast and passes the referrer string to
 * ReferrerService, which saves and sends it. Before that, it gives the core init provider the
 * application context if it has none yet, and it hands the raw intent to analytics. A missing or
 * blank referrer becomes "google", so the service's blank check never drops a value that comes
 * from here.
 */
package com.galvivo.installreferrer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.analytics.AnalyticsImpl

@Deprecated("4.14.0")
class MultiReferrerReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        Log.i("Hive", "MultiReferrerReceiver.onReceive() called")
        // 브로드캐스트 인텐트에서 필요한 값을 빼냅니다.
        val action = intent.action
        var referrerPayload: String? = intent.getStringExtra("referrer")

        if ("com.android.vending.INSTALL_REFERRER" == action) {
            // Sets the context only when none is set, so an existing init context is never
            // replaced.
            if (!HiveCoreInitProvider.isInitContextInitialized()) {
                val appContext = context.applicationContext
                HiveCoreInitProvider.setInitContext(appContext)
            }

            AnalyticsImpl.onReferrerReceive(context, intent)
            if (referrerPayload.isNullOrBlank()) {
                // 레퍼러가 없으면 기본값을 사용한다.
                referrerPayload = "google"
            }

            Log.i("Hive", "MultiReferrerReceiver.onReceive() referrer data : $referrerPayload")
            val serviceIntent = Intent(context, ReferrerService::class.java)
            serviceIntent.putExtra("referrer", referrerPayload)
            // On API 26 and later a service started this way must call startForeground soon after;
            // ReferrerService.onCreate does this on the same API levels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent)
            } else {
                context.startService(serviceIntent)
            }
        }
    }

}
