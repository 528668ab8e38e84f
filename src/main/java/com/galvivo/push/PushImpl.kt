/*
 * Acts as the single entry point for push notifications, fanning each call out to two remote push
 * providers (FCM and ADM) and keeping the user's push preferences in the Property key-value store.
 * Most public API calls first refuse under the under-13 age gate, then refuse when neither
 * AuthImpl nor AuthV4Impl is initialized, and report either refusal as a ResultAPI through the
 * listener. initialize runs a one-time migration that may fetch the agreement state from the
 * network before any provider is initialized. When the notice and night agreement flags are
 * changed, they are persisted and then handed to every provider's registerToken. Activity
 * lifecycle, login and logout events are forwarded unchanged to each provider in list order.
 */
package com.galvivo.push

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.Push.LocalPush
import com.galvivo.Push.LocalPushListener
import com.galvivo.Push.PushSetting
import com.galvivo.Push.PushSettingListener
import com.galvivo.Push.RemotePush
import com.galvivo.Push.RemotePushListener
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Impl.AccountV4
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.push.adm.ADM
import com.galvivo.push.fcm.FCM
import com.galvivo.push.local.LocalMessaging

/**
 * Singleton, so the provider list and sender IDs are shared by every caller in the process.
 */
object PushImpl {
    /**
     * Handed to PushConfig.sendReceivedPushWithCallback through sendPushCallback; the values
     * passed to these methods are decided there.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)
        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }

    /**
     * Tags each provider instance and selects which stored registration ID getRegisterdId returns.
     */
    enum class RemotePushType {
        FCM,
        ADM
    }

    /**
     * Replaced as a whole by setSenderIDs and may be null.
     */
    var senderIDsList: Array<String>? = null
    /**
     * Filled once in init with FCM first and ADM second, so every fan-out below reaches FCM before
     * ADM.
     */
    var remotePushList: ArrayList<BaseRemotePush> = ArrayList<BaseRemotePush>()

    /**
     * Runs on first access to PushImpl and reads Configuration.context, so that context must
     * already be set before anything touches this object.
     */
    init {
        remotePushList.add(FCM(Configuration.context.applicationContext, RemotePushType.FCM))
        remotePushList.add(ADM(Configuration.context.applicationContext, RemotePushType.ADM))
    }

    /**
     * Returns an empty string rather than null when no ID is stored. The when is exhaustive over
     * RemotePushType, so adding a type requires a new branch here.
     */
    internal fun getRegisterdId(remotePushType: RemotePushType): String {
        return when (remotePushType) {
            RemotePushType.FCM -> Property.INSTANCE.getValue(PushKeys.REGID_FCM, "")
            RemotePushType.ADM -> Property.INSTANCE.getValue(PushKeys.REGID_AMAZON, "")
        }
    }

    /**
     * The caller name is captured before migration because the completion lambda can run later
     * from a network callback. Providers are initialized only after migration, so any agreement
     * fetched from the server is already stored when they start.
     */
    fun initialize(userSenderIDs: Array<String>?, cachedAccount: AccountV4) {
        LoggerImpl.iL(Push.TAG, "[PushImpl::initialize] cachedAccount : $cachedAccount")

        val apiName = LoggerImpl.getCallMethodName(2)

        // Inside the callback the order is: each provider's initialize, then
        // PushConfig.initializeCheck, then the success log.
        migration(cachedAccount, {
            remotePushList.forEach { it.initialize(userSenderIDs, cachedAccount) }
            PushConfig.initializeCheck()
            LoggerImpl.apiCallbackLog(Push.TAG, apiName, ResultAPI().toString())
        })
    }

    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.i(Push.TAG, "[setSenderIDs]")
        senderIDsList = userSenderIDs
    }

    fun onLogin() {
        remotePushList.forEach { it.onLogin() }
    }

    fun onLogout() {
        remotePushList.forEach { it.onLogout() }
    }

    /**
     * The lifecycle methods from here to onDestroy only forward to each provider, except onResume.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        remotePushList.forEach { it.onCreate(activity, savedInstanceState) }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        remotePushList.forEach { it.onNewIntent(activity, intent) }
    }

    fun onStart(activity: Activity) {
        remotePushList.forEach { it.onStart(activity) }
    }

    fun onResume(activity: Activity) {
        // Every resumed activity dismisses all of this app's shown notifications and clears the
        // badge before the providers see onResume.
        var nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        if (nm != null) nm!!.cancelAll()
        PushConfig.clearBadge(activity)
        remotePushList.forEach { it.onResume(activity) }
    }

    fun onPause(activity: Activity) {
        remotePushList.forEach { it.onPause(activity) }
    }

    fun onStop(activity: Activity) {
        remotePushList.forEach { it.onStop(activity) }
    }

    /**
     * The activity argument is not passed on, because the providers' onDestroy takes none.
     */
    fun onDestroy(activity: Activity) {
        remotePushList.forEach { it.onDestroy() }
    }

    /**
     * A null setting is ignored. When showed is true, the setting is always stored and registered.
     * When it is false, the setting is applied only if no notice agreement was ever stored, so an
     * earlier explicit choice is never overwritten by a silent default.
     */
    fun onAgreement(showed: Boolean, remotePush: RemotePush?) {

        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")

        if (remotePush == null) return
        if (showed == true) {
            innerSetRemotePush(remotePush, "agreement")
        } else {
            // The sentinel default tells "key absent" apart from a stored "false". For example, a
            // stored "false" skips the update, while a missing key applies it.
            var isPopupAgree = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
            if (isPopupAgree == "notFoundKey") {
                innerSetRemotePush(remotePush, "agreement")
            }
        }
    }

    /**
     * On success the listener is posted to the main looper, so it runs after this method returns.
     * The provider registrations at the end therefore start before the listener sees the result.
     */
    fun getRemotePush(listener: RemotePushListener?) {
        var apiName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[getRemotePush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())

            listener?.onPushToken(result, null)
            return
        }

        if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())

            listener?.onPushToken(result, null)
            return
        }

        // A missing key reads as "false". toBoolean is true only for "true" in any letter case, so
        // any other stored text counts as not agreed.
        val isPopupAgree = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
        val isNightItemAgree = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
        val push = RemotePush(isPopupAgree, isNightItemAgree)

        LoggerImpl.apiCallbackLog(Push.TAG, apiName, ResultAPI().toString())

        Handler(Looper.getMainLooper()).post(Runnable {
            listener?.onPushToken(ResultAPI(), push)
        })

        // Providers that report isRequireSendToken register again with a null setting. The others
        // are left alone.
        remotePushList.forEach {
            if (it.isRequireSendToken) {
                it.registerToken(null, "getPush")
            }
        }
    }

    /**
     * Unlike getRemotePush, each failure is logged and reported only when a listener is given. The
     * success callback runs synchronously on the calling thread.
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        var apiName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[setRemotePush] Push can't use because of age gate under 13 rule.")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())
                listener?.onPushToken(result, null)
            }
            return
        }

        if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, "")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())
                listener?.onPushToken(result, null)
            }
            return
        }

        // With a null setting, nothing is stored, and the listener receives INVALID_PARAM together
        // with the same null.
        if (remotePush == null) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamRemotePush, "Invalid Param (RemotePush)")
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())
                listener?.onPushToken(result, remotePush)
            }
            return
        }

        innerSetRemotePush(remotePush, "setPush")
        listener?.onPushToken(ResultAPI(), remotePush)
    }

    /**
     * Both flags are written as "true" or "false" and flushed with writeProperties before any
     * provider is asked to register. The same setting object and logMessage go to every provider.
     */
    private fun innerSetRemotePush(remotePushSetting: RemotePush?, logMessage: String) {
        remotePushSetting?.let {
            Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, if (it.isAgreeNotice) "true" else "false")
            Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, if (it.isAgreeNight) "true" else "false")
            Property.INSTANCE.writeProperties()

            remotePushList.forEach {
                it.registerToken(remotePushSetting, logMessage)
            }
        }
    }

    /**
     * The listener is called synchronously. Only the age-gate refusal is logged through
     * apiCallbackLog.
     */
    fun getForegroundPush(listener: PushSettingListener?) {
        var apiName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[getForegroundPush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())

            listener?.onPushSetting(result, null)
            return
        }

        if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
            listener?.onPushSetting(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null)
            return
        }

        // Missing keys default to "true", so foreground delivery counts as enabled until something
        // stores otherwise.
        val successGCM = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
        val successLocal = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()

        val setting = PushSetting(successGCM, successLocal)
        listener?.onPushSetting(ResultAPI(), setting)
    }

    /**
     * Persists both flags and then answers through getForegroundPush. The listener therefore
     * receives the values read back from Property, after the gates are checked a second time.
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        var apiName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[setForegroundPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[setForegroundPush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())

            listener?.onPushSetting(result, null)
            return
        }

        if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
            listener?.onPushSetting(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null)
            return
        }

        Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, pushSetting.isRemotePushEnabledWhileRunning.toString())
        Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, pushSetting.isLocalPushEnabledWhileRunning.toString())
        Property.INSTANCE.writeProperties()

        getForegroundPush(listener)
    }

    /**
     * The push is handed to LocalMessaging as JSON. On success the listener gets back the same
     * LocalPush object that was passed in.
     */
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {
        var apiName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushAgeGateUnder13, "[registerLocalPush] Push can't use because of age gate under 13 rule.")

            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())

            listener?.onRegisterLocalPush(result, null)
            return
        }

        if (AuthImpl.isInitialize() == false && AuthV4Impl.isSetup == false) {
            listener?.onRegisterLocalPush(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.PushNotInitialized, ""), null)
            return
        }

        if (localPush == null) {
            LoggerImpl.i(Push.TAG, "No LocalPush Data")
            val result = ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.PushInvalidParamLocalPush, "No LocalPush Data")
            LoggerImpl.apiCallbackLog(Push.TAG, apiName, result.toString())
            listener?.onRegisterLocalPush(result, null)
            return
        }

        LocalMessaging.registerLocalpush(localPush.toJSON())
        LoggerImpl.apiCallbackLog(Push.TAG, apiName, ResultAPI().toString())
        listener?.onRegisterLocalPush(ResultAPI(), localPush)
    }

    /**
     * Only the age gate is checked here, with no initialization check and no result reported. Both
     * unregister methods share this shape.
     */
    fun unregisterLocalPush(noticeID: Int) {
        LoggerImpl.i(Push.TAG, "[unregisterLocalPush]")
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.")
            return
        }
        LocalMessaging.unRegisterLocalpush(noticeID)
    }

    fun unregisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")
        if (ConfigurationImpl.getAgeGateU13(com.galvivo.base.Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule.")
            return
        }
        LocalMessaging.unRegisterAllLocalpush()
    }

    /**
     * Runs the network fetch only when the notice agreement is missing or blank. Otherwise the
     * callback runs synchronously. On a successful response, 1 maps to "true" and any other value
     * to "false". For example, agreementNotice 1 and agreementNight 0 store "true" and "false".
     */
    private fun migration(accountV4: AccountV4, callback: () -> Unit) {
        val pushAgree: String? = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
        if (pushAgree.isNullOrBlank()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] migration...")
            PushNetwork.agreementInfo(accountV4) { agreementInfo ->
                if (agreementInfo.response.isSuccess) {
                    // Only fill in the agreement values if nothing was stored in the meantime
                    val storedAgree: String? = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE)
                    if (storedAgree.isNullOrBlank()) {
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NOTICE, if (agreementInfo.response.agreementNotice == 1) "true" else "false")
                        Property.INSTANCE.setValue(PushKeys.IS_AGREE_NIGHT, if (agreementInfo.response.agreementNight == 1) "true" else "false")
                        Property.INSTANCE.writeProperties()
                        LoggerImpl.i(Push.TAG, "[getRemotePush] migration success.")
                    }
                }
                // Runs whether or not the response succeeded, so initialization continues even
                // when migration fails.
                callback()
            }
        } else {
            callback()
        }
    }

    /**
     * Reads only the FCM ID and may return null, whereas getRegisterdId substitutes an empty
     * string.
     */
    fun getRegistrationId(): String? {
        LoggerImpl.i(Push.TAG, "[getRegistrationId]")
        return Property.INSTANCE.getValue(PushKeys.REGID_FCM)
    }

    /**
     * An argument of 1 stores "1", and any other value, including 2 or -1, stores "0". setSound
     * and setVib follow the same rule.
     */
    fun setPush(push: Int) {
        LoggerImpl.i(Push.TAG, "[setPush] set value : $push")
        if (push == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, "0")
        }
    }

    /**
     * A missing or empty value reads as 1, meaning push is on by default. A stored value that is
     * not an integer makes toInt throw NumberFormatException, although setPush itself only writes
     * "1" or "0".
     */
    fun getPush(): Int {
        LoggerImpl.i(Push.TAG, "[getPush]")
        val push: String? = Property.INSTANCE.getValue(PushKeys.USE_PUSH)
        return if (push.isNullOrEmpty()) {
            1
        } else {
            push.toInt()
        }
    }

    fun setSound(sound: Int) {
        LoggerImpl.i(Push.TAG, "[setSound] set value : $sound")
        if (sound == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, "0")
        }
    }

    /**
     * Same default and parsing rule as getPush, applied to the sound key.
     */
    fun getSound(): Int {
        LoggerImpl.i(Push.TAG, "[getSound]")
        val sound = Property.INSTANCE.getValue(PushKeys.USE_SOUND)
        return if (sound.isNullOrEmpty()) {
            1
        } else {
            sound.toInt()
        }
    }

    fun setVib(vib: Int) {
        LoggerImpl.i(Push.TAG, "[setVib] set value : $vib")
        if (vib == 1) {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, "1")
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, "0")
        }
    }

    /**
     * Same default and parsing rule as getPush, applied to the vibration key.
     */
    fun getVib(): Int {
        LoggerImpl.i(Push.TAG, "[getVib]")
        val vib: String? = Property.INSTANCE.getValue(PushKeys.USE_VIB)
        return if (vib.isNullOrEmpty()) {
            1
        } else {
            vib.toInt()
        }
    }

    /**
     * Delivery of received pushes, and the values passed to the callback, are handled entirely by
     * PushConfig.
     */
    fun sendPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]")
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    /**
     * Writes the same two keys as setForegroundPush, but with no age-gate or initialization check
     * and no writeProperties call here.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * A missing or empty value returns 1. Otherwise only the exact text "true" returns 1. For
     * example, "TRUE" returns 0 here, although getForegroundPush's toBoolean would read it as
     * enabled.
     */
    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")
        val localEnabled: String? = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        if (localEnabled.isNullOrEmpty()) {
            return 1
        } else {
            if (Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING) == "true") {
                return 1
            } else {
                return 0
            }
        }
    }

    /**
     * Uses the same rule as getOperationLocalPushOnRunning, applied to the remote key: absent
     * means 1, exactly "true" means 1, and anything else means 0.
     */
    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]")
        val remoteEnabled: String? = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        if (remoteEnabled.isNullOrEmpty()) {
            return 1
        } else {
            if (Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING) == "true") {
                return 1
            } else {
                return 0
            }
        }
    }
}
