/*
 * Schedules local notifications with AlarmManager and keeps each one in a persistent store handled
 * by PushResourceHandler, keyed by its notice ID as a string. The JSON and LocalPush entry points
 * both feed one private overload, which saves the entry and then arms an alarm that will broadcast
 * to LocalPushReceiver. Loading the object re-arms every stored entry first. Cancelling removes
 * the stored entry and cancels the matching PendingIntent, which is found by the same request
 * code, the notice ID.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock

import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.push.PushConfig

import org.json.JSONException
import org.json.JSONObject

object LocalMessaging {

    /**
     * Runs once, on the first use of the object, so any register or cancel call first re-arms
     * every stored alarm.
     */
    init {
        loadConfig()
    }

    // 저장된 로컬 push 알람을 다시 등록
    private fun loadConfig() {
        LoggerImpl.i(PushConfig.TAG, "loadConfig")
        val context = Configuration.context

        val resource = PushResourceHandler.load(context.getApplicationContext())
        // Each stored entry is re-armed at its stored wall-clock time plus its stored delay, as an
        // elapsed-realtime time of this boot, so the alarm keeps its time after a reboot.
        for (pushResource in resource.values) {
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            // The extras are built from the whole loaded map, looked up by this entry's ID.
            val putIntent = PushResourceHandler.putIntentExtra(intent, pushResource.getNoticeID(), resource
            )
            // The request code is the notice ID, the same one registerLocalpush uses, so re-arming
            // replaces an existing alarm for that ID rather than adding a second one.
            val pendingIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    pushResource.getNoticeID().toInt(),
                    putIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            val alarmManager = context.getApplicationContext().
                    getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A time that has already passed gives an alarm that fires straight away. This path
            // uses the inexact set() on every API level.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + pushResource.getCurrentTime() +
                            pushResource.getTriggerAtTime() - System.currentTimeMillis(),
                    pendingIntent)
        }

        PushResourceHandler.save(context.getApplicationContext(), resource)
    }


    @Synchronized
    fun registerLocalpush(jsonObj: JSONObject) {

        LoggerImpl.i(Push.TAG, "registerLocalPush (jsonPushData) : $jsonObj")

        // A missing or non-integer noticeID falls back to 1, so all such pushes share key "1" and
        // request code 1, and each one replaces the one before.
        val pushId = try {
            jsonObj.getInt("noticeID")
        } catch (e: JSONException) {
            LoggerImpl.i(Push.TAG, "registerLocalPush JSONObject param Exception : $jsonObj")
            LoggerImpl.i(Push.TAG, e.toString())
            1
        }
        val title = jsonObj.optString("title")

        val msg = jsonObj.optString("msg")
        val bigmsg = jsonObj.optString("bigmsg")
        val ticker = jsonObj.optString("ticker")
        val type = jsonObj.optString("type")
        val icon = jsonObj.optString("icon")
        val sound = jsonObj.optString("sound")
        val active = jsonObj.optString("active")
        // The value is in seconds. For example, after = 30 becomes 30000 ms when it is scaled at
        // the millisec step.
        val after = jsonObj.optLong("after", 0)// after 초 후 노티 발생
        val broadcastAction = jsonObj.optString("broadcastAction")
        val buckettype = jsonObj.optInt("buckettype", 0)
        val bucketsize = jsonObj.optInt("bucketsize", 1)
        val bigpicture = jsonObj.optString("bigpicture")
        val icon_color = jsonObj.optString("icon_color")

        registerLocalpush(pushId, title, msg, bigmsg, ticker, type, icon, sound, active, after,
                broadcastAction, buckettype, bucketsize, bigpicture, icon_color)

    }

    /**
     * This overload takes no lock itself. The private overload it calls holds the object's
     * monitor.
     */
    fun registerLocalpush(localPush: Push.LocalPush) {

        LoggerImpl.i(Push.TAG, "registerLocalPush (localPush) : $localPush")

        registerLocalpush(
                localPush.noticeID,
                localPush.title,
                localPush.msg,
                localPush.bigmsg,
                localPush.ticker,
                localPush.type,
                localPush.icon,
                localPush.sound,
                localPush.active,
                localPush.after,
                localPush.broadcastAction,
                localPush.buckettype,
                localPush.bucketsize,
                localPush.bigpicture,
                localPush.icon_color)
    }

    /**
     * The lock is on the LocalMessaging object, so loading, changing and saving the store cannot
     * interleave with the other synchronized methods.
     */
    @Synchronized
    private fun registerLocalpush(pushId: Int, title: String, msg: String, bigmsg: String, ticker: String, type: String, icon: String, sound: String
                                  , active: String, after: Long, broadcastAction: String, buckettype: Int, bucketsize: Int, bigpicture: String, icon_color: String) {
        LoggerImpl.i(Push.TAG, "registerLocalPush start : $pushId")

        val context = Configuration.context

        // 일정 시간 후 동작할 리시버
        val receiver = Intent(context.applicationContext, LocalPushReceiver::class.java)

        // The elapsed-realtime clock matches ELAPSED_REALTIME_WAKEUP below and is not moved by
        // changes to the wall clock.
        val wakeupTime = SystemClock.elapsedRealtime()

        val rightNow = System.currentTimeMillis()
        val millisec = after * 1000

        val resource = PushResourceHandler.load(context.getApplicationContext())

        val pushResource = PushResource(
                pushId.toString(),
                title,
                msg,
                bigmsg,
                ticker,
                pushId.toString(),
                type,
                icon,
                sound,
                active,
                context.getPackageName(),
                wakeupTime,
                rightNow,
                millisec,
                broadcastAction,
                buckettype,
                bucketsize,
                bigpicture,
                icon_color)

        // If an entry with the same ID already exists, it is overwritten.
        resource.set(pushId.toString(), pushResource)

        PushResourceHandler.save(context.getApplicationContext(), resource)

        // The extras are taken from the map after the new entry is added, so the receiver gets the
        // current data.
        val putIntent = PushResourceHandler.putIntentExtra(receiver, pushId.toString(), resource
        )

        val pending_intent = PendingIntent.getBroadcast(context.getApplicationContext(), pushId, putIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)


        val alarmManager = context.getApplicationContext().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // From API 23 the alarm fires at the exact time, even in Doze. Before that, set() is used,
        // and from API 19 the system may deliver it late. For example, after = 10 fires at
        // wakeupTime + 10000.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    wakeupTime + millisec,
                    pending_intent)
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, wakeupTime + millisec, pending_intent)
        }
    }


    /**
     * 로컬 push 취소
     * @param pushID
     */
    @Synchronized
    fun unRegisterLocalpush(pushID: Int) {
        LoggerImpl.i(Push.TAG, "unRegisterLocalPush start : $pushID")

        val context = Configuration.context

        // Alarm Manager 호출
        val receiver = Intent(context.getApplicationContext(), LocalPushReceiver::class.java)
        // The intent has no extras but still matches the registered PendingIntent, because
        // PendingIntent matching ignores extras and uses the request code, pushID.
        val pending_intent = PendingIntent.getBroadcast(context.getApplicationContext(), pushID, receiver, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val resource = PushResourceHandler.load(context.getApplicationContext())

        // Removing an ID that is not stored changes nothing, but the store is still saved.
        resource.remove(pushID.toString())
        PushResourceHandler.save(context.getApplicationContext(), resource)

        alarmManager.cancel(pending_intent)
    }

    @Synchronized
    fun unRegisterAllLocalpush() {

        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        val context = Configuration.context
        val resource = PushResourceHandler.load(context.applicationContext)

        // Each ID goes through unRegisterLocalpush, which loads, changes and saves the store on
        // its own. Its lock can be taken again because this thread already holds the same monitor.
        val it = resource.values.iterator()
        while (it.hasNext()) {
            val pushResource = it.next()
            LocalMessaging.unRegisterLocalpush(Integer.valueOf(pushResource.getPushID()))
        }
    }

}
