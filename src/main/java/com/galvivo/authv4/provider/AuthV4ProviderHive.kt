/*
 * Implements the HIVE membership sign-in provider. login builds a JSON body from app, device,
 * player and stored member-session values, then launches HiveUiActivity, whose onCreate shows an
 * AuthV4WebViewDialog that is given the login URL and that body. When the web view finishes,
 * success depends only on whether the UID, session and member-session values are present in
 * Property at that moment. The web flow must have stored them before it finishes. logout clears
 * those same three keys, and getProfile copies the name and image from Property before handing off
 * to the adapter.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.prilerex.hiveprotocol.UrlManager
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.put
import com.prilerex.hivecore.putCI
import com.galvivo.AuthV4
import com.galvivo.Const
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * A single shared instance. Login state is split between Property and the inherited isLogIn and
 * myProviderInfo fields.
 */
object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {

    /**
     * Reads the persisted session from Property; a value set here is never returned.
     */
    override var userToken: String? = null
        get() = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] Login")
        val playerInfo = AuthV4Impl.playerInfo
        var member = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)
        // A null, empty or blank stored member session is sent as the literal "init".
        if (member.isNullOrBlank()) {
            member = "init";
        }

        val did = Property.INSTANCE.getValue(AuthV4Keys.DID)
        val postData = JSONObject()
        // putCI runs outside the try block, so only the puts below can reach the INVALID_PARAM
        // path.
        putCI(postData)
        try {
            postData.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            postData.put(HiveKeys.KEY_did, did)
            postData.put(HiveKeys.KEY_sdk_version, Const.HIVE_SDK_VERSION)
            postData.put(HiveKeys.KEY_os_version, Android.OSVersion)
            postData.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            postData.put(HiveKeys.KEY_os, Platform.getPlatform())
            postData.put(HiveKeys.KEY_device_model, Android.deviceModel)
            postData.put(HiveKeys.KEY_country, Android.country)
            postData.put(HiveKeys.KEY_game_language, ConfigurationImpl.getHiveLanguage())
            // A missing player is sent as JSON null, so the player_id key is always present in the
            // body.
            postData.put(HiveKeys.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL)
            postData.put(HiveKeys.KEY_member, member)

            // the member session is masked so it never reaches the log
            val logData = JSONObject(postData.toString())
            logData.put(HiveKeys.KEY_member, "***")
            LoggerImpl.d(
                AuthV4.TAG,
                "[Provider HIVE] Login, post data. \n\n" + logData.toString(4) + "\n\n"
            )
        } catch (e: Exception) {
            // Any exception while building or logging the body ends login here with INVALID_PARAM,
            // before any UI is launched.
            val message = "[Provider HIVE] Login, invalid post data. $e"
            LoggerImpl.w(AuthV4.TAG, message)
            val ret = ResultAPI(
                ResultAPI.INVALID_PARAM,
                com.galvivo.ResultAPI.Code.AuthV4HIVEInvalidParam,
                message
            )
            toMainThread(ret, listener)
            return
        }

        // The body is serialized once before launch, so the dialog posts a fixed string even if
        // Property changes later.
        val data = postData.toString()
        val webViewIntent = Intent().apply {
            putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, webViewIntent, object : OnActivityLifecycle() {
            // This is assigned in onCreate, and onDestroy reads it, so it depends on onCreate
            // having run first.
            lateinit var dialog: AuthV4WebViewDialog
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                dialog = AuthV4WebViewDialog(
                    activity, UrlManager.Membership.login, data,
                    "",
                    "",
                    /* CloseButtonType */ AuthV4WebViewDialog.CloseButtonType.TYPE_CIRCLE,
                    /* Listener */ object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                        override fun onWebViewFinish(scheme: String?) {
                            val uid = Property.INSTANCE.getValue(AuthV4Keys.HIVE_UID)
                            val session = Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION)
                            val member = Property.INSTANCE.getValue(AuthV4Keys.HIVE_MEMBER_SESSION)

                            val ret: ResultAPI
                            // All three values must be non-blank. For example, a stored uid and
                            // session with a blank member session is reported as CANCELED. The
                            // scheme argument is not consulted.
                            if (!uid.isNullOrBlank() && !session.isNullOrBlank() &&
                                !member.isNullOrBlank()
                            ) {
                                // Only on success are the provider user id and isLogIn updated. A
                                // cancel leaves the earlier values unchanged.
                                myProviderInfo.providerUserId = uid
                                this@AuthV4ProviderHive.isLogIn = true
                                ret = ResultAPI()
                            } else {
                                ret = ResultAPI(
                                    ResultAPI.CANCELED,
                                    com.galvivo.ResultAPI.Code.AuthV4HIVECancel,
                                    "Canceled."
                                )
                            }

                            toMainThread(ret, listener)
                            // The listener is notified before the host activity is finished, so
                            // onDestroy runs after the result has been handed to toMainThread.
                            activity.finish()
                        }

                        override fun onReceivedError(
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?
                        ) {
                            // WebView load errors are reported as NETWORK with the code,
                            // description and URL in the message, and then the host activity is
                            // closed.
                            val message = "[selectLogin] webView Error : errorCode : " +
                                    errorCode + " decsription : " + description +
                                    " failingURL : " + failingUrl
                            LoggerImpl.d(AuthV4.TAG, message)
                            val ret = ResultAPI(
                                ResultAPI.NETWORK,
                                com.galvivo.ResultAPI.Code.AuthV4HIVEResponseError,
                                message
                            )
                            toMainThread(ret, listener)
                            activity.finish()
                        }

                    })
                dialog.show()
            }

            override fun onDestroy(activity: Activity) {
                if (isCalledFinish == false) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.i(AuthV4.TAG, "[Provider HIVE] logout")
        // These are the same three keys that login's success check reads. Blanking and writing
        // them means a later check fails until the web flow stores them again.
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_UID, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "")
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_MEMBER_SESSION, "")
        Property.INSTANCE.writeProperties()
        myProviderInfo.providerUserId = ""
        this.isLogIn = false
        // Posting to the main handler means the listener is called on a later main-loop turn,
        // after the state above has been reset, even when logout is called on the main thread.
        mainThreadHandler.post(object : Runnable {
            override fun run() {
                LoggerImpl.d(AuthV4.TAG, "[Provider HIVE] logout success.")
                toMainThread(ResultAPI(), listener)
            }
        })
    }

    override fun getProfile() {
        // This delegates with a null listener.
        getProfile(null)
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")

        val imgPath = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_IMG)
        // A missing image path or name becomes an empty string before super.getProfile runs.
        userProfileImage = imgPath?:""

        val name = Property.INSTANCE.getValue(AuthV4Keys.HIVE_PROFILE_NAME)
        userName = name?:""

        super.getProfile(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] Hive is not supported provider.")

        // The warning text is passed to FriendsRunnable, which the main handler runs.
        mainThreadHandler.post(FriendsRunnable(listener,"[getFriends] Hive is not supported provider."))
    }
}
