/*
 * Handles the server reply to a custom-contents promotion request. A network failure or a failed
 * server response is reported to the listener as CLOSED. A success opens a PromotionDialog inside
 * a HiveUiActivity. Shared state in PromotionImpl (mShowing, mPromotionDialog,
 * mPromotionDialogListener) blocks a second dialog and lets the activity's lifecycle reach the
 * live dialog. The listener then gets OPENED when the dialog shows, START_PLAYBACK and
 * FINISH_PLAYBACK around playback, and finally GOBACK or CLOSED, after which the shared state is
 * cleared and the host activity finishes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

/**
 * fApiName only tags the callback logs and the duplicate-call message, and a null listener makes
 * every report a no-op.
 */
internal class PromotionCustomContentsCallback(private val fApiName: String, private val listener: Promotion.PromotionViewListener?) : (
    com.prilerex.hiveprotocol.promotionv2.Init,
    Int,
    ArrayList<PromotionNetwork.WebViewInfo>
) -> Unit{

    override fun invoke(
        response: com.prilerex.hiveprotocol.promotionv2.Init,
        result: Int,
        webViewInfos: ArrayList<PromotionNetwork.WebViewInfo>
    ) {
        // The request-level result is checked before the server's own response status, so a
        // transport error is reported as PromotionNetworkError, never as a server response error.
        if(response.response.result.isFailure){
            LoggerImpl.w(Promotion.TAG, "[Promotion::showCustomContents] request failed")
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, response.response.result.toString())
            listener?.onPromotionView(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if(response.response.isFailure){
            LoggerImpl.w(Promotion.TAG, "[Promotion::showCustomContents] response failed")
            val r = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.PromotionServerResponseError,
                response.response.resultMessage
            )
            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
            listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        LoggerImpl.i(Promotion.TAG, "[Promotion::showCustomContents] success")

        // This check runs only after both failure checks pass, so a failed request never reports
        // PromotionAlreadyShowing. mShowing stays true from here until one of the needDialogClosed
        // handlers clears it.
        if(PromotionImpl.mShowing){
            val r = ResultAPI(ResultAPI.IN_PROGRESS, ResultAPI.Code.PromotionAlreadyShowing, "API Call Duplicated : $fApiName")
            listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        PromotionImpl.mShowing = true

        val launchIntent = Intent()
        // Only the first entry's appearance type, if any, decides whether the
        // background is cleared.
        if(TextUtils.equals("fullscreen", webViewInfos.getOrNull(0)?.appearance?.type) || TextUtils.equals("classic", webViewInfos.getOrNull(0)?.appearance?.type)){
            launchIntent.putExtra(HiveUiActivity.IS_HIVE_UI_NOT_CLEAR_BACKGROUND, true)
        }
        HiveUiActivity.launch(HiveActivity.recentActivity, launchIntent, object : OnActivityLifecycle(){
            lateinit var dialog : PromotionDialog

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                // The orientation at creation time is kept so onPlaybackFinish can restore it. For
                // example, ORIENTATION_LANDSCAPE maps to SCREEN_ORIENTATION_LANDSCAPE, and any
                // value other than landscape or portrait maps to UNSPECIFIED.
                val rotation = when (activity.resources.configuration.orientation) {
                    Configuration.ORIENTATION_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    Configuration.ORIENTATION_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
                dialog = PromotionDialog(activity)
                PromotionImpl.mPromotionDialog = dialog
                val dialogListener = object : PromotionDialog.PromotionDialogListener{
                    override fun needDialogClosed(r: ResultAPI, scheme: String) {
                        // The body runs only while a dialog is still registered, so a second close
                        // call does not notify the listener again. Clearing mPromotionDialog and
                        // finishing the activity still happen on every call.
                        PromotionImpl.mPromotionDialog?.let{
                            it.dismissMercury()

                            PromotionImpl.mPromotionDialogListener = null
                            PromotionImpl.mShowing = false

                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                            listener?.onPromotionView(r, Promotion.PromotionViewResultType.GOBACK)
                        }
                        PromotionImpl.mPromotionDialog = null
                        activity.finish()
                    }

                    // This matches the scheme overload above, except that the listener receives
                    // CLOSED instead of GOBACK.
                    override fun needDialogClosed(r: ResultAPI) {
                        PromotionImpl.mPromotionDialog?.let{
                            it.dismissMercury()

                            PromotionImpl.mPromotionDialogListener = null
                            PromotionImpl.mShowing = false

                            LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                            listener?.onPromotionView(r, Promotion.PromotionViewResultType.CLOSED)
                        }
                        PromotionImpl.mPromotionDialog = null
                        activity.finish()
                    }

                    override fun onDialogShow() {
                        val r = ResultAPI()
                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, r.toString())
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.OPENED)
                    }

                    override fun onPlaybackStart(r: ResultAPI) {
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.START_PLAYBACK)
                    }

                    override fun onPlaybackFinish(r: ResultAPI) {
                        listener?.onPromotionView(r, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                        // Playback may have changed the requested orientation, so the one captured
                        // in onCreate is put back.
                        activity.requestedOrientation = rotation
                    }
                }
                // The listener is published before the dialog is shown so that onDestroy can close
                // the dialog through it.
                PromotionImpl.mPromotionDialogListener = dialogListener
                dialog.show(webViewInfos, true, dialogListener)
            }

            override fun onDestroy(activity: Activity) {
                // If the activity is destroyed while the dialog is still open, this reports a
                // default ResultAPI as CLOSED and clears the shared state. Once a close has
                // already run, mPromotionDialogListener is null and nothing is called.
                PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())
                if(!isCalledFinish)
                    dialog.dismiss()
                super.onDestroy(activity)
            }

            override fun onActivityResult(
                activity: Activity,
                requestCode: Int,
                resultCode: Int,
                data: Intent?
            ) {
                // Activity results from the host activity are passed on to PromotionImpl.
                PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
            }
        })
    }
}
