/*
 * Runs WeChat sign-in through the WeChat open SDK and fetches the signed-in user's profile.
 * login() sends a SendAuth request that carries a random state. The reply comes back through
 * onActivityCreated or onActivityNewIntent, which pass the intent to mIWXAPILoginHandler. That
 * handler checks the state and then trades the returned code for a token on a background
 * HandlerThread. getAccessTokenListener records the user's open id and reports to the waiting
 * login listener. getProfile first verifies or refreshes that token, then loads the user info. All
 * of this shares one token object, one pending state, and a login listener slot that allows only
 * one login at a time.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.widget.Toast
import com.prilerex.hivecore.Network
import com.prilerex.hivecore.Request
import com.prilerex.hivecore.HiveCoreInitProvider
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.DataModel
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.SecureRandom

@Suppress("MemberVisibilityCanBePrivate")
internal object AuthV4ProviderWeChat : AuthV4ProviderAdapter(AuthV4.ProviderType.WECHAT) {

    /**
     * A non-null value means a login is in progress. Change it only through
     * setProviderLoginListener so a second login is refused rather than overwriting the first.
     */
    @Volatile
    private var providerLoginListener: ProviderLoginListener? = null
    /**
     * Works the same way as providerLoginListener, but for logout; it is set and cleared within a
     * single logout call.
     */
    private var providerLogoutListener: ProviderLogoutListener? = null
    /**
     * Holds the state string from newLoginState for the login in progress. mIWXAPILoginHandler
     * reads it and clears it on each SendAuth reply, so a given state is accepted at most once.
     */
    @Volatile
    private var pendingLoginState: String? = null
    /**
     * Keys looked up in providerJsonObject; a missing key yields "", which isWeChatInitialized
     * treats as not configured.
     */
    private const val KEY_id = "@id"
    private const val KEY_secret = "@secret"
    // Declared before the lazy values below that are built from them.
    private val WechatIdInitializer: () -> String = { providerJsonObject.optString(KEY_id, "") }
    private val WechatSecretInitializer: () -> String = { providerJsonObject.optString(KEY_secret, "") }

    /**
     * Resolved on first access; the first read happens while isWeChatInitialized is computed
     * during object initialization.
     */
    private val WECHAT_ID : String by lazy(WechatIdInitializer)
    private val WECHAT_SECRET : String by lazy(WechatSecretInitializer)

    /**
     * Computed once when the object initializes, and never recomputed. Configuration that appears
     * later does not change it. A blank id or secret, or any other Exception thrown here, is
     * logged and yields false. onActivityCreated, onActivityNewIntent, login and getProfile all
     * stop early when it is false.
     */
    private val isWeChatInitialized : Boolean = try {
        if(WECHAT_ID.isNullOrBlank()) throw Exception("WeChat ID is empty.")
        if(WECHAT_SECRET.isNullOrBlank()) throw Exception("WeChat ID is empty.")
        // Prerequisite: WeChat sdk jar was added to project's library folder.
        IWXAPI::class.java.name
        true
    } catch (ex:Exception) {
        LoggerImpl.w("WeChatImpl", ex.toString())
        false
    }

    /**
     * Passes the launching activity's intent to the SDK. If the intent carries a WeChat reply, the
     * SDK calls mIWXAPILoginHandler, which continues the login.
     */
    fun onActivityCreated(activity: Activity) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityCreated")
        // Check if initialized with WX ID and Secret.
        if (!isWeChatInitialized) return
        iwxApi.apply {
            val resultHandlerIntent = handleIntent(activity.intent, mIWXAPILoginHandler)
            LoggerImpl.i("WeChat", "iwxApi.handleIntent : $resultHandlerIntent")
        }
    }

    /**
     * Same as onActivityCreated, but for an activity that is already running and receives the
     * WeChat reply as a new intent.
     */
    fun onActivityNewIntent(intent: Intent) {
        LoggerImpl.i("WeChat", "WeChatImpl : onActivityNewIntent")
        // Check if initialized with WX ID and Secret.
        if (!isWeChatInitialized) return
        iwxApi.apply {
            val resultHandlerIntent = handleIntent(intent, mIWXAPILoginHandler)
            LoggerImpl.i("WeChat", "iwxApi.handleIntent : $resultHandlerIntent")
        }
    }

    /**
     * Both callbacks run on the background HandlerThread that made the request, not on the main
     * thread.
     */
    interface AccessTokenListener {
        fun onGetAccessToken(resultApi: ResultAPI)
        fun onRefreshAccessToken(resultApi: ResultAPI)
    }

    interface UserInfoListener {
        fun onGetUserInfo(resultApi: ResultAPI)
    }

    /**
     * Holds the OAuth token fields parsed from WeChat responses. A single instance,
     * mWeChatAccessToken, serves every login, refresh and profile call.
     */
    @Suppress("unused")
    private class WeChatAccessToken : DataModel() {
        var mAccessToken: String? = null
        private var mExpiresIn: Int = 0
        private var mRefreshToken: String? = null
        var mOpenId: String? = null
        private var mScope: String? = null
        private var mUnionId: String? = null    // unionid
        private var mValidity: Boolean = false

        /**
         * Clears every field first. It then requires access_token, expires_in, refresh_token,
         * openid and scope; unionid is optional and becomes "" when absent. If any required key is
         * missing, all fields are cleared again and false is returned, so the object never keeps a
         * half-filled token.
         */
        fun updateMembers(jsonObject: JSONObject): Boolean {
            var result = false
            resetAllMembers()
            try {
                mAccessToken = jsonObject.getString("access_token")
                mExpiresIn = jsonObject.getInt("expires_in")
                mRefreshToken = jsonObject.getString("refresh_token")
                mOpenId = jsonObject.getString("openid")
                mScope = jsonObject.getString("scope")
                mUnionId = jsonObject.optString("unionid")
                result = true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
            }
            return result
        }

        fun resetAllMembers() {
            mAccessToken = null
            mExpiresIn = 0
            mRefreshToken = null
            mOpenId = null
            mScope = null
            mUnionId = null
            mValidity = false
        }

        /**
         * Starts a fresh HandlerThread for each call and quits it after one request, because
         * Network.sync blocks. HTTP failure, an empty body, bad JSON or missing fields all produce
         * AuthV4WechatResponseFailLogin. The listener is invoked on this worker thread.
         */
        fun getAccessToken(code: String, listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatGetAccessToken")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post(object : Runnable {
                override fun run() {
                    val request = Request("https://api.weixin.qq.com/sns/oauth2/access_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
                    request.addUrlParam("appid", WECHAT_ID)
                    request.addUrlParam("secret", WECHAT_SECRET)
                    request.addUrlParam("code", code)
                    request.addUrlParam("grant_type", "authorization_code")
                    val response = Network.sync(request)
                    var result: ResultAPI? = null
                    if (response.isSuccess && response.content != null) {
                        try {
                            // Decodes the body as UTF-8, parses it, and only counts success when
                            // updateMembers returns true. A malformed body makes the JSONObject
                            // constructor throw, which the catch below absorbs, leaving result
                            // null.
                            if (response.content?.let { String(it, charset = Charsets.UTF_8) }?.let { JSONObject(it) }?.let { updateMembers(it) } == true) {
                                result = ResultAPI()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    if (result == null) {
                        result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "")
                    }
                    listener.onGetAccessToken(result)
                    handlerThread.quit()
                }
            })
        }

        /**
         * Runs the verify call and, when needed, the refresh call in order on one worker thread. A
         * token that still passes verification is reported as Success with no refresh.
         */
        fun refreshAccessTokenIfRequired(listener: AccessTokenListener) {
            val handlerThread = HandlerThread("WeChatRefreshAccessTokenIfRequired")
            handlerThread.start()
            val handler = Handler(handlerThread.looper)
            handler.post(object : Runnable {
                override fun run() {
                    if (!verifyAccessToken()) {
                        refreshAccessToken(listener)
                    } else {
                        listener.onRefreshAccessToken(ResultAPI(ResultAPI.Code.Success, "You don't need to update access_token"))
                    }
                    handlerThread.quit()
                }
            })
        }

        /**
         * Runs on whatever thread calls it, here the worker thread of
         * refreshAccessTokenIfRequired. It sends the stored refresh token, or "" if there is none.
         * A parsed reply replaces all token fields through updateMembers. Any failure is reported
         * with the FailUserInfo code.
         */
        private fun refreshAccessToken(listener: AccessTokenListener) {
            val request = Request("https://api.weixin.qq.com/sns/oauth2/refresh_token", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            request.addUrlParam("appid", WECHAT_ID)
            request.addUrlParam("grant_type", "refresh_token")
            request.addUrlParam("refresh_token", mRefreshToken ?: "")
            val response = Network.sync(request)
            var result: ResultAPI? = null
            if (response.isSuccess && response.content != null) {
                try {
                    if (response.content?.let { String(it, charset = Charsets.UTF_8) }?.let { JSONObject(it) }?.let { updateMembers(it) } == true) {
                        result = ResultAPI()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            if (result == null) {
                result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
            }
            listener.onRefreshAccessToken(result)
        }

        /**
         * Returns true only when the reply has errcode 0 and errmsg "ok". Any other reply returns
         * false, including an HTTP failure, an empty body, or a body with no errcode key (getInt
         * throws). That false makes the caller refresh.
         */
        private fun verifyAccessToken(): Boolean {
            val request = Request("https://api.weixin.qq.com/sns/auth", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
            request.addUrlParam("access_token", mAccessToken ?: "")
            request.addUrlParam("openid", mOpenId ?: "")
            val response = Network.sync(request)
            if (response.isSuccess && response.content != null) {
                try {
                    val object_ = response.content?.let { String(it, charset = Charsets.UTF_8) }?.let { JSONObject(it) }
                    val errcode = object_?.getInt("errcode")
                    val errmsg = object_?.getString("errmsg")
                    if (errcode != null && errcode == 0 && errmsg != null && errmsg == "ok") {
                        return true
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }
    }

    /**
     * 개별 회원 정보
     */
    private class UserInfo : DataModel() {

        /**
         * These two are internal so getProfile can copy them into userName and userProfileImage;
         * the rest stay private.
         */
        internal var mNickname: String? = null
        internal var mHeadimgurl: String? = null
        private var mSex: Int = 0
        private var mOpenID: String? = null
        private var mUnionID: String? = null
        private var mProvince: String? = null
        private var mCity: String? = null
        private var mCountry: String? = null
        private var mPrivileges: JSONArray? = null

        /**
         * Unlike the token parser, this requires unionid along with every other key. A missing key
         * clears all fields and returns false.
         */
        fun updateUserInfo(jsonObject: JSONObject): Boolean {
            var result = false
            try {
                resetAllMembers()
                mOpenID = jsonObject.getString("openid")
                mNickname = jsonObject.getString("nickname")
                mSex = jsonObject.getInt("sex")
                mProvince = jsonObject.getString("province")
                mCity = jsonObject.getString("city")
                mCountry = jsonObject.getString("country")
                mHeadimgurl = jsonObject.getString("headimgurl")
                mPrivileges = jsonObject.getJSONArray("privilege")
                mUnionID = jsonObject.getString("unionid")
                result = true
            } catch (e: JSONException) {
                e.printStackTrace()
                resetAllMembers()
            }
            return result
        }

        private fun resetAllMembers() {
            mOpenID = null
            mNickname = null
            mSex = 0
            mProvince = null
            mCity = null
            mCountry = null
            mHeadimgurl = null
            mPrivileges = null
            mUnionID = null
        }

        /**
         * @Note 단일 사용자 정보를 얻어 온다.
         */
        fun getUserInfo(accessToken: WeChatAccessToken, listener: UserInfoListener) {
            // Chains two worker threads: the token check or refresh runs first, and only on
            // success does a second HandlerThread request userinfo using the token fields the
            // refresh may have just replaced. onGetAccessToken stays empty because
            // refreshAccessTokenIfRequired only ever calls onRefreshAccessToken.
            accessToken.refreshAccessTokenIfRequired(object : AccessTokenListener {
                override fun onGetAccessToken(resultApi: ResultAPI) {}
                override fun onRefreshAccessToken(resultApi: ResultAPI) {
                    if (resultApi.isSuccess()) {
                        val handlerThread = HandlerThread("WeChatGetUserInfo")
                        handlerThread.start()
                        val handler = Handler(handlerThread.looper)
                        handler.post(object : Runnable {
                            override fun run() {
                                val request = Request("https://api.weixin.qq.com/sns/userinfo", Request.MethodType.GET, contentType = Request.ContentType.URL_ENCODING)
                                request.addUrlParam("access_token", accessToken.mAccessToken ?: "")
                                request.addUrlParam("openid", accessToken.mOpenId ?: "")
                                val response = Network.sync(request)
                                var result: ResultAPI? = null
                                if (response.isSuccess && response.content != null) {
                                    try {
                                        if (response.content?.let { String(it, charset = Charsets.UTF_8) }?.let { JSONObject(it) }?.let { updateUserInfo(it) } == true) {
                                            result = ResultAPI()
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                                if (result == null) {
                                    result = ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, "")
                                }
                                // result cannot be null here because the block above always fills
                                // it in with a failure value.
                                listener.onGetUserInfo(result!!)
                                handlerThread.quit()
                            }
                        })
                    } else {
                        // A failed token check or refresh ends the call with FailUserInfo and
                        // sends no userinfo request.
                        listener.onGetUserInfo(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailUserInfo, ""))
                    }
                }
            })
        }
    }

    /**
     * Created on first use from the init context and WECHAT_ID. The shown callers reach it only
     * after isWeChatInitialized has passed.
     */
    private val iwxApi by lazy {
        WXAPIFactory.createWXAPI(HiveCoreInitProvider.initContext, WECHAT_ID)
    }
    /**
     * Shared across logins; logout clears its fields rather than replacing the instance.
     */
    private val mWeChatAccessToken by lazy {
        WeChatAccessToken()
    }

    private val myInfo by lazy {
        UserInfo()
    }

    /**
     * Runs on the token worker thread. On success it stores the open id as providerUserId ("" if
     * absent), stores WECHAT_ID as the app id, and marks the provider logged in before
     * toMainThread delivers the result.
     */
    private val getAccessTokenListener by lazy {
        object : AccessTokenListener{
            override fun onGetAccessToken(resultApi: ResultAPI) {
                // Acts only while a login is pending. The listener is cleared before the result
                // is posted so a later login can start.
                providerLoginListener?.let {
                    setProviderLoginListener(null)
                    if (resultApi.isSuccess()) {
                        val userId = mWeChatAccessToken.mOpenId
                        myProviderInfo.providerUserId = userId ?: ""
                        myProviderInfo.providerAppId = WECHAT_ID
                        isLogIn = true

                        toMainThread(ResultAPI(), it)
                    } else {
                        toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), it)
                    }
                }
            }
            override fun onRefreshAccessToken(resultApi: ResultAPI) {
                // do nothing.
            }
        }
    }

    /**
     * Called from handleIntent inside onActivityCreated or onActivityNewIntent. It takes and
     * clears pendingLoginState before looking at the error code. For example, if the same reply is
     * delivered twice, the second copy finds expectedState null and fails with "Response's state
     * error".
     */
    private val mIWXAPILoginHandler : IWXAPIEventHandler  by lazy {
        object : IWXAPIEventHandler {
            override fun onReq(baseReq: BaseReq) {}

            override fun onResp(baseResp: BaseResp) {
                if (baseResp is SendAuth.Resp) {
                    val code = baseResp.code
                    val state = baseResp.state
                    val expectedState = pendingLoginState
                    pendingLoginState = null
                    when (baseResp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            if (state != null && expectedState != null && state == expectedState) {
                                // The login listener stays set during the token exchange;
                                // getAccessTokenListener clears it once the exchange finishes.
                                mWeChatAccessToken.getAccessToken(code, getAccessTokenListener)
                            } else {
                                providerLoginListener?.let {
                                    toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "Response's state error"), it)
                                    setProviderLoginListener(null)
                                }
                            }
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            providerLoginListener?.let {
                                toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, "User Canceled"), it)
                                setProviderLoginListener(null)
                            }
                        }
                        else -> {
                            providerLoginListener?.let {
                                toMainThread(ResultAPI(ResultAPI.UNKNOWN, ResultAPI.Code.AuthV4WechatResponseFailLogin, ""), it)
                                setProviderLoginListener(null)
                            }
                        }
                    }
                } else {
                    // Any reply that is not a SendAuth response also ends the waiting login, but
                    // this branch leaves pendingLoginState untouched.
                    providerLoginListener?.let {
                        toMainThread(ResultAPI(ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Response is Not a member of SendAuth."), it)
                        setProviderLoginListener(null)
                    }
                }
            }
        }
    }

    /**
     * The getter always reads the current access token from mWeChatAccessToken ("" when none);
     * assigning a value only forwards it to the superclass.
     */
    override var userToken: String?
        get() {
            return mWeChatAccessToken.mAccessToken ?: ""
        }
        set(value) {
            super.userToken = value
        }

    /**
     * Fills 16 bytes from SecureRandom and formats each one as two lowercase hex digits, giving a
     * 32-character string. Negative bytes still print as two digits, so -1 becomes "ff".
     */
    private fun newLoginState(): String {
        val bytes = ByteArray(16)
        SecureRandom().nextBytes(bytes)
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Setting null always succeeds and clears the slot. Setting a non-null listener fails,
     * returning false, while another listener is still set; that is how a second concurrent login
     * is detected.
     */
    private fun setProviderLoginListener(listener: ProviderLoginListener?): Boolean {
        if (listener != null && providerLoginListener != null) {
            return false
        }
        providerLoginListener = listener
        return true
    }

    /**
     * Same single-occupant rule as setProviderLoginListener, applied to logout.
     */
    private fun setProviderLogoutListener(listener: ProviderLogoutListener?): Boolean {
        if (listener != null && providerLogoutListener != null) {
            return false
        }
        providerLogoutListener = listener
        return true
    }

    /**
     * Claims the listener slot, checks initialization, and then sends the auth request. It returns
     * without a result; the outcome arrives later through the activity hooks and
     * mIWXAPILoginHandler. Every early exit clears the slot so the next login can start.
     */
    override fun login(listener: ProviderLoginListener) {
        if ( !setProviderLoginListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }

        // Check if initialized with WX ID and Secret.
        if (!isWeChatInitialized) {
            toMainThread(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"), listener)
            setProviderLoginListener(null)
            return
        }

        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state is stored before sendReq so it is already recorded when the WeChat reply is
        // handled.
        val loginState = newLoginState()
        pendingLoginState = loginState
        req.state = loginState
        val sendReq = iwxApi.sendReq(req)

        // When sendReq is refused, the reason is worked out in order: WeChat app not installed,
        // then the app's supported API level below the listed threshold, otherwise unknown. Each
        // case reports NOT_SUPPORTED and frees the listener slot.
        if (!sendReq) {
            if (!iwxApi.isWXAppInstalled) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "WX App is not installed"), listener)
            } else if (iwxApi.wxAppSupportAPI < 0x22000001) {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "Request is not supported by this version of WX App"), listener)
            } else {
                toMainThread(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatResponseError, "not supported (Unknown reason)"), listener)
            }
            setProviderLoginListener(null)
        }

        // Shows the sendReq outcome as a toast on HiveActivity.recentActivity, but only when
        // logging is enabled.
        if (Configuration.useLog) {
            Toast.makeText(HiveActivity.recentActivity, "sendReq(req) result = $sendReq", Toast.LENGTH_SHORT).show()
        }

        // 결과는 onActivityCreated 혹은 onActivityNewIntent 에서 mIWXAPILoginHandler 처리.
    }

    /**
     * Makes no network call. It clears the provider ids and the stored token locally and reports
     * success through the listener that was just placed in providerLogoutListener, then frees that
     * slot.
     */
    override fun logout(listener: ProviderLogoutListener) {
        if ( !setProviderLogoutListener(listener)) {
            toMainThread(ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.AuthV4WechatInProgress, ""), listener)
            return
        }
        LoggerImpl.w(AuthV4.TAG, "[Logout] WeChat is not supported provider.")
        myProviderInfo.providerUserId = ""
        myProviderInfo.providerAppId = null
        mWeChatAccessToken.resetAllMembers()
        toMainThread(ResultAPI(), providerLogoutListener)
        setProviderLogoutListener(null)
    }

    /**
     * bRemoveProviderAlso is ignored, so both overloads behave the same.
     */
    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * Same as getProfile(listener) with no listener, so the profile is refreshed but nobody is
     * notified.
     */
    override fun getProfile() {
        getProfile(null)
    }

    /**
     * Runs the token check and the userinfo request on worker threads. On success it copies the
     * nickname and avatar URL into userName and userProfileImage before handing off to the
     * superclass getProfile. On failure the listener is called directly on the worker thread with
     * AuthV4WechatResponseFailLogin.
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        if (!isWeChatInitialized) {
            mainThreadHandler.post {
                listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.NEED_INITIALIZE, ResultAPI.Code.AuthV4WechatResponseError, "need WX initialize"))
            }
            return
        }
        myInfo.getUserInfo(mWeChatAccessToken, object : UserInfoListener {
            override fun onGetUserInfo(resultApi: ResultAPI) {
                if (resultApi.isFailure()) {
                    listener?.onProviderGetProfileListener(ResultAPI(ResultAPI.Code.AuthV4WechatResponseFailLogin, ""))

                } else {
                    userProfileImage = myInfo.mHeadimgurl ?: ""
                    userName = myInfo.mNickname ?: ""
                    super@AuthV4ProviderWeChat.getProfile(listener)
                }
            }
        })
    }

    /**
     * Always reports NOT_SUPPORTED on the main thread without any request.
     */
    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w(AuthV4.TAG, "[getFriends] WeChat is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4WechatNotSupportedRequest, "[getFriends] WeChat is not supported provider."), null)
        }
    }
}
