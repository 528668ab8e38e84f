/*
 * Plays one YouTube video full screen as a promotion and reports the outcome to the caller.
 * onCreate reads the video id, close-button delays, player query options and the autoplay, loop
 * and interaction flags from string extras, then builds the player. Player callbacks and the close
 * button lead to onFinishVideo or onCancelVideo. Each of these posts a result Intent, which copies
 * the incoming extras and adds a "result" code from the companion object, and then finishes.
 * mResult records which outcome was already sent, so onDestroy only fills in UNDEFINED_RESULT when
 * nothing else was set.
 */
package com.galvivo.promotion

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.View
import android.view.Window

import androidx.appcompat.app.AppCompatActivity

import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerError
import com.prilerex.androidyoutubeplayer.player.PlayerConstants.PlayerState
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer
import com.prilerex.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions
import com.prilerex.androidyoutubeplayer.player.views.YouTubePlayerView
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Android
import com.galvivo.base.Resource

class PromotionWebVideoActivity : AppCompatActivity() {
    private val mActivity : PromotionWebVideoActivity = this
    private lateinit var mIntent : Intent

    private var mYTPlayerView : YouTubePlayerView? = null
    private var mYTVideoId : String? = null
    private var mLoop : Boolean = false
    private var mAutoPlay : Boolean = false
    private var mEnableUserInteraction : Boolean = false
    private var mQueryParameter : String? = null

    /**
     * Both delays are in milliseconds. Show defaults to 3000 when "showAfter" is absent, and hide
     * stays -1 when "hideAfter" is absent.
     */
    private var mDelayToShowCloseButton : Long = -1
    private var mDelayToHideCloseButton : Long = -1

    /**
     * Set alongside every setResult call so onDestroy can tell whether an outcome was already
     * reported.
     */
    private var mResult : Int = UNDEFINED_RESULT

    private var promotionWebVideoPlayerUiController : PromotionWebVideoPlayerUiController? = null

    /**
     * The base context is wrapped by HiveActivity before the framework gets it. A null newBase
     * skips super entirely.
     */
    override fun attachBaseContext(newBase : Context?) {
        newBase?.let { super.attachBaseContext(HiveActivity.attachBaseContext(it)) }
    }

    protected override fun onCreate(savedInstanceState : Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(Resource.getLayoutId(this, "promotion_webvideo_main"))

        mIntent = intent

        val window : Window = this.getWindow()
        val mDecorView : View = window.getDecorView()

        // uiFlags is only logged here and is not applied to the decor view.
        val uiFlags = mIntent.getIntExtra("uiFlags", 0)

        LoggerImpl.i(TAG, "Ya uiFlags of this : " + mDecorView.getSystemUiVisibility())
        LoggerImpl.i(TAG, "Ya uiFlags from intent : " + uiFlags)

        LoggerImpl.i("TAG", "call setSystemUiVisibility")

        Android.setOnSystemUiVisibilityChangeListener(mDecorView)

        mYTVideoId = mIntent.getStringExtra("videoId")
        val showAfter : String? = mIntent.getStringExtra("showAfter")
        if (!TextUtils.isEmpty(showAfter)) {
            // The extra holds whole seconds, so "5" becomes 5000 ms.
            mDelayToShowCloseButton = (showAfter?.toLong() ?: 0L) * 1000
        } else {
            mDelayToShowCloseButton = 3 * 1000L
        }

        val hideAfter : String? = mIntent.getStringExtra("hideAfter")
        if (!TextUtils.isEmpty(hideAfter)) {
            // For example, "10" hides the close button after 10000 ms, while no value leaves -1.
            mDelayToHideCloseButton = (hideAfter?.toLong() ?: 0L) * 1000
        } else {
            mDelayToHideCloseButton = -1
        }

        val queryParameter = mIntent.getStringExtra("queryParameter")
        if (!TextUtils.isEmpty(queryParameter)) {
            mQueryParameter = queryParameter
        } else {
            mQueryParameter = null
        }

        val autoplay = mIntent.getStringExtra("autoplay")
        if (!TextUtils.isEmpty(autoplay)) {
            // Only the exact string "1" enables a flag. Values like "true" or "0" leave it false,
            // and the same rule applies to enableUserInteraction and loop.
            mAutoPlay = "1" == autoplay
        } else {
            mAutoPlay = false
        }

        val enableUserInteraction = mIntent.getStringExtra("enableUserInteraction")
        if (!TextUtils.isEmpty(enableUserInteraction)) {
            mEnableUserInteraction = "1" == enableUserInteraction
        } else {
            mEnableUserInteraction = false
        }

        val loop = mIntent.getStringExtra("loop")
        if (!TextUtils.isEmpty(loop)) {
            mLoop = "1" == loop
        } else {
            mLoop = false
        }

        // Without a video id, no player is created and the caller receives UNABLE_TO_PLAY with
        // errorMessage "invalid_parameter".
        if (!TextUtils.isEmpty(mYTVideoId)) {
            mYTPlayerView = findViewById(Resource.getViewId(this, "youtube_player_view"))
            initYouTubePlayerView()
        } else {
            // Copying mIntent returns the caller's own extras together with the result fields.
            val retData = Intent(mIntent)
            retData.putExtra("result", UNABLE_TO_PLAY)
            retData.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(RESULT_OK, retData)
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    private fun initYouTubePlayerView() {
        // Registering the view as a lifecycle observer lets it follow this activity's lifecycle.
        mYTPlayerView?.let { lifecycle.addObserver(it) }

        val iFramePlayerOptionsBuilder = IFramePlayerOptions.Builder()
        // The raw query is parsed through Uri.Builder. For example, "controls=0&playlist=abc" adds
        // only controls=0 to the iframe options.
        if (!TextUtils.isEmpty(mQueryParameter)) {
            val builder = Uri.Builder()
            builder.encodedQuery(mQueryParameter)
            val uri = builder.build()
            val paraKeys = uri.getQueryParameterNames()
            for (para : String? in paraKeys) {
                when (para) {
                    // playlist 파라미터는 플레이어 옵션에 넣지 않는다.
                    "playlist" -> continue
                    else -> iFramePlayerOptionsBuilder.addString(para, uri.getQueryParameter(para))
                }
            }
        }

        // onReady starts playback once. On ENDED the player either reports completion or replays,
        // depending on mLoop.
        val youTubePlayerListener = object: AbstractYouTubePlayerListener() {

            override fun onReady(youTubePlayer : YouTubePlayer) {
                play(youTubePlayer)
            }

            override fun onStateChange(youTubePlayer : YouTubePlayer, state : PlayerState?) {
                super.onStateChange(youTubePlayer, state)
                LoggerImpl.i("PromotionWebVideoActivity", "PlayerState : " + state)
                when (state) {
                    PlayerState.ENDED -> {
                        if (!mLoop) {
                            onFinishVideo()
                        } else {
                            // Replaying goes through play() again, so each loop repeats the
                            // autoplay-or-cue choice and restarts the close-button logic.
                            play(youTubePlayer)
                        }
                    }
                    else -> {}
                }
            }

            override fun onError(youTubePlayer : YouTubePlayer?, error : PlayerError?) {
                super.onError(youTubePlayer, error)
            }
        }
        mYTPlayerView?.initializePlayer(youTubePlayerListener, true, iFramePlayerOptionsBuilder.build())
        // The library's default controls are hidden and replaced with the custom control layout
        // inflated below.
        mYTPlayerView?.playerUiController?.showUi(false)
        val controlView = mYTPlayerView?.inflateCustomPlayerUi(Resource.getLayoutId(Configuration.context, "promotion_video_control_dialog"))
        val player = mYTPlayerView?.youTubePlayer
        val listener = object: PromotionWebVideoPlayerUiController.PlayerUiControllerListener {
            override fun onCloseButton() {
                onCancelVideo()
            }
        }

        // The controller only exists when both the inflated view and the player are available.
        // Otherwise the delays and interaction flag are never applied.
        if (controlView != null && player != null) {
            promotionWebVideoPlayerUiController = PromotionWebVideoPlayerUiController(controlView, player, listener)
            promotionWebVideoPlayerUiController?.setDelayToHideCloseButton(mDelayToHideCloseButton)
            promotionWebVideoPlayerUiController?.setDelayToShowCloseButton(mDelayToShowCloseButton)
            promotionWebVideoPlayerUiController?.setEnableUserInteraction(mEnableUserInteraction)
        }
        mYTPlayerView?.addYouTubePlayerListener(promotionWebVideoPlayerUiController)
        mYTPlayerView?.enterFullScreen()
    }

    /**
     * With autoplay, loadVideo starts playing at 0 s and the close button appears after its timer.
     * Without it, cueVideo waits for the user and the close button is shown immediately.
     */
    private fun play(youTubePlayer : YouTubePlayer) {
        if (mAutoPlay) {
            youTubePlayer.loadVideo(mYTVideoId, 0F)
            promotionWebVideoPlayerUiController?.setCloseButtonShowTimer()
        } else {
            youTubePlayer.cueVideo(mYTVideoId, 0F)
            promotionWebVideoPlayerUiController?.showCloseButton()
        }
    }

    /**
     * The work is posted to the main looper, so setting the result and finishing run on the UI
     * thread whatever thread calls this.
     */
    fun onCancelVideo() {
        Handler(getMainLooper()).post(object: Runnable {
            override fun run() {
                val retData = Intent(mIntent)
                retData.putExtra("result", VIDEO_PLAY_CANCELED)
                mActivity.setResult(RESULT_OK, retData)
                mResult = VIDEO_PLAY_CANCELED
                finish()
            }
        })
    }

    /**
     * This is reached when the video ends and looping is off. It reports VIDEO_PLAY_FINISHED the
     * same way onCancelVideo reports cancellation.
     */
    fun onFinishVideo() {
        Handler(getMainLooper()).post(object: Runnable {
            override fun run() {
                val retData = Intent(mIntent)
                retData.putExtra("result", VIDEO_PLAY_FINISHED)
                mActivity.setResult(RESULT_OK, retData)
                mResult = VIDEO_PLAY_FINISHED
                finish()
            }
        })
    }

    /**
     * Back presses are swallowed, so the activity closes only through the close button, the
     * video's end or a missing video id.
     */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        LoggerImpl.i(TAG, "onDestroy()")

        // If no outcome was recorded, the caller still gets RESULT_OK, but with result -1.
        if (mResult == UNDEFINED_RESULT) {
            val retData = Intent(mIntent)
            retData.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(RESULT_OK, retData)
        }

        super.onDestroy()
    }

    /**
     * These codes travel in the "result" extra. The Activity result code itself is RESULT_OK in
     * every path.
     */
    companion object {
        private val TAG = "PromotionWebVideoActivity"

        val UNDEFINED_RESULT = -1

        val VIDEO_PLAY_FINISHED = 0

        val VIDEO_PLAY_CANCELED = 1

        val UNABLE_TO_PLAY = 2
    }
}
