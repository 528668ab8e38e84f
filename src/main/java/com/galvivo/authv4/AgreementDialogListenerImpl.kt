/*
 * Handles the two outcomes of the agreement dialog hosted by an activity. On finish it parses the
 * page's JSON message into the under-13 age-gate setting and the hardware ID usage flags, then
 * passes the agreement list to AuthV4Impl. On deny it passes the failure result on instead. Both
 * paths notify AuthV4Impl before finishing the activity, so the activity closes only after the
 * result has been handed over.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONObject

class AgreementDialogListenerImpl(private val activity: Activity) :
    AuthV4AgreementDialog.AuthV4AgreementDialogListener {
    override fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>, jsMessage: String) {
        try {
            // A blank message skips parsing, so ageGateU13 and every hwIds entry keep their
            // current values.
            if (jsMessage.isNotBlank()) {
                val jsObject = JSONObject(jsMessage)
                LoggerImpl.i(AuthV4.TAG, "[Setup 5-1. JS Interface] : \n" + jsObject.toString(4))
                // optInt yields 0 for a missing key, so only an explicit 1 sets the flag, and
                // nothing here ever sets it back to false.
                if (jsObject.optInt("age_gate_u13") == 1) {
                    ConfigurationImpl.ageGateU13 = true
                }

                // Hardware ID usage flags reported by the agreement page
                Android.hwIds[Android.HW_IDS_ANDROID_ID] =
                    jsObject.optBoolean(Android.HW_IDS_ANDROID_ID, false)
                Android.hwIds[Android.HW_IDS_IMEI] = jsObject.optBoolean(Android.HW_IDS_IMEI, false)
                Android.hwIds[Android.HW_IDS_ADVERTISING_ID] =
                    jsObject.optBoolean(Android.HW_IDS_ADVERTISING_ID, false)
                Android.hwIds[Android.HW_IDS_IS_LIMIT_AD_TRACKING] =
                    jsObject.optBoolean(Android.HW_IDS_IS_LIMIT_AD_TRACKING, false)
                Android.hwIds[Android.HW_IDS_VENDOR_ID] = jsObject.optBoolean(Android.HW_IDS_VENDOR_ID, false)
                Android.hwIds[Android.HW_IDS_DEVICE_TOKEN] =
                    jsObject.optBoolean(Android.HW_IDS_DEVICE_TOKEN, false)
                Android.hwIds[Android.HW_IDS_DEVICE_MODEL] = jsObject.optBoolean(
                    Android.HW_IDS_DEVICE_MODEL, false
                )
                Android.hwIds[Android.HW_IDS_MDN] = jsObject.optBoolean(
                    Android.HW_IDS_MDN, false
                )
                Android.hwIds[Android.HW_IDS_MCC] = jsObject.optBoolean(
                    Android.HW_IDS_MCC, false
                )
                Android.hwIds[Android.HW_IDS_MNC] = jsObject.optBoolean(
                    Android.HW_IDS_MNC, false
                )
            }
        } catch (e: Exception) {
            // A malformed message is only logged, and the agreement result below is still
            // delivered.
            LoggerImpl.w(AuthV4.TAG, "[Setup 5-1. JS Interface Exception] : $e")
        }

        AuthV4Impl.onAgreementResult(agreementList)
        activity.finish()
    }

    override fun onAgreementDeny(resultAPI: ResultAPI) {
        AuthV4Impl.onAgreementFail(resultAPI)
        activity.finish()
    }
}
