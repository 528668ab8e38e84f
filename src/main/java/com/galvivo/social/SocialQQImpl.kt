/*
 * Links and unlinks the QQ sign-in provider for social features and reports each outcome through
 * SocialQQListener. connect takes the QQ provider from AuthV4ProviderAdapter and launches a
 * HiveUiActivity. In that activity's onCreate it binds the provider to the activity and starts
 * login, while activity results are forwarded to the provider. disconnect logs out through the
 * same adapter, and isConnected reads static login state on AuthV4ProviderQQ.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderQQ
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

object SocialQQImpl {
    private var LOG_TAG = "[SocialQQImpl]"
    /**
     * Written into the "service" field of the success JSON.
     */
    const val SERVICE_NAME = "qq"

    fun connect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "connect")
        try {
            // The as? cast turns both a missing provider and a provider of another class into
            // null, which is reported as INVALID_PARAM with AuthV4InvalidProviderType and no JSON.
            val provider: AuthV4ProviderQQ? = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ) as? AuthV4ProviderQQ
            if (provider == null) {
                LoggerImpl.d(LOG_TAG, "connect, provider is null")

                listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
                return
            }
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    // The provider must hold the launched activity before login starts.
                    provider.setActivity(activity)
                    provider.login(object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener success")
                                val responseJson = JSONObject()
                                try {
                                    responseJson.put("type", "social/request_user_token")
                                    responseJson.put("service", SERVICE_NAME)
                                    // This stores result.isSuccess, so the field is the boolean
                                    // true on this branch rather than a numeric code.
                                    responseJson.put("error_code", result.isSuccess)
                                    responseJson.put("token", provider.userToken)
                                    responseJson.put("openId", provider.userId) // OpenId 리턴
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(result, responseJson)
                            } else {
                                LoggerImpl.d(LOG_TAG, "connect, login onProviderLoginListener fail")
                                listener.onComplete(result, null)
                            }
                        }

                    })
                }

                override fun onDestroy(activity: Activity) {
                    super.onDestroy(activity)
                }

                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    super.onActivityResult(activity, requestCode, resultCode, data)
                    // Every result delivered to the launched activity is handed to the provider
                    // with its request and result codes.
                    provider.onResult(requestCode, resultCode, data)
                }
            })
        } catch (e: Exception) {
            // Only exceptions thrown while fetching the provider or launching are caught here, and
            // the listener is not called for them.
            LoggerImpl.d(LOG_TAG, "connect, Exception")
            e.printStackTrace()
        }
    }

    fun disconnect(listener: SocialQQListener) {
        LoggerImpl.d(LOG_TAG, "disconnect")
        // Unlike connect, the provider is not cast to AuthV4ProviderQQ, so any non-null provider
        // for the QQ type is logged out.
        val provider = AuthV4ProviderAdapter.getInstance(AuthV4.ProviderType.QQ)
        if (provider == null) {
            LoggerImpl.d(LOG_TAG, "connect, provider is null")
            listener.onComplete(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4InvalidProviderType, ""), null)
            return
        }
        provider.logout(SocialQQDisconnectListener(listener))
    }

    /**
     * QQ
     *
     * @return 현재 사용자의 QQ 에서 연동 결과 상태
     */
    val isConnected: Boolean
        get() = if (AuthV4ProviderQQ.isLogIn && AuthV4ProviderQQ.userToken != null) {
            // Both isLogIn and a non-null userToken are required, so a login without a token
            // reports false.
            LoggerImpl.d(LOG_TAG, "isConnected, true")
            true
        } else {
            LoggerImpl.d(LOG_TAG, "isConnected, false")
            false
        }

    /**
     * The same callback serves connect and disconnect, and connect passes null data on each of its
     * failure paths.
     */
    interface SocialQQListener {

        /**
         *
         * 요청 처리가 완료되었을 때 호출
         *
         * @param result           API 수행 결과
         * @param responseJsonData API 수행 결과
         */
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }
}
