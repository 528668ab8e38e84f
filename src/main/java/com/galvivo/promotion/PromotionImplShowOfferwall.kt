/*
 * Turns an offerwall network result into a shown offerwall dialog, or into a CLOSED callback when
 * it cannot be shown. The request result is checked first, then the server response, and then the
 * shared PromotionImpl.mShowingOfferwall flag, which blocks a second offerwall while one is open.
 * On success it saves the first entry's state and launches a HiveUiActivity whose lifecycle object
 * builds a PromotionDialog. The dialog and its listener are also stored in PromotionImpl fields,
 * so both the close callbacks and onDestroy can find them, dismiss the dialog, clear the flag and
 * report to the caller once.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.prilerex.hiveprotocol.promotionv2.Init
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

/**
 * Runs as a Function3 callback that receives the init reply, an index and the web view entries;
 * index is not read here.
 */
internal class PromotionImplShowOfferwall(
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {

    override fun invoke(init: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        // A transport-level failure is checked before the server's own verdict, so a network error
        // is reported as PromotionNetworkError even when no response body exists.
        if (init.response.result.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::showOfferwall] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, init.response.result.toString())
            listener?.onPromotionView(
                ResultAPI(
                    ResultAPI.NETWORK,
                    ResultAPI.Code.PromotionNetworkError
                ), Promotion.PromotionViewResultType.CLOSED
            )
            return
        }
        // The server answered but flagged failure, and its resultMessage is passed through to the
        // caller inside the ResultAPI.
        if (init.response.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::showOfferwall] response failed")
            val result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.PromotionServerResponseError,
                init.response.resultMessage
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        LoggerImpl.i(Promotion.TAG, "[Promotion::showOfferwall] success")

        // In this file the flag is cleared only inside needDialogClosed, so a second call before
        // the first offerwall closes gets IN_PROGRESS and CLOSED without touching the open dialog.
        if (PromotionImpl.mShowingOfferwall) {
            val errorMsg = "Duplicated Call of : $fApiName"
            val result = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.PromotionAlreadyShowing,
                errorMsg
            )
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // The flag is set before the activity launch, so a call arriving while the activity starts
        // is already rejected.
        PromotionImpl.mShowingOfferwall = true

        //-- Save offerwall launch infomation. (opened/closed)
        webViewInfoList.firstOrNull()?.let { Property.INSTANCE.setValue(PromotionKeys.OFFERWALL_STATE, it.state.toString()) }
        // Properties are written even when the list is empty, in which case OFFERWALL_STATE keeps
        // its earlier value.
        Property.INSTANCE.writeProperties()

        val intent = Intent()
        // Asks HiveUiActivity to keep the underlying background visible behind the offerwall.
        intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            lateinit var dialog: PromotionDialog

            // The dialog is published to PromotionImpl.mPromotionDialogOfferwall, whose non-null
            // value the close callbacks treat as "not yet closed"; the local field is kept for
            // onDestroy.
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                val dialog = PromotionDialog(activity)
                PromotionImpl.mPromotionDialogOfferwall = dialog
                this.dialog = dialog
                // The listener is stored in PromotionImpl.mPromotionDialogOfferwallListener by
                // also before show receives it, so onDestroy can close the dialog through the same
                // path.
                dialog.show(webViewInfoList, true, object : PromotionDialog.PromotionDialogListener {
                    override fun needDialogClosed(resultAPI: ResultAPI, scheme: String) {
                        // The null check makes closing run once: a repeated close skips dismissal
                        // and reporting and only clears the field and finishes the activity.
                        if (PromotionImpl.mPromotionDialogOfferwall != null) {
                            PromotionImpl.mPromotionDialogOfferwall!!.dismissOfferwall()
                            PromotionImpl.mPromotionDialogOfferwallListener = null
                            PromotionImpl.mShowingOfferwall = false
                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                            // This overload, which gets a scheme, reports GOBACK; the scheme
                            // itself is not used.
                            listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.GOBACK)
                        }
                        PromotionImpl.mPromotionDialogOfferwall = null
                        activity.finish()
                    }

                    // The overload without a scheme reports CLOSED, and onDestroy also calls it.
                    override fun needDialogClosed(resultAPI: ResultAPI) {
                        if (PromotionImpl.mPromotionDialogOfferwall != null) {
                            PromotionImpl.mPromotionDialogOfferwall!!.dismissOfferwall()
                            PromotionImpl.mPromotionDialogOfferwallListener = null
                            PromotionImpl.mShowingOfferwall = false
                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                            listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
                        }
                        PromotionImpl.mPromotionDialogOfferwall = null
                        activity.finish()
                    }

                    override fun onDialogShow() {
                        // A default ResultAPI is sent with OPENED when the dialog appears.
                        val resultAPI = ResultAPI()
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
                    }

                    override fun onPlaybackStart(resultAPI: ResultAPI) {
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK)
                    }

                    override fun onPlaybackFinish(resultAPI: ResultAPI) {
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                        // Finishing the activity leads to onDestroy, which sends CLOSED through
                        // the stored listener if no close has happened yet.
                        activity.finish()
                    }
                }.also { PromotionImpl.mPromotionDialogOfferwallListener = it })
            }

            override fun onDestroy(activity: Activity) {
                // If the activity is destroyed while the listener is still registered, a close is
                // simulated with a default ResultAPI, so the flag is reset and the caller is told
                // CLOSED.
                if (PromotionImpl.mPromotionDialogOfferwallListener != null) {
                    PromotionImpl.mPromotionDialogOfferwallListener!!.needDialogClosed(ResultAPI())
                }
                // The dialog is dismissed directly only when isCalledFinish is false.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Activity results are forwarded to PromotionImpl for handling.
                PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })
    }
}
