/*
 * Builds a popup for maintenance and blacklist notices on top of HivePopupDialog. It shows a
 * title, a message, up to three buttons and an optional countdown. Builder.create inflates the
 * layout first, then fills the elements, then starts the timer, because the two later steps look
 * up views from that layout. A button tap is posted to the main looper, runs its listener, cancels
 * the pending timer tick, quits the HandlerThread and dismisses. Each timer tick recomputes the
 * seconds left from a fixed elapsed-realtime deadline, so late ticks do not add up to drift.
 */
package com.galvivo.auth

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView

import com.galvivo.base.Android
import com.galvivo.base.Resource
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams.NativeDialogType
import com.galvivo.ui.effect.setTouchEffect

class AuthMaintenancePopupDialog constructor(params: HivePopupDialogParams) : HivePopupDialog(params) {
    /**
     * handler and runnable are assigned only when a countdown starts, so the click path reaches
     * them through safe calls and does nothing when no timer exists.
     */
    private var handler: Handler? = null
    private var thread: HandlerThread? = null
    private var runnable: TimerRunnable? = null

    companion object {
        /**
         * The value is written into remainingTime when the countdown reaches zero; it can be read
         * from outside but only set inside the class.
         */
        var REMAINING_TIME_OVER :Int = -99
            private set
    }

    /**
     * Hides any button whose text is null or empty, and shows the spacer view only when both
     * buttons are hidden.
     */
    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {

        // hivePopupDialog에서 상속받은 layout을 선언한다.
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        // This test uses isNullOrEmpty, so a whitespace-only label keeps the button visible; the
        // later label code uses isNullOrBlank and leaves that button with its layout text.
        if (params.subButtonText.isNullOrEmpty()) {
            val btnSubButton = findViewById<View>(Resource.getViewId(params.context, "popup_button_sub_button"))
            btnSubButton.visibility = View.GONE
        }

        if (params.mainButtonText.isNullOrEmpty()) {
            val btnMainButton = findViewById<View>(Resource.getViewId(params.context, "popup_button_main_button"))
            btnMainButton.visibility = View.GONE
        }

        if (params.subButtonText.isNullOrEmpty() && params.mainButtonText.isNullOrEmpty()) {
            val btnSpace = findViewById<View>(Resource.getViewId(params.context, "popup_button_space"))
            btnSpace.visibility = View.VISIBLE
        }
    }

    /*
    1. 팝업 타입에 따라 세부적으로 팝업 내부 Element를 설정한다.
    2. 요소가 입력되지 않은 영역은 GONE 처리 한다.
     */
    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        // 팝업 Element Init
        val tvTitle = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_title")) as TextView
        val tvMessage = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_message")) as TextView
        val btnSub = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")) as TextView
        val btnMain = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")) as TextView
        val btnClose = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_close")) as RelativeLayout

        // Title 팝업에 표기
        if (params.title == null || params.title!!.isBlank()) {
            tvTitle.visibility = View.GONE
        }else{
            tvTitle.text = params.title
        }

        // Message 팝업에 표기
        if(params.message.isNullOrBlank()){
            tvMessage.visibility = View.GONE
        } else {
            // Only blacklist messages that contain a closing font tag are parsed as HTML. The
            // custom font faces are mapped to system families first, so face='hive-font-medium'
            // becomes face='sans-serif-medium'. From API N on, the two-argument fromHtml with
            // legacy mode is used, and older devices use the one-argument form.
            if (params.dialogType == NativeDialogType.BLACKLIST) {
                if (params.message.toString().contains("</font>")) {
                    var message = params.message.toString()
                    message = message.replace("face='hive-font-regular'", "face='sans-serif'")
                    message = message.replace("face='hive-font-medium'", "face='sans-serif-medium'")
                    message = message.replace("face='hive-font-light'", "face='sans-serif-light'")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        tvMessage.text = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        tvMessage.text = Html.fromHtml(message)
                    }
                    // BlackList와 사유의 줄 간격을 벌린다
                    val blackListResources = params.context.resources
                    // Adds 2sp of extra spacing, converted to pixels by the display metrics, with
                    // a multiplier of 1. With a scaledDensity of 3, that is 6 extra pixels per
                    // line.
                    tvMessage.setLineSpacing(
                        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 2f,
                            blackListResources.displayMetrics), 1f)

                } else {
                    // A blacklist message without font tags is shown as literal text, and no HTML
                    // is parsed.
                    tvMessage.text = params.message
                }
            } else {
                tvMessage.text = params.message
            }
        }

        // Sub Button 명칭 변경
        if (!params.subButtonText.isNullOrBlank()) {
            btnSub.text = params.subButtonText
        }

        // Main Button 명칭 변경
        if (!params.mainButtonText.isNullOrBlank()) {
            btnMain.text = params.mainButtonText
        }

        // Close Button 설정
        if (params.closeButtonListener == null) {
            btnClose.visibility = View.GONE
        }

        // 버튼 클릭은 메인 스레드에서 해당 리스너로 전달한다
        val dialogClickListener = object : View.OnClickListener {
            override fun onClick(view: View) {
                // Posting also pushes the stop-and-dismiss steps until after the listener, even
                // when the tap already arrives on the main thread.
                Handler(Looper.getMainLooper()).post {
                    when (view) {
                        // The builder's listeners are View.OnClickListeners: each gets the view tapped.
                        btnSub -> params.subButtonListener?.onClick(view)
                        btnMain -> params.mainButtonListener?.onClick(view)
                        btnClose -> params.closeButtonListener?.onClick(view)
                    }
                    // Closed after the listener: it records the action the dismiss listener acts on.
                    runnable?.let { handler?.removeCallbacks(it) }
                    thread?.quit()
                    dismiss()
                }
            }
        }

        // Set Sub Button Touch Effect
        if (btnSub != null) {
            // setTouchEffect sends the tapped view into the shared listener, and the when block in
            // that listener tells the three buttons apart by identity.
            btnSub.setTouchEffect { dialogClickListener.onClick(it) }
        }
        // Set Main Button Touch Effect
        if (btnMain != null) {
            btnMain.setTouchEffect { dialogClickListener.onClick(it) }
        }
        // Set Close Button Touch Effect
        if (btnClose != null) {
            btnClose.setTouchEffect { dialogClickListener.onClick(it) }
        }

        // Cancel / Dismiss 리스너 설정
        if (params.cancelListener != null) {
            // Each listener is set only when one was supplied. The dismiss listener then runs on
            // every dismissal, whether it comes from a button, the timer or a cancel.
            setOnCancelListener(params.cancelListener)
        }
        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    /**
     * Must run after hivePopupDialogLoadLayout, since it looks up the timer view. The countdown
     * starts only for a positive remainingTime on a dialog that is not a blacklist one; otherwise
     * the timer view is hidden.
     */
    fun authMaintenanceTimerSetting(params: HivePopupDialogParams) {
        // 팝업 Element Init
        val tvTimer = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_timer")) as TextView

        //Timer setting
        if (params.remainingTime > 0 &&
            params.dialogType != NativeDialogType.BLACKLIST) {
            tvTimer.text = calTime(params.remainingTime)
            val thread = HandlerThread("HiveDialog-" + hashCode() + " Timer")
            thread.start()
            // The handler is bound to the main looper, so every tick updates tvTimer on the UI
            // thread. The first post runs at once and takes the else branch, because remainingTime
            // is positive here.
            handler = Handler(Looper.getMainLooper())
            runnable = TimerRunnable(params, tvTimer)
            if (handler != null) {
                handler!!.post(runnable)
            }
            this.thread = thread
            tvTimer.visibility = View.VISIBLE
        } else {
            tvTimer.visibility = View.GONE
        }
    }

    /**
     * Writes the countdown into the shared params.remainingTime, so Builder.timer reflects
     * progress. Each tick either reschedules itself or ends the dialog.
     */
    inner class TimerRunnable(params: HivePopupDialogParams, tv_timer: TextView): Runnable {
        private var P = params
        private var tv_timer = tv_timer

        override fun run() {
            // On expiry, stores the sentinel, shows it, quits the thread and dismisses. It then
            // finishes through Android.finish unless ConfigurationImpl.exitEventEnabled is set.
            if (P.remainingTime <= 0) {
                P.remainingTime = REMAINING_TIME_OVER
                tv_timer.text = calTime(P.remainingTime)
                if (thread != null) {
                    thread!!.quit()
                }
                dismiss()
                if(!ConfigurationImpl.exitEventEnabled) {
                    Android.finish()
                }
            } else {
                // Integer division truncates. With a 90 s timer read 30.4 s later, (90000 - 30400)
                // / 1000 gives 59, shown as 00:00:59. Under one second left gives 0, and the next
                // tick then takes the expiry branch.
                P.remainingTime = ((P.dialogCloseTime - SystemClock.elapsedRealtime()) / 1000).toInt();
                tv_timer.text = calTime(P.remainingTime)
                if (handler != null) {
                    // Reposts the same runnable object, so removeCallbacks in the click path can
                    // cancel the pending tick.
                    handler!!.postDelayed(runnable, 1000)
                }
            }
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, each padded to two digits; hours of 100 or
     * more print in full. For example, 3725 gives hour 1, leaves 125, then min 2 and sec 5, so the
     * result is 01:02:05.
     */
    private fun calTime(remainTime: Int): String? {

        var qt = remainTime
        var time = ""
        var hour = qt / 60 / 60
        qt -= hour * 60 * 60
        var min = qt / 60
        qt -= min * 60
        var sec = qt

        // 시
        time = if (hour < 10) {
            "0$hour:"
        } else {
            "$hour:"
        }

        // 분
        time = if (min < 10) {
            "${time}0$min:"
        } else {
            "${time}$min:"
        }

        // 초
        time = if (sec < 10) {
            "${time}0$sec"
        } else {
            "${time}$sec"
        }

        return time
    }

    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {

        /**
         * Reads remainingTime live, so after a countdown ends it returns the sentinel and no
         * longer returns the starting value.
         */
        val timer : Int
            get() = hivePopupDialogParams.remainingTime

        fun setTimer(remainingTime : Int) : Builder {
            hivePopupDialogParams.remainingTime = remainingTime
            // The deadline is taken when setTimer is called, not when the dialog is shown, and
            // uses monotonic elapsedRealtime milliseconds. The toLong before multiplying keeps
            // values past about 2.1 million seconds from overflowing Int.
            hivePopupDialogParams.dialogCloseTime = SystemClock.elapsedRealtime() + remainingTime.toLong() * 1000
            return this
        }

        fun setCancelListener(listener: DialogInterface.OnCancelListener) : Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener) : Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }
        /**
         * The three setup calls depend on this order, because button and timer setup look up views
         * that the layout call inflates.
         */
        override fun create(): AuthMaintenancePopupDialog {
            val dialog = AuthMaintenancePopupDialog(hivePopupDialogParams)
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            dialog.authMaintenanceTimerSetting(hivePopupDialogParams)
            return dialog
        }
    }

}
