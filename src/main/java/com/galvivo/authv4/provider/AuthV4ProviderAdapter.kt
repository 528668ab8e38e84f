/*
 * Base class and registry for identity providers. Every provider instance adds itself to
 * providerMap from the base constructor. The companion object finds providers by type, forwards
 * activity lifecycle events to each registered provider, and sends login, logout and profile
 * results back to callers by posting them to a main-looper Handler. getInstance hands out a
 * provider object, and for most types only when that provider's SDK class can be loaded. Lifecycle
 * forwarding therefore reaches only providers that have already been created and registered.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

abstract class AuthV4ProviderAdapter(providerType: ProviderType) {
    companion object {
        /**
         * Keyed by provider type and filled by the base init, so a later instance with the same
         * type replaces the earlier one. It is a plain HashMap with no synchronization.
         */
        private val providerMap = HashMap<ProviderType, AuthV4ProviderAdapter>()
        // Read by the providers as mainThreadHandler and through getMainThreadHandler().
        @get:JvmName("mainThreadHandlerValue")
        internal val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

        internal fun getMainThreadHandler(): Handler {
            return this.mainThreadHandler
        }

        // Returns the provider only when its SDK is present on the classpath (where one is required).
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? {
            // Stays null for types not listed below, and for listed types whose SDK class check
            // fails. HIVE, WEIBO, APPLE and SIGNIN_APPLE are returned without a check.
            var providerAdapter: AuthV4ProviderAdapter? = null
            when (providerType) {
                ProviderType.HIVE -> providerAdapter = AuthV4ProviderHive
                ProviderType.FACEBOOK -> {
                    // Referencing the provider object first initializes it, and that runs the base
                    // init, which registers it in providerMap.
                    if (findClassForName("com.facebook.FacebookSdk")) {
                        providerAdapter = AuthV4ProviderFacebook
                    }
                }
                ProviderType.GOOGLE -> {
                    if (findClassForName("com.google.android.gms.auth.api.signin.GoogleSignIn")) {
                        providerAdapter = AuthV4ProviderGoogle
                    }
                }
                ProviderType.QQ -> {
                    if (findClassForName("com.tencent.tauth.Tencent")) {
                        providerAdapter = AuthV4ProviderQQ
                    }
                }
                ProviderType.WEIBO -> providerAdapter = AuthV4ProviderWeibo
                ProviderType.VK -> {
                    if (findClassForName("com.vk.sdk.VKSdk")) {
                        providerAdapter = AuthV4ProviderVK
                    }
                }
                ProviderType.WECHAT -> {
                    if (findClassForName("com.tencent.mm.opensdk.openapi.IWXAPI")) {
                        providerAdapter = AuthV4ProviderWeChat
                    }
                }
                ProviderType.APPLE -> providerAdapter = AuthV4ProviderApple
                ProviderType.SIGNIN_APPLE -> providerAdapter = AuthV4ProviderSignInApple
                ProviderType.LINE -> {
                    if (findClassForName("com.linecorp.linesdk.api.LineApiClientBuilder")) {
                        providerAdapter = AuthV4ProviderLine
                    }
                }
                ProviderType.TWITTER -> {
                    if (findClassForName("com.twitter.sdk.android.core.Twitter")) {
                        providerAdapter = AuthV4ProviderTwitter
                    }
                }
                else -> {}
            }
            return providerAdapter
        }

        /*LifeCycle*/
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Only providers already in providerMap receive lifecycle events. The activity
            // argument is not passed on.
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onCreate(savedInstanceState)
            }
        }

        fun onActivityStarted() {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onStart()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onNewIntent(intent)
            }
        }

        fun onActivityResumed(activity: Activity) {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onResume()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onSaveInstanceState(outState)
            }
        }

        fun onActivityStopped() {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onStop()
            }
        }

        fun onActivityDestroyed() {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onDestroy()
            }
        }

        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) {
            for (provider: AuthV4ProviderAdapter in providerMap.values) {
                provider.onResult(requestCode, responseCode, intent)
            }
        }

        /*Login*/
        fun login(providerType: ProviderType, listener: ProviderLoginListener) {
            // A registered provider is used first. Otherwise getInstance creates the provider,
            // which also registers it for later lookups.
            var provider: AuthV4ProviderAdapter? = providerMap[providerType]
            if (provider == null) {
                provider = getInstance(providerType)
            }

            if (provider == null) {
                val msg: String = "[login] this provider type is invalid. : " + providerType
                LoggerImpl.w(AuthV4.TAG, msg)
                // Even an invalid type is answered asynchronously on the main thread, so the
                // caller is never called back synchronously from inside login().
                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), listener)
                return
            }

            // Wraps the caller's listener so that the provider's result is always re-posted to the
            // main thread, whatever thread the provider answers on.
            provider.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        fun logout(providerType: ProviderType, listener: ProviderLogoutListener) {
            var provider: AuthV4ProviderAdapter? = providerMap[providerType]
            if (provider == null) {
                provider = getInstance(providerType)
            }

            if (provider == null) {
                val msg: String = "[logout] this provider type is invalid. : " + providerType
                LoggerImpl.w(AuthV4.TAG, msg)
                toMainThread(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, msg), listener)
                return
            }

            provider.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, listener)
                }
            })
        }

        /**
         * Logs out every registered provider and ignores their individual results. An exception
         * stops the loop for the remaining providers and is only logged. The caller always gets a
         * success ResultAPI, posted right away, which may arrive before the providers' own logouts
         * finish.
         */
        fun allLogout(listener: ProviderLogoutListener) {
            try {
                for (provider: AuthV4ProviderAdapter in providerMap.values) {
                    // Results of the individual providers are not reported.
                    provider.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {}
                    })
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: $e")
            }

            toMainThread(ResultAPI(), listener)
        }

        /**
         * Overloads that choose which listener slot MainThreadTask fills. The other slot stays
         * null.
         */
        internal fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?) {
            toMainThread(result, loginListener, null)
        }

        internal fun toMainThread(result: ResultAPI, logoutListener: ProviderLogoutListener?) {
            toMainThread(result, null, logoutListener)
        }

        private fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?, logoutListener: ProviderLogoutListener?) {
            // post() queues the task on the main looper, so it runs after the current main-thread
            // message even when called from the main thread.
            getMainThreadHandler().post(MainThreadTask(result, loginListener, logoutListener))
        }

        private fun findClassForName(className: String): Boolean {
            // Returns true only when Class.forName loads the class. Any Exception, such as
            // ClassNotFoundException, gives false.
            try {
                Class.forName(className)
                return true
            } catch (e: Exception) {
                return false
            }
        }
    }

    /**
     * Carries one result to one listener on the main thread. The login listener wins if both are
     * set, and nothing runs if neither is set.
     */
    internal class MainThreadTask(result: ResultAPI?, loginListener: ProviderLoginListener?, logoutListener: ProviderLogoutListener?) : Runnable {
        private val result: ResultAPI?
        private val loginListener: ProviderLoginListener?
        private val logoutListener: ProviderLogoutListener?

        init {
            this.result = result
            this.loginListener = loginListener
            this.logoutListener = logoutListener
        }

        override fun run() {
            if (loginListener != null) {
                // Callers in this class always pass a non-null result, so the !! does not throw on
                // those paths.
                loginListener.onProviderLoginListener(result!!)
            } else if (logoutListener != null) {
                logoutListener.onProviderLogoutListener(result!!)
            }
        }
    }

    /**
     * Delivers a getProfile result on the main thread. With a null listener the result is dropped.
     */
    private class GetProfileTask(listener: ProviderGetProfileListener?, result: ResultAPI?) : Runnable {
        private val listener: ProviderGetProfileListener?
        private val result: ResultAPI?

        init {
            this.listener = listener
            this.result = result
        }

        override fun run() {
            if (listener != null) {
                listener.onProviderGetProfileListener(result!!)
            }
        }
    }

    /**
     * Created from the constructor's provider type. idpType, idpAppId and userId all read from it.
     */
    var myProviderInfo: ProviderInfo
        internal set

    /**
     * Read from configuration on first access rather than during construction. This means a
     * subclass override of getProviderFromHiveConfig is not called while the base init runs.
     */
    protected val providerJsonObject: JSONObject by lazy {
        getProviderFromHiveConfig()
    }

    open var isLogIn: Boolean = false
        internal set

    open var userName: String? = null
        internal set

    /**
     * Unlike the other user fields, its setter is public.
     */
    open var userToken: String? = null

    open var userProfileImage: String? = null
        internal set

    /**
     * Registration happens in the base constructor, before any subclass property initializers or
     * init blocks run.
     */
    init {
        myProviderInfo = ProviderInfo(providerType)
        providerMap.put(myProviderInfo.providerType, this)
    }

    val idpType: ProviderType
        get() = myProviderInfo.providerType

    val idpAppId: String?
        get() = myProviderInfo.providerAppId

    open val userId: String
        get() = myProviderInfo.providerUserId

    protected fun isSetCheckProviderListener(): Boolean {
        return AuthV4Impl.checkProviderListener != null
    }

    /**
     * Calls the check listener synchronously on the current thread with a success result and the
     * current provider info. It does nothing if no listener is set.
     */
    protected fun notifyChangedProviderInfo() {
        val checkListener = AuthV4Impl.checkProviderListener
        if (checkListener != null) {
            checkListener.onDeviceProviderInfo(ResultAPI(), myProviderInfo)
        }
    }

    /**
     * The configuration is looked up by the numeric or string value of idpType, whichever type
     * that value has.
     */
    protected open fun getProviderFromHiveConfig(): JSONObject {
        return ConfigurationImpl.getProviderFromHiveConfig(this.idpType.value)
    }

    internal open fun getProfile() {
        getProfile(null)
    }

    /**
     * Only checks whether userProfileImage is already set. For example, "" or "  " is blank, so
     * the result is INVALID_SESSION with code AuthV4FacebookResponseFailUploadProfile, and any
     * non-blank URL gives success. The result is posted to the main thread.
     */
    internal open fun getProfile(listener: ProviderGetProfileListener?) {
        var result: ResultAPI? = null
        if (userProfileImage.isNullOrBlank()) {
            val msg: String = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(msg)
            result = ResultAPI(ResultAPI.INVALID_SESSION, ResultAPI.Code.AuthV4FacebookResponseFailUploadProfile, msg)
        } else {
            result = ResultAPI()
        }
        getMainThreadHandler().post(GetProfileTask(listener, result!!))
    }

    internal abstract fun login(listener: ProviderLoginListener)

    internal abstract fun logout(listener: ProviderLogoutListener)

    internal abstract fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    internal abstract fun getFriends(listener: ProviderFriendsListener)

    /**
     * Lifecycle hooks are no-ops by default. Subclasses override only the ones they need, and the
     * companion forwards each activity event to them.
     */
    internal open fun onCreate(savedInstanceState: Bundle?) {}

    internal open fun onStart() {}

    internal open fun onResume() {}

    internal open fun onSaveInstanceState(outState: Bundle?) {}

    internal open fun onStop() {}

    internal open fun onDestroy() {}

    internal open fun onNewIntent(intent: Intent?) {}

    internal open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {}

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        /**
         * The list of user IDs may be null, so callers of this listener must check it before use.
         */
        fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?)
    }
}
