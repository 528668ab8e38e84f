/*
 * Controls a close button laid over a promoted video. The button starts hidden and appears when
 * the root view gets a touch-down or when the one-shot show timer fires. Showing it starts a hide
 * timer, whose finish hides it again. Each timer reads its delay only when it is built, so the
 * delay setters must be called before the timers start. Tapping the button is forwarded to the
 * listener's onCloseButton, and the player callbacks do nothing.
 */
package com.galvivo.promotion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import com.prilerex.androidyoutubeplayer.player.PlayerConstants
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController
import com.prilerex.androidyoutubeplayer.ui.menu.YouTubePlayerMenu
import com.galvivo.Configuration
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

class PromotionWebVideoPlayerUiController(view: View, youTubePlayer: YouTubePlayer, playerUiControllerListener: PlayerUiControllerListener) : PlayerUiController, YouTubePlayerListener {
    private val rootView:View
    private val closeButton:ImageView
    private val youTubePlayerMenu: PromotionWebVideoPlayerMenu
    private val playerUiControllerListener:PlayerUiControllerListener
    /**
     * Both delays are in milliseconds and stay -1 until set; a CountDownTimer with a non-positive
     * time calls onFinish as soon as it is started.
     */
    private var delayToShowCloseButton: Long = -1
    private var delayToHideCloseButton: Long = -1
    /**
     * While false, the root view's touch listener returns true and so consumes the touches it
     * receives.
     */
    private var enableUserInteraction: Boolean = false
    /**
     * Each timer field is non-null while its countdown is pending. Only hideCloseButton clears the
     * hide timer, and nothing clears the show timer, so the show timer runs at most once per
     * controller.
     */
    private var timerCloseButtonHide: CountDownTimer? = null
    private var timerCloseButtonShow: CountDownTimer? = null

    init {
        this.playerUiControllerListener = playerUiControllerListener
        val context: Context = Configuration.context
        youTubePlayerMenu = PromotionWebVideoPlayerMenu(context)

        closeButton = view.findViewById(Resource.getViewId(context, "iv_close_button"))

        val icon:Bitmap = BitmapFactory.decodeResource(context.resources,Resource.getDrawableId(context, "hive_promotion_btn_native_x"))
        val scaledIcon = Bitmap.createScaledBitmap(icon, icon.width, icon.height, true)
        closeButton.setImageBitmap(scaledIcon)

        closeButton.setTouchEffect(Color.argb(117, 255, 255, 255)) {
            this.playerUiControllerListener.onCloseButton()
        }
        closeButton.visibility = View.GONE

        rootView = view.findViewById(Resource.getViewId(context, "youtube_control_dialog"))

        // Every touch-down that reaches the root view shows the button, whatever
        // enableUserInteraction is.
        rootView.setOnTouchListener { v, event ->
            if(event.action == MotionEvent.ACTION_DOWN) {
                showCloseButton()
            }
            !enableUserInteraction
        }
    }

    override fun showUi(visible: Boolean?): PlayerUiController {
        // A null argument fails at the !! with a NullPointerException before any visibility is
        // set.
        return showUi(visible!!)
    }

    fun showUi(visible: Boolean): PlayerUiController {
        rootView.visibility = if (visible) View.VISIBLE else View.GONE
        return this
    }

    override fun onCurrentSecond(youTubePlayer: YouTubePlayer, second: Float?) {
        // empty implementation
    }

    override fun onError(youTubePlayer: YouTubePlayer, playerError: PlayerConstants.PlayerError) {
        // empty implementation
    }

    override fun onReady(youTubePlayer: YouTubePlayer) {
        // empty implementation
    }

    override fun onStateChange(youTubePlayer: YouTubePlayer, playerState: PlayerConstants.PlayerState) {
        // empty implementation
    }

    override fun onVideoId(youTubePlayer: YouTubePlayer, videoId: String) {
        // empty implementation
    }

    override fun onVideoLoadedFraction(youTubePlayer: YouTubePlayer, loadedFraction: Float?) {
        // empty implementation
    }

    /**
     * Calls made while a hide timer is pending do not restart it. With a 3000 ms delay, taps at 0
     * ms and 2000 ms still hide the button at about 3000 ms.
     */
    fun showCloseButton() {
        closeButton.visibility = View.VISIBLE
        if(timerCloseButtonHide == null) {
            timerCloseButtonHide = CloseButtonHideTimer(this, delayToHideCloseButton, 1000)
            timerCloseButtonHide!!.start()
        }
    }

    fun setCloseButtonShowTimer() {
        if(timerCloseButtonShow == null) {
            timerCloseButtonShow = CloseButtonShowTimer(this, delayToShowCloseButton, 1000)
            timerCloseButtonShow!!.start()
        }
    }

    /**
     * If this runs before the countdown ends, cancel stops it. Clearing the field lets the next
     * showCloseButton start a new countdown.
     */
    internal fun hideCloseButton() {
        closeButton.visibility = View.GONE
        timerCloseButtonHide?.cancel()
        timerCloseButtonHide = null
    }

    /**
     * This only affects hide timers created after the call; a running timer keeps its old delay.
     */
    fun setDelayToHideCloseButton(delayToHideCloseButton: Long) {
        this.delayToHideCloseButton = delayToHideCloseButton
    }

    fun setDelayToShowCloseButton(delayToShowCloseButton: Long) {
        this.delayToShowCloseButton = delayToShowCloseButton
    }

    fun setEnableUserInteraction(enableUserInteraction: Boolean) {
        this.enableUserInteraction = enableUserInteraction
    }

    /**
     * Keeps added items in a list in call order, while show and dismiss do nothing.
     * removeItem(index) throws for an index outside the list, as ArrayList.removeAt does.
     */
    inner class PromotionWebVideoPlayerMenu(context: Context): YouTubePlayerMenu {
        private val menuItems = ArrayList<MenuItem>()
        override fun addItem(menuItem: MenuItem) : YouTubePlayerMenu {
            menuItems.add(menuItem)
            return this
        }

        override fun removeItem(menuItem: MenuItem) : YouTubePlayerMenu {
            menuItems.remove(menuItem)
            return this
        }

        override fun removeItem(index: Int) : YouTubePlayerMenu {
            menuItems.removeAt(index)
            return this
        }

        override fun show(view: View) {

        }

        override fun dismiss() {
        }

    }

    interface PlayerUiControllerListener {
        fun onCloseButton()
    }
}
