/*
 * Turns a promotion network result into a shown promotion dialog, or into a CLOSED callback when
 * it cannot be shown. It follows the same checks as the offerwall flow: request failure, then
 * server failure, then the shared PromotionImpl.mShowing flag. It differs in several ways. The
 * background is kept only for the NEWS and NOTICE view types. bShowAlways is passed to the dialog.
 * The close outcome depends on promotionWebviewType. Dialog and listener are stored in
 * PromotionImpl.mPromotionDialog and mPromotionDialogListener, where the close callbacks and
 * onDestroy use them to dismiss once, reset the flag and report.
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
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.ArrayList

internal class PromotionImplShowPromotion(
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?,
    private val promotionViewType: Promotion.PromotionViewType,
    private val bShowAlways: Boolean,
    private val promotionWebviewType: Promotion.PromotionWebviewType,
) : Function3<Init, Int, ArrayList<PromotionNetwork.WebViewInfo>, Unit> {
    /**
     * The index argument is not read; only init and webViewInfoList drive the result.
     */
    override fun invoke(init: Init, index: Int, webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>) {
        // A transport failure is reported before the server verdict is examined.
        if (init.response.result.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::showPromotion] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, init.response.result.toString())
            listener?.onPromotionView(
                ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError),
                Promotion.PromotionViewResultType.CLOSED
            )
            return
        }
        // The server answered but flagged failure, and its resultMessage reaches the caller.
        if (init.response.isFailure) {
            LoggerImpl.w(Promotion.TAG, "[Promotion::showPromotion] response failed")
            val result = ResultAPI(
                ResultAPI.RESPONSE_FAIL,
                ResultAPI.Code.PromotionServerResponseError,
                init.response.resultMessage
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::showPromotion] success")

        // In this file mShowing is cleared only inside needDialogClosed, so overlapping calls get
        // IN_PROGRESS and CLOSED until the open promotion is closed.
        if (PromotionImpl.mShowing) {
            val errorMsg = "Duplicated Call of : $fApiName"
            val result = ResultAPI(
                ResultAPI.IN_PROGRESS,
                ResultAPI.Code.PromotionAlreadyShowing,
                errorMsg
            )
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // The flag is set before launch, so calls made during activity startup are rejected.
        PromotionImpl.mShowing = true

        val intent = Intent()
        // Identity comparison on enum constants; for any other view type the extra is not added.
        if (promotionViewType === Promotion.PromotionViewType.NEWS || promotionViewType === Promotion.PromotionViewType.NOTICE) {
            intent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, object : OnActivityLifecycle() {
            lateinit var dialog: PromotionDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                // The dialog is published to PromotionImpl.mPromotionDialog, whose non-null value
                // marks a dialog that is not yet closed.
                val dialog = PromotionDialog(activity).also { PromotionImpl.mPromotionDialog = it }
                this.dialog = dialog
                // bShowAlways is passed to show; the listener is stored in
                // mPromotionDialogListener via also before show gets it.
                dialog.show(webViewInfoList, bShowAlways, object : PromotionDialog.PromotionDialogListener {
                    override fun needDialogClosed(resultAPI: ResultAPI, scheme: String) {
                        // The null check makes closing run once; a repeated call only clears the
                        // field and finishes the activity.
                        if (PromotionImpl.mPromotionDialog != null) {
                            PromotionImpl.mPromotionDialog!!.dismissMercury()
                            PromotionImpl.mPromotionDialogListener = null
                            PromotionImpl.mShowing = false
                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                            // With a scheme, banner types (BANNER, BANNER_DETAIL) report CLOSED
                            // and every other webview type reports GOBACK; the scheme value is not
                            // used.
                            if (promotionWebviewType === Promotion.PromotionWebviewType.BANNER_DETAIL || promotionWebviewType === Promotion.PromotionWebviewType.BANNER) {
                                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
                            } else {
                                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.GOBACK)
                            }
                        }
                        PromotionImpl.mPromotionDialog = null
                        activity.finish()
                    }

                    // The overload without a scheme always reports CLOSED; onDestroy uses it too.
                    override fun needDialogClosed(resultAPI: ResultAPI) {
                        if (PromotionImpl.mPromotionDialog != null) {
                            PromotionImpl.mPromotionDialog!!.dismissMercury()
                            PromotionImpl.mPromotionDialogListener = null
                            PromotionImpl.mShowing = false
                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                            listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.CLOSED)
                        }
                        PromotionImpl.mPromotionDialog = null
                        activity.finish()
                    }

                    override fun onDialogShow() {
                        // A default ResultAPI goes out with OPENED once the dialog is shown.
                        val resultAPI = ResultAPI()
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
                    }

                    override fun onPlaybackStart(resultAPI: ResultAPI) {
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.START_PLAYBACK)
                    }

                    override fun onPlaybackFinish(resultAPI: ResultAPI) {
                        listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                        // Finishing the activity leads to onDestroy, which closes through the
                        // stored listener if no close has happened yet.
                        activity.finish()
                    }
                }.also { PromotionImpl.mPromotionDialogListener = it }) }

            override fun onDestroy(activity: Activity) {
                // The safe call is a no-op after a normal close, because needDialogClosed has
                // already nulled the listener; otherwise this reports CLOSED and resets mShowing.
                PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
                // The dialog is dismissed here only when isCalledFinish is false.
                if (!isCalledFinish) {
                    dialog.dismiss()
                }
                super.onDestroy(activity)
            }

            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                // Activity results are forwarded to PromotionImpl.
                PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })
    }
}
