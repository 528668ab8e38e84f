/*
 * Decides at launch whether to re-register this device with the server, then runs a session
 * tracker that groups foreground time into sessions and reports them in batches. verifier takes
 * one of three paths: a full download request after the stored app version changes, an updateDid
 * request when any stored device field differs from the current value, or no request. Every path
 * then calls startSession and posts the listener to the main looper. Device fields are kept under
 * DIDCHECK_ keys so that checkDID can compare them on the next launch. The session fields are
 * mirrored to Property, and onActivityStarted and onActivityStoped do nothing until startSession
 * has set isSessionExecuted.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.put
import com.galvivo.Auth
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * As a Kotlin object, this holds one instance of the session fields below for the whole process,
 * shared by every caller of startSession and the activity hooks.
 */
internal object AuthVerifier {

    /**
     * Whole Unix seconds, because the millisecond value is divided as an integer: 5_999 ms becomes
     * 5. Every stored session time and limit comparison uses this unit.
     */
    internal fun getCurrentTime(): Long {
        return System.currentTimeMillis() / 1000
    }

    //---------------------------------------------------------------------
    //
    //  Auth Verifier
    //
    //---------------------------------------------------------------------

    fun verifier(listener: () -> Unit) {
        // The request callbacks only decide what gets stored. startSession and the listener run
        // after the when block, so they run even when the response is not a success.
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] verifier()")

        // True on the first run or after an app version change. In that case the download request
        // takes priority over the device-field check.
        if (checkDownload()) {
            AuthNetwork.ActiveUser.download().request {
                when {
                    // Only a successful response writes anything. On failure
                    // DOWNLOAD_CHECK_APP_VERSION keeps its old value, so checkDownload returns
                    // true again on the next launch.
                    it.response.isSuccess() -> {
                        // Save APP_VERSION
                        Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.appVersion)
                        // Save Device Info
                        val mdn = Android.mobileDeviceNumber
                        val deviceId = Android.deviceID
                        val androidId = Android.androidId
                        val osVersion = Android.OSVersion
                        val isRooting = Android.isRooting().toString()
                        // Read before the response DID is saved below, so DIDCHECK_DID receives
                        // the previous DID. If the server returns a different DID, the next
                        // checkDID sees DID and DIDCHECK_DID differ and reports a change.
                        val did = Property.INSTANCE.getValue(AuthKeys.DID)
                        val zoneName = Configuration.zone.name
                        val country = Android.country
                        val language = Android.language
                        val gameLanguage = ConfigurationImpl.getHiveLanguage()
                        val deviceModel = Android.deviceModel
                        val osApiLevel = Android.OSVersionCode.toString()
                        val emulator = Android.isEmulator()
                        val adId = Android.advertisingId
                        val appVersion = Android.appVersion

                        // This path writes only non-empty values, so a field that is now empty
                        // keeps its old stored value. checkDID then finds that field unequal and
                        // takes the updateDid path on the next launch.
                        if (!TextUtils.isEmpty(mdn)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, mdn)
                        }
                        if (!TextUtils.isEmpty(deviceId)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_ID, deviceId)
                        }
                        if (!TextUtils.isEmpty(androidId)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, androidId)
                        }
                        if (!TextUtils.isEmpty(osVersion)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, osVersion)
                        }
                        if (!TextUtils.isEmpty(isRooting)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, isRooting)
                        }
                        if (!TextUtils.isEmpty(did)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, did)
                        }
                        if (!TextUtils.isEmpty(zoneName)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, zoneName)
                        }
                        if (!TextUtils.isEmpty(country)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, country)
                        }
                        if (!TextUtils.isEmpty(language)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, language)
                        }
                        if (!TextUtils.isEmpty(gameLanguage)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, gameLanguage)
                        }
                        if (!TextUtils.isEmpty(deviceModel)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, deviceModel)
                        }
                        if (!TextUtils.isEmpty(osApiLevel)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, osApiLevel)
                        }
                        if (!TextUtils.isEmpty(emulator)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, emulator)
                        }
                        if (!TextUtils.isEmpty(adId)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, adId)
                        }
                        if (!TextUtils.isEmpty(appVersion)) {
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, appVersion)
                        }

                        // A blank DID in the response leaves the stored DID as it was.
                        if (!it.response.did.isBlank()) {
                            // Save DID
                            Property.INSTANCE.setValue(AuthKeys.DID, it.response.did)
                        }

                        // Limits are stored as strings. startSession reads them back with toInt
                        // and falls back to 1 and 0 when they are missing or fail to parse.
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, it.response.session_max_num.toString())
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, it.response.session_max_time.toString())

                        Property.INSTANCE.writeProperties()
                    }
                }

                // Posting through a main-looper Handler delivers the listener on the main thread,
                // whichever thread ran the request callback.
                startSession()
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        }
        else {
            // Checked only when the app version did not change.
            if (checkDID()) {
                // This path refreshes the device fields and the DID only. It does not touch
                // DOWNLOAD_CHECK_APP_VERSION or the session limits.
                AuthNetwork.ActiveUser.updateDid().request {
                    when {
                        it.response.isSuccess() -> {
                            // Save Device Info
                            val mdn: String? = Android.mobileDeviceNumber
                            val deviceId: String? = Android.deviceID
                            val androidId: String? = Android.androidId
                            val osVersion: String? = Android.OSVersion
                            val isRooting: String = Android.isRooting().toString()
                            val zoneName: String = ConfigurationImpl.zone.name
                            val did: String? = Property.INSTANCE.getValue(AuthKeys.DID)
                            val country: String? = Android.country
                            val language: String? = Android.language
                            val gameLanguage = ConfigurationImpl.getHiveLanguage()
                            val deviceModel: String? = Android.deviceModel
                            val osApiLevel: String = Android.OSVersionCode.toString()
                            val emulator = Android.isEmulator()
                            val adId: String? = Android.advertisingId
                            val appVersion = Android.appVersion

                            // Unlike the download path, every key is written here, with "" in
                            // place of null or empty. isEquals treats null and "" as equal, so the
                            // next checkDID matches these fields.
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, if (TextUtils.isEmpty(mdn)) "" else mdn)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_ID, if (TextUtils.isEmpty(deviceId)) "" else deviceId)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, if (TextUtils.isEmpty(androidId)) "" else androidId)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, if (TextUtils.isEmpty(osVersion)) "" else osVersion)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, if (TextUtils.isEmpty(isRooting)) "" else isRooting)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, if (TextUtils.isEmpty(zoneName)) "" else zoneName)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, if (TextUtils.isEmpty(did)) "" else did)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, if (TextUtils.isEmpty(country)) "" else country)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, if (TextUtils.isEmpty(language)) "" else language)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, if (TextUtils.isEmpty(gameLanguage)) "" else gameLanguage)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, if (TextUtils.isEmpty(deviceModel)) "" else deviceModel)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, if (TextUtils.isEmpty(osApiLevel)) "" else osApiLevel)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, if (TextUtils.isEmpty(emulator)) "" else emulator)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, if (TextUtils.isEmpty(adId)) "" else adId)
                            Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, if (TextUtils.isEmpty(appVersion)) "" else appVersion)
                            if (!it.response.did.isBlank()) {
                                // Save DID
                                Property.INSTANCE.setValue(AuthKeys.DID, it.response.did)
                            }

                            Property.INSTANCE.writeProperties()
                        }
                    }

                    startSession()
                    Handler(Looper.getMainLooper()).post {
                        listener()
                    }
                }
            }
            else {
                // Nothing changed, so no request is sent. The session still starts and the
                // listener is still posted.
                startSession()
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        }
    }

    // 저장된 APP_VERSION이 없거나 현재 앱 버전과 다르면 true
    private fun checkDownload(): Boolean {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDownload()")
        
        // A null value means no version was ever saved, so the method keeps the initial true and
        // sends the CREATE_ANALYTICS_ID funnel log.
        val appVersion = Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        var isUpdatedVersion = true
        val appVersion_android = Android.appVersion ?: ""

        if (appVersion != null) {
            try {
                val _appVersion = appVersion.trim().toString()
                val _appVersion_android = appVersion_android.trim().toString()
                
                // Both sides are trimmed before the comparison, so " 1.2" and "1.2" count as the
                // same version and the result is false.
                isUpdatedVersion = !TextUtils.equals(_appVersion, _appVersion_android)
            } catch (e: Exception) {
                LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDownload() Exception : $e")
                // If the comparison throws, the method treats the version as unchanged.
                isUpdatedVersion = false
            }
        }
        else {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.CREATE_ANALYTICS_ID)
        }

        if (isUpdatedVersion) {
            LoggerImpl.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed")
        } else {
            LoggerImpl.d(Auth.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion false : current version is $appVersion_android")
        }

        return isUpdatedVersion
    }

    /**
     * Reads the same 15 fields that verifier stores, comparing each one with its DIDCHECK_ value
     * through isEquals. There is no early exit, so every field is read even after a mismatch, and
     * any single difference makes the result true.
     */
    private fun checkDID(): Boolean {
        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDID()")
        
        val mdn = Android.mobileDeviceNumber
        val deviceId = Android.deviceID
        val androidId = Android.androidId
        val osVersion = Android.OSVersion
        val isRooting = Android.isRooting().toString()
        val zoneName = ConfigurationImpl.zone.name
        // The current stored DID is compared with the DID that was recorded in DIDCHECK_DID when
        // the fields were last saved.
        val did = Property.INSTANCE.getValue(AuthKeys.DID)
        val country = Android.country
        val language = Android.language
        val gameLanguage = ConfigurationImpl.getHiveLanguage()
        val deviceModel = Android.deviceModel
        val osApiLevel = Android.OSVersionCode.toString()
        val emulator = Android.isEmulator()
        val adId = Android.advertisingId
        val appVersion = Android.appVersion

        var modified = false

        val oldMdn = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_MDN)
        if (!isEquals(mdn, oldMdn)) { modified = true }
        val oldDeviceId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_ID)
        if (!isEquals(deviceId, oldDeviceId)) { modified = true }
        val oldAndroidId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ANDROID_ID)
        if (!isEquals(androidId, oldAndroidId)) { modified = true }
        val oldOsVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_VERSION)
        if (!isEquals(osVersion, oldOsVersion)) { modified = true }
        val oldIsRooting = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_IS_ROOTING)
        if (!isEquals(isRooting, oldIsRooting)) { modified = true }
        val oldZone = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ZONE)
        if (!isEquals(zoneName, oldZone)) { modified = true }
        val oldDid = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DID)
        if (!isEquals(did, oldDid)) { modified = true }
        val oldCountry = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_COUNTRY)
        if (!isEquals(country, oldCountry)) { modified = true }
        val oldLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_LANGUAGE)
        if (!isEquals(language, oldLanguage)) { modified = true }
        val oldGameLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_GAME_LANGUAGE)
        if (!isEquals(gameLanguage, oldGameLanguage)) { modified = true }
        val oldDeviceModel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_MODEL)
        if (!isEquals(deviceModel, oldDeviceModel)) { modified = true }
        val oldOsApiLevel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_API_LEVEL)
        if (!isEquals(osApiLevel, oldOsApiLevel)) { modified = true }
        val oldEmulator = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_EMULATOR)
        if (!isEquals(emulator, oldEmulator)) { modified = true }
        val oldAdId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ADVERTISING_ID)
        if (!isEquals(adId, oldAdId)) { modified = true }
        val oldAppVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_APP_VERSION)
        if (!isEquals(appVersion, oldAppVersion)) { modified = true }

        LoggerImpl.i(Auth.TAG, "[AuthVerifier] checkDID() : $modified")

        return modified
    }

    /**
     * Null and "" are both normalised to "" before a case-sensitive comparison. So isEquals(null,
     * "") is true and isEquals("a", null) is false.
     */
    private fun isEquals(a: String?, b: String?): Boolean {
        var str1 = a
        var str2 = b

        if (TextUtils.isEmpty(a)) { str1 = "" }
        if (TextUtils.isEmpty(b)) { str2 = "" }

        return TextUtils.equals(str1, str2)
    }


    //---------------------------------------------------------------------
    //
    //  Session Verifier
    //
    //---------------------------------------------------------------------

    private var isAuthV4 = false

    /**
     * A gap in seconds. If the app stays stopped longer than this, the open session is closed and
     * a new one starts. A shorter gap continues the same session.
     */
    private var SESSION_DEFAULT_ONE_LIMIT_TIME = 10
    /**
     * -1 means not yet loaded; loadSessions then fills this value from Property or from the
     * current time.
     */
    private var lastStopTime: Long = -1
    /**
     * Same -1 rule as lastStopTime. This value is compared with session_max_time to decide when a
     * batch is due.
     */
    private var lastSendTime: Long = -1
    /**
     * Once this many closed sessions have queued up, a send is triggered. It defaults to 1.
     */
    private var session_max_num: Int = 1
    /**
     * Minimum number of seconds between sends. With 0, any send made at least one second earlier
     * qualifies.
     */
    private var session_max_time: Int = 0
    /**
     * Closed sessions waiting to be sent, each an object with a start time and a length. The array
     * is mirrored to SESSION_DATA.
     */
    private var sessions: JSONArray = JSONArray()
    /**
     * The session still open, mirrored to SESSION_LAST_SESSION when the activity stops.
     */
    private var lastSession: JSONObject = JSONObject()
    /**
     * Set only by startSession. It gates both activity hooks.
     */
    private var isSessionExecuted = false

    /**
     * Uses false, so sendSessions goes through the server sessionLog request.
     */
    fun startSession(): Boolean? {
        return startSession(false)
    }

    /**
     * Loads the send limits, marks the tracker as running and immediately performs the start
     * logic, since the caller may already be in the foreground. Always returns true.
     */
    fun startSession(isAuthV4: Boolean): Boolean? {
        this.isAuthV4 = isAuthV4
        try {
            // toInt throws on text such as "" or "abc", which the catch turns into 1.
            session_max_num = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_NUM)?.toInt() ?: 1
        }
        catch (e: Exception) {
            session_max_num = 1
        }

        try {
            session_max_time = Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_TIME)?.toInt() ?: 0
        }
        catch (e: Exception) {
            session_max_time = 0
        }

        LoggerImpl.d(Auth.TAG, "SessionCheck initialize")
        isSessionExecuted = true
        onActivityStarted()
        return true
    }

    /**
     * Loads state that is not yet in memory, closes the open session if the gap was long enough,
     * and sends when the batch is due.
     */
    fun onActivityStarted() {
        if (isSessionExecuted) {
            LoggerImpl.d(Auth.TAG, "SessionCheck Started")
            loadSessions()

            val lastSendTimeCheckResult = lastSendSessionTimeCheck()
            if (lastSendTimeCheckResult) {
                sendSessions()
            }
        }
        else {
            LoggerImpl.d(Auth.TAG, "SessionCheck not Started : isExecuted false")
        }
    }

    /**
     * Records the stop time and the length of the open session, so the next start can measure the
     * gap.
     */
    fun onActivityStoped() {
        if (isSessionExecuted) {
            LoggerImpl.d(Auth.TAG, "SessionCheck Stoped")
            saveSessions()
        }
        else {
            LoggerImpl.d(Auth.TAG, "SessionCheck not Stoped : isExecuted false")
        }
    }

    /**
     * Runs in two phases. Example: lastStopTime 100 and now 115 gives 15 > 10, so the open session
     * moves to the queue and a new one starts at 115. The method then returns true when the
     * interval or the count threshold is reached, but an empty DID forces false.
     */
    private fun lastSendSessionTimeCheck(): Boolean {
        LoggerImpl.d(Auth.TAG, "lastSendSessionTimeCheck")
        var sessionTimeOver = false
        if (lastSession.length() > 0) {
            if (getCurrentTime() - lastStopTime > SESSION_DEFAULT_ONE_LIMIT_TIME) {
                LoggerImpl.d(Auth.TAG, "after one session limit time ($SESSION_DEFAULT_ONE_LIMIT_TIME" + "sec)")
                // The session is queued with the length saved at its last stop, so the stopped gap
                // is not counted.
                sessions.put(lastSession)

                lastSession = JSONObject().let {
                    put(it, HiveKeys.KEY_start, getCurrentTime())
                    put(it, HiveKeys.KEY_length, 0)
                    it
                }
                // With -1 here and the stored stop time cleared, the next loadSessions resets
                // lastStopTime to the current time.
                lastStopTime = -1

                // The closed session is persisted right away, so a restart before the send does
                // not lose it. Clearing SESSION_LAST_SESSION makes a later load in a new process
                // start a fresh session.
                Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, "")
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, "")
                Property.INSTANCE.writeProperties()
            } else {
                LoggerImpl.d(Auth.TAG, "before one session limit time ($SESSION_DEFAULT_ONE_LIMIT_TIME" + "sec)")
            }
        }

        // On the first load with nothing stored, lastSendTime is set to now. That makes the
        // elapsed time 0, which does not exceed the limit in the same second.
        if (getCurrentTime() - lastSendTime > session_max_time) {
            LoggerImpl.d(Auth.TAG, "after interval time ($session_max_time" + "sec)")
            sessionTimeOver = true
        } else {
            LoggerImpl.d(Auth.TAG, "before interval time ($session_max_time" + "sec)")
        }

        // With the default of 1, a single queued session is enough to send.
        if (sessions.length() >= session_max_num) {
            LoggerImpl.d(Auth.TAG, "sessions over : ${sessions.length()} / $session_max_num")
            sessionTimeOver = true
        } else {
            LoggerImpl.d(Auth.TAG, "sessions not over : ${sessions.length()} / $session_max_num")
        }

        // Without a DID nothing is sent, and sessions keep accumulating in the queue and in
        // SESSION_DATA.
        if (TextUtils.isEmpty(Property.INSTANCE.getValue(AuthKeys.DID))) {
            LoggerImpl.d(Auth.TAG, "DID is Empty")
            sessionTimeOver = false
        }

        return sessionTimeOver
    }

    /**
     * Reports each queued session as a timespan through AnalyticsImpl. The queue is then cleared
     * either after the server accepts the session log or, in AuthV4 mode, at once.
     */
    private fun sendSessions() {
        LoggerImpl.d(Auth.TAG, "sendSessions")
        if (sessions.length() <= 0) {
            LoggerImpl.d(Auth.TAG, "non-exist session data")
            return
        }

        // The loop keeps this reference, so reassigning AuthVerifier.sessions in the callback does
        // not change what it iterates.
        val sessions = sessions

        val len = sessions.length()
        for (i in 0 until len) {
            try {
                val s = sessions.optJSONObject(i)
                if (s != null) {
                    // Values are read by the literal names "start" and "length". A missing or
                    // non-numeric value throws JSONException, which is caught per entry so the
                    // remaining sessions are still sent.
                    AnalyticsImpl.sendSessionTimespan(s.getLong("start"), s.getLong("length"))
                }
            } catch (e: JSONException) {
                LoggerImpl.w(Auth.TAG, "sendSessions Exception: $e")
            }
        }

        // If the server request fails, the queue is not cleared, so the next send passes the same
        // sessions to sendSessionTimespan again.
        if (!isAuthV4) {
            AuthNetwork.ActiveUser.sessionLog().request {
                when {
                    // Two checks: the request result must succeed, then the response itself must
                    // report success, before anything is cleared.
                    it.response.result.isSuccess() -> {
                        LoggerImpl.w(Auth.TAG, "[AuthVerifier] [sendSessions] request success.")

                        when {
                            it.response.isSuccess() -> {
                                AuthVerifier.sessions = JSONArray()
                                lastSendTime = getCurrentTime()

                                // Limits from the server replace the local ones and are persisted,
                                // so startSession reads them on the next launch.
                                session_max_num = it.response.session_max_num
                                session_max_time = it.response.session_max_time

                                Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
                                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
                                Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, session_max_num.toString())
                                Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, session_max_time.toString())

                                Property.INSTANCE.writeProperties()
                            }
                        }
                    }
                }
            }
        }
        else {
            // In AuthV4 mode no server call is made. The queue is cleared at once, and the current
            // limits are kept.
            AuthVerifier.sessions = JSONArray()
            lastSendTime = getCurrentTime()

            Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())

            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * Each of the four values is loaded from Property only when memory holds its empty or -1
     * state, so values already in memory win within a process. Unreadable stored data is replaced
     * with an empty queue, a new session or the current time.
     */
    private fun loadSessions() {
        LoggerImpl.d(Auth.TAG, "loadSessions")
        try {
            if (sessions.length() <= 0) {
                val js = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                if (TextUtils.isEmpty(js)) {
                    sessions = JSONArray()
                } else {
                    // Malformed stored text makes the JSONArray constructor throw, and the catch
                    // below then starts an empty queue.
                    sessions = JSONArray(js)
                }
            }
            LoggerImpl.d(Auth.TAG, "loaded Sessions : $sessions")
        }
        catch (e: Exception) {
            LoggerImpl.d(Auth.TAG, e.toString())
            LoggerImpl.d(Auth.TAG, "load Sessions failed")
            sessions = JSONArray()
        }

        try {
            if (lastSession.length() <= 0) {
                val js = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SESSION)
                if (TextUtils.isEmpty(js)) {
                    // No stored session exists, so a new one opens now with length 0.
                    lastSession = JSONObject()
                    put(lastSession, HiveKeys.KEY_start, getCurrentTime())
                    put(lastSession, HiveKeys.KEY_length, 0)
                } else {
                    lastSession = JSONObject(js)
                }
            }
            LoggerImpl.d(Auth.TAG, "loaded lastSession : $lastSession")
        }
        catch (e: Exception) {
            try {
                LoggerImpl.d(Auth.TAG, "load lastSession create")
                lastSession = JSONObject()
                put(lastSession, HiveKeys.KEY_start, getCurrentTime())
                put(lastSession, HiveKeys.KEY_length, 0)
            }
            catch (e2: Exception) {
                e2.printStackTrace()
                LoggerImpl.d(Auth.TAG, "load lastSession failed")
            }
        }

        try {
            if (lastStopTime == -1L) {
                val st = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_STOP_TIME)
                if (st.isNullOrBlank()) {
                    // The current time is persisted at once, so the first gap check after a fresh
                    // install measures about 0 seconds.
                    lastStopTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    // Non-numeric stored text makes toLong throw, and the catch resets the value
                    // to now.
                    lastStopTime = st.toLong()
                }
            }
            LoggerImpl.d(Auth.TAG, "loaded lastStopTime : $lastStopTime")
        }
        catch (e: Exception) {
            LoggerImpl.d(Auth.TAG, "load lastStopTime failed : $e")
            lastStopTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        }

        try {
            if (lastSendTime == -1L) {
                val st = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SEND_TIME)
                if (st.isNullOrBlank()) {
                    // Seeding with now means the time condition cannot trigger a send until
                    // session_max_time seconds have passed. The count condition still can.
                    lastSendTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    lastSendTime = st.toLong()
                }
            }
            LoggerImpl.d(Auth.TAG, "loaded lastSendTime : $lastSendTime")
        }
        catch (e: Exception) {
            LoggerImpl.d(Auth.TAG, "load lastSendTime failed : $e")
            lastSendTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * Length is stop time minus start. Example: start 100 and stop 160 gives 60. If the app
     * resumes within 10 s, start stays at 100, and a stop at 200 gives 100, which includes the
     * stopped gap.
     */
    private fun saveSessions() {
        LoggerImpl.d(Auth.TAG, "[AuthVerifier] saveSessions")
        lastStopTime = getCurrentTime()
        try {
            put(lastSession, HiveKeys.KEY_length, (lastStopTime - lastSession.getLong("start")))
            LoggerImpl.d(Auth.TAG, "saved last session : $lastSession")
            // Persisted so that a later process can resume this session through loadSessions.
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, "$lastSession")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        }
        catch (e: Exception) {
            // getLong throws when start is missing. Nothing is persisted then, although
            // lastStopTime in memory has already moved to now.
            LoggerImpl.w(Auth.TAG, "[AuthVerifier] save Sessions failed : $e")
        }
    }

}
