/*
 * Shared base for a remote push provider that keeps the cached account and tracks whether the push
 * token still has to be sent. The lifecycle hooks are open no-ops except onStart, which retries
 * registration while a resend is pending. Login and logout clear the account and register again.
 * Registration stops under the age gate and otherwise goes through PushNetwork.tokens.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import com.prilerex.hiveprotocol.pushv4.Tokens
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl

abstract class BaseRemotePush protected constructor(val context: Context, val remotePushType: PushImpl.RemotePushType) {
    private var cachedAccount: AuthV4Impl.AccountV4? = null

    var packageName: String? = null

    /** 푸시 수신 가부를 결정합니다. 기본 값은 true입니다.  */
    var isEnablePush = true

    /**
     * registerToken sets this from its network results, and onStart retries registration while it
     * is true.
     */
    var isRequireSendToken = false

    open fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        this.cachedAccount = cachedAccount
    }

    open fun onStart(activity: Activity) {
        if (isRequireSendToken) {
            registerToken(null, "resume")
        }
    }

    open fun onStop(activity: Activity) {
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {
    }

    open fun onDestroy() {
    }

    open fun onLogin() {
        // Because the account is cleared first, the registration that follows passes null for it
        // to PushNetwork.tokens.
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    fun registerToken(remotePush: Push.RemotePush?, logMessage: String) {
        val TAG = Push.TAG
        LoggerImpl.iL(TAG, "[PushImpl::registerToken] " +
                "\n    remotePush : " + remotePush +
                "\n    remotePushType : " + remotePushType +
                "\n    logMessage : " + logMessage + "\n")

        // The caller's method name is read here, outside the callback, and is used later in the
        // response log.
        val method = LoggerImpl.getCallMethodName(2)

        // Returning here leaves isRequireSendToken unchanged, so a pending resend stays pending.
        if (ConfigurationImpl.getAgeGateU13(Android.HW_IDS_DEVICE_TOKEN)) {
            LoggerImpl.i(TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }

        // The flag is written twice: from the return value, and in the callback, where it becomes
        // true when the response failed. Whichever write runs last decides its value.
        val notRegistered = PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) { tokens: Tokens ->
            this@BaseRemotePush.isRequireSendToken = !tokens.response.isSuccess
            LoggerImpl.apiCallbackLog(TAG, method, tokens.response.result.toString())
        }
        this.isRequireSendToken = !notRegistered
    }

    /**
     * The name is looked up as an installed package. getPackageInfo throws when it is missing, and
     * any exception means false.
     */
    protected fun checkForAvailability(className: String): Boolean {
        try {
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable of <$className>")
            val packageManager = context.packageManager
            packageManager.getPackageInfo(className, PackageManager.GET_ACTIVITIES)
            LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return true")
            return true
        } catch (e: Exception) {
        }

        LoggerImpl.d(Push.TAG, "checkIfServiceAvailable return false")
        return false
    }
}
