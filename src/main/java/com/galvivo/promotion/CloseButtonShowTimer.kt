/*
 * Counts down the given time in milliseconds and then posts a call to the controller's
 * showCloseButton onto the main looper, so the view change runs on the UI thread.
 */
package com.galvivo.promotion

import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper

class CloseButtonShowTimer(controller: PromotionWebVideoPlayerUiController, time: Long, countInterval: Long): CountDownTimer(time, countInterval) {
    private val controller:PromotionWebVideoPlayerUiController
    init {
        this.controller = controller

    }

    override fun onFinish() {
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.post { controller.showCloseButton() }
    }

    override fun onTick(millisUntilFinished: Long) {
    }
}
