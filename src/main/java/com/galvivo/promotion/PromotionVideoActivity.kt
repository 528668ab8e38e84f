/*
 * Plays a promotional video full screen and reports how playback ended back to the launching
 * activity. onCreate reads the video id, developer key and close-button delays from the launching
 * intent, then initializes the YouTube player. If that initialization fails, playWithVideoView
 * switches to a plain VideoView, fed by a stream URL that YouTubeExtractor fetches and parses on a
 * background HandlerThread. Player callbacks keep ytPlayerState current; onPause and onResume read
 * it to decide whether to resume, and the callbacks show or dismiss a translucent
 * YouTubeControlDialog that carries a delayed close button. Each path that finishes the activity
 * itself calls prepareFinish, records a code in mResult and the result intent, then finishes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.MotionEvent
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import android.widget.VideoView

import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayerView
import com.galvivo.analytics.logger.LoggerImpl.i
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import com.galvivo.ui.effect.setTouchEffect

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLDecoder
import java.util.Arrays
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

import javax.net.ssl.HttpsURLConnection

/**
 * Extends YouTubeBaseActivity because the YouTube player API requires a YouTubePlayerView to be
 * hosted by that base activity.
 */
class PromotionVideoActivity : YouTubeBaseActivity() {

    companion object {

        private var TAG = "PromotionVideoActivity"

        /**
         * Codes written under the "result" extra; setResult is always called with RESULT_OK, so
         * the caller must read this extra to learn the outcome. UNDEFINED_RESULT is sent only from
         * onDestroy, when no other outcome was recorded.
         */
        val UNDEFINED_RESULT = -1

        val VIDEO_PLAY_FINISHED = 0
        val VIDEO_PLAY_CANCELED = 1
        val UNABLE_TO_PLAY = 2
    }

    private val mActivity = this@PromotionVideoActivity
    private lateinit var mIntent: Intent

    private var mYTPlayerView: YouTubePlayerView? = null
    private var mYTPlayer: YouTubePlayer? = null
    private var mYTDeveloperKey: String? = null
    private var mYTVideoId: String = ""

    /**
     * Both delays are in milliseconds. The show delay defaults to 3000 and is set to 0 once the
     * button has appeared, so later overlays and touches show it at once. A hide delay of -1 means
     * the button never hides by itself.
     */
    private var mDelayToShowCloseButton : Long = -1
    private var mDelayToHideCloseButton : Long = -1

    /**
     * VideoView position saved in onPause and restored in onResume.
     */
    private var mCurrentPosition = 0

    enum class YTPlayerState {
        PLAYING, STARTED, PAUSED, STOPED, ENDED, BUFFERING, SEEK_TO, BACKGROUND_PLAYING, BACKGROUND_PAUSED
    }

    private var mYTCtrlDialog: YouTubeControlDialog? = null
    /**
     * Written by the player callbacks and by onPause. onPaused, onStopped and onResume read it to
     * decide whether to resume, finish or leave playback alone.
     */
    private var ytPlayerState = YTPlayerState.STOPED

    /**
     * Stays UNDEFINED_RESULT until one of the finishing paths assigns an outcome; onDestroy checks
     * it.
     */
    private var mResult = UNDEFINED_RESULT

    private var mVideoView: VideoView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the layout is inflated under the fullscreen, untitled
        // theme.
        this.setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
        this.setContentView(Resource.getLayoutId(this, "promotion_video_main"))

        mIntent = intent

        val decorView = this@PromotionVideoActivity.window.decorView
        Android.setOnSystemUiVisibilityChangeListener(decorView)

        mYTVideoId = mIntent.getStringExtra("videoId") ?: ""
        mYTDeveloperKey = mIntent.getStringExtra("developerId")

        val showAfter: String? = mIntent.getStringExtra("showAfter")

        // The extra holds seconds, e.g. "5" becomes 5000 ms. A non-numeric value makes toLong
        // throw NumberFormatException here.
        if (!showAfter.isNullOrBlank()) mDelayToShowCloseButton = showAfter.toLong() * 1000
        else mDelayToShowCloseButton = 3000

        val hideAfter: String? = mIntent.getStringExtra("hideAfter")

        // A value of "0" schedules the hide with no delay, so the button hides as soon as it is
        // shown. When the extra is absent, -1 keeps showCloseButton from scheduling any hide.
        if (!hideAfter.isNullOrBlank()) mDelayToHideCloseButton = hideAfter.toLong() * 1000
        else mDelayToHideCloseButton = -1

        // Without a video id or developer key nothing can be played, so the activity reports
        // UNABLE_TO_PLAY with "invalid_parameter" and never touches the player.
        if (mYTVideoId.isNullOrBlank() || mYTDeveloperKey.isNullOrBlank()) {
            prepareFinish()

            // Copies the launching intent, so the caller gets its own extras back with the result
            // added.
            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            data.putExtra("errorMessage", "invalid_parameter")
            mActivity.setResult(Activity.RESULT_OK, data)
            mResult = UNABLE_TO_PLAY
            finish()
            return
        }

        mYTPlayerView = findViewById(Resource.getViewId(this, "player")) as YouTubePlayerView

        // Initialization is asynchronous; its outcome arrives in mOnInitializeListener.
        mYTPlayerView?.initialize(mYTDeveloperKey, mOnInitializeListener)
    }

    private var mOnInitializeListener = object : YouTubePlayer.OnInitializedListener {
        // All listeners are attached before loadVideo, so playback events from the first load
        // reach this activity. mYTPlayer is stored only here, which is why the fallback VideoView
        // path runs with it still null.
        override fun onInitializationSuccess(provider: YouTubePlayer.Provider, player: YouTubePlayer, b: Boolean) {
            player.let {
                it.setOnFullscreenListener(mOnFullScreenListener)
                it.setFullscreen(true)
                it.setPlaybackEventListener(mPlaybackEventListener)
                it.setPlayerStateChangeListener(mPlayerStateChangeListener)
                it.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL)
                it.addFullscreenControlFlag(8)
                it.loadVideo(mYTVideoId)
                mYTPlayer = it
            }
        }

        // Any initialization failure, for example a missing player service, falls back to
        // extracting a direct stream and playing it in a VideoView.
        override fun onInitializationFailure(provider: YouTubePlayer.Provider, error: YouTubeInitializationResult) {
            playWithVideoView()
        }
    }

    private fun playWithVideoView() {

        // Replaces the whole layout, so the YouTubePlayerView is no longer on screen.
        this.setContentView(Resource.getLayoutId(this, "promotion_video_sub"))
        mVideoView = findViewById(Resource.getViewId(this, "vv_youtube")) as VideoView

        mVideoView?.let {
            it.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(p0: MediaPlayer?) {
                    i(TAG, "::OCL::onCompletion(MediaPlayer)")
                    onFinishVideo()
                }
            })
        }

        mVideoView?.let {
            it.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(p0: MediaPlayer?, p1: Int, p2: Int): Boolean {
                    i(TAG, "::OCL::onError(MediaPlayer, what(${p1}), extra(${p2}))")
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener, which would report VIDEO_PLAY_FINISHED instead.
                    prepareFinish()

                    val data = Intent(mIntent)
                    data.putExtra("result", UNABLE_TO_PLAY)
                    data.putExtra("errorMessage", "mediaplayer_error")
                    mActivity.setResult(Activity.RESULT_OK, data)
                    mResult = UNABLE_TO_PLAY
                    finish()
                    return true
                }
            })
        }

        mVideoView?.let {
            it.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(p0: MediaPlayer?) {
                    // The dialog is created only once per activity. The zero-delay Timer runs on
                    // its own thread, so it posts show() back to the main looper and then cancels
                    // itself so that thread ends.
                    if (mYTCtrlDialog == null) {
                        Handler(mainLooper).post(Runnable {
                            initControlDialog()

                            val timer = Timer()

                            timer.schedule(object : TimerTask() {
                                override fun run() {
                                    Handler(mainLooper).post(Runnable {
                                        mYTCtrlDialog?.show()
                                    })
                                    timer.cancel()
                                }
                            }, 0)
                        })
                    }
                }
            })
        }

        // Extraction result callbacks are delivered on the main looper, so the VideoView can be
        // touched directly here.
        YouTubeExtractor(mYTVideoId).startExtracting(object : YouTubeExtractor.YouTubeExtractorListener {
            override fun onSuccess(result: YouTubeExtractor.YouTubeExtractorResult) {
                val videoUri = result.videoUri

                mVideoView?.setVideoURI(videoUri)
                mVideoView?.start()
            }

            // The exception text from the extractor becomes the "errorMessage" extra, or an empty
            // string if it has none.
            override fun onFailure(error: Error) {
                prepareFinish()

                val data = Intent(mIntent)
                data.putExtra("result", UNABLE_TO_PLAY)
                data.putExtra("errorMessage", error.message ?: "")
                mActivity.setResult(Activity.RESULT_OK, data)
                mResult = UNABLE_TO_PLAY
                finish()
            }
        })
    }

    private var mOnFullScreenListener = object : YouTubePlayer.OnFullscreenListener {
        override fun onFullscreen(fullscreen: Boolean) { }
    }

    private var mPlaybackEventListener = object : YouTubePlayer.PlaybackEventListener {
        // Playing hides the overlay. When no dialog exists yet, its creation is only posted, so
        // the dismiss below finds nothing to close; the posted dialog is ready for the next
        // onPaused.
        override fun onPlaying() {
            i(TAG, "PEL::onPlaying()")
            ytPlayerState = YTPlayerState.PLAYING

            if (mYTCtrlDialog == null) {
                Handler(mainLooper).post(Runnable {
                    initControlDialog()
                })
            }

            mYTCtrlDialog?.dismiss()
        }

        // Pausing shows the overlay with its close button. A BACKGROUND_PLAYING state set by
        // onPause is kept, so that onResume still resumes playback.
        override fun onPaused() {
            i(TAG, "PEL::onPaused()")
            when (ytPlayerState) {
                YTPlayerState.BACKGROUND_PLAYING -> { /* Do not change flag now */
                }
                YTPlayerState.PAUSED -> { /* Do not change flag now */
                }
                else -> ytPlayerState = YTPlayerState.PAUSED
            }

            mYTCtrlDialog?.show()
        }

        // A stop counts as completion only after onVideoEnded set ENDED; any other stop is
        // ignored. The state is reset first, so a repeated stop does not finish twice.
        override fun onStopped() {
            i(TAG, "PEL::onStopped()")
            if (ytPlayerState == YTPlayerState.ENDED) {
                ytPlayerState = YTPlayerState.STOPED
                i(TAG, "::PEL::onStopped() : with Video Ended")
                onFinishVideo()
            }
        }

        // Buffering and seeking overwrite any earlier state. onPause then maps these states to
        // BACKGROUND_PLAYING.
        override fun onBuffering(isBuffering: Boolean) {
            i(TAG, "PEL::onBuffering(${isBuffering})")
            ytPlayerState = YTPlayerState.BUFFERING
        }

        override fun onSeekTo(position: Int) {
            i(TAG, "PEL::onSeekTo(${position})")
            ytPlayerState = YTPlayerState.SEEK_TO
        }
    }

    private var mPlayerStateChangeListener = object : YouTubePlayer.PlayerStateChangeListener {
        override fun onLoading() {
            i(TAG, "PSCL::onLoading()")
        }

        override fun onLoaded(id: String) {
            i(TAG, "PSCL::onLoaded(${id})")

        }

        override fun onAdStarted() {
            i(TAG, "PSCL::onAdStarted()")
        }

        override fun onVideoStarted() {
            i(TAG, "PSCL::onVideoStarted()")
            ytPlayerState = YTPlayerState.STARTED
        }

        override fun onVideoEnded() {
            i(TAG, "PSCL::onVideoEnded()")
            ytPlayerState = YTPlayerState.ENDED
        }

        // The error reason's name is sent lowercased, so a constant named ABC_DEF is reported as
        // "abc_def".
        override fun onError(error: YouTubePlayer.ErrorReason) {
            i(TAG, "PSCL::onError(${error})")

            prepareFinish()

            val data = Intent(mIntent)
            data.putExtra("result", UNABLE_TO_PLAY)
            val errorMessage = error.toString().lowercase()

            data.putExtra("errorMessage", errorMessage)
            mActivity.setResult(Activity.RESULT_OK, data)
            mResult = UNABLE_TO_PLAY
            finish()
        }
    }

    /**
     * Only dismissals of this dialog that are not triggered by onPause resume the YouTube player,
     * through the listener below.
     */
    private fun initControlDialog() {
        mYTCtrlDialog = YouTubeControlDialog(mActivity!!)
        mYTCtrlDialog?.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(p0: DialogInterface?) {
                // Dismissing the overlay asks the YouTube player to resume (onPause removes this
                // listener first).
                mYTPlayer?.play()
            }
        })
    }

    // The back key is ignored while the promotion is shown.
    override fun onBackPressed() {
        i(TAG, "onBackPressed()")
    }

    /**
     * Triggered by the close button. Posting to the main looper lets Timer or touch code call it
     * from any thread.
     */
    fun onCancelVideo() {
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                prepareFinish()

                val data = Intent(mIntent)
                data.putExtra("result", VIDEO_PLAY_CANCELED)
                mActivity.setResult(Activity.RESULT_OK, data)
                mResult = VIDEO_PLAY_CANCELED
                finish()
            }
        })
    }

    /**
     * Reached from VideoView completion and from onStopped after the video ended.
     */
    fun onFinishVideo() {
        Handler(mainLooper).post(object : Runnable {
            override fun run() {
                prepareFinish()

                val data = Intent(mIntent)
                data.putExtra("result", VIDEO_PLAY_FINISHED)
                mActivity.setResult(Activity.RESULT_OK, data)
                mResult = VIDEO_PLAY_FINISHED
                finish()
            }
        })
    }

    /**
     * Nulling the fields turns the later onPause, onResume and onDestroy player calls into no-ops,
     * so a released player is never touched again.
     */
    private fun prepareFinish() {
        mYTPlayer?.release()
        mYTPlayer = null
        mVideoView?.stopPlayback()
        mVideoView = null
    }

    /**
     * A translucent overlay above the video that catches taps and hosts the close button. It is
     * not cancelable, so the back key cannot dismiss it.
     */
    inner class YouTubeControlDialog(context: Context)
        : Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {

        internal var ivCloseButton: ImageView? = null

        /**
         * Held so that dismiss and hideCloseButton can cancel pending show and hide tasks. Each
         * show() creates a new show timer.
         */
        internal var showCloseButtonTimer : Timer? = null
        internal var hideCloseButtonTimer : Timer? = null

        init {
            setCancelable(false)
            this.window?.decorView?.let {
                Android.setOnSystemUiVisibilityChangeListener(it)
            }

            setContentView(Resource.getLayoutId(context, "promotion_video_control_dialog"))
        }

        /**
         * Cancelling both timers keeps a pending show or hide task from running against a
         * dismissed dialog.
         */
        override fun dismiss() {
            showCloseButtonTimer?.cancel()
            showCloseButtonTimer?.purge()
            showCloseButtonTimer = null

            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null

            super.dismiss()
        }

        /**
         * Each time the overlay appears, the close button is scheduled for whatever remains of the
         * show delay.
         */
        override fun show() {
            super.show()

            val showCloseButtonTask : TimerTask = object : TimerTask() {
                override fun run() {
                    val runnable = object : Runnable {
                        override fun run() {
                            showCloseButton()
                            // Zeroing the delay makes every later show() schedule at once, and
                            // lets onTouchEvent reveal the button directly.
                            mDelayToShowCloseButton = 0
                        }
                    }

                    Handler(mainLooper).post(runnable)
                }
            }

            // The close button delay counts from when the promotion started.
            val videoPromotionStartAt = Property.INSTANCE.getValue(
                    PromotionKeys.VIDEO_PROMOTION_START_AT, System.currentTimeMillis().toString()).toLong()
            // If the start property is missing, its default is the current time, so diff is about
            // 0 and the full delay applies. For example, a delay of 3000 with diff 1200 schedules
            // after 1800 ms; with diff 5000 it schedules after 0 ms.
            val diff = System.currentTimeMillis() - videoPromotionStartAt

            showCloseButtonTimer = Timer()

            showCloseButtonTimer?.schedule(showCloseButtonTask,
                    if (0 < mDelayToShowCloseButton) {
                        if (mDelayToShowCloseButton >= diff) mDelayToShowCloseButton - diff
                        else 0L
                    }
                    else mDelayToShowCloseButton
            )
        }

        /**
         * Looks up the button view and decodes its bitmap only on first use; later calls just make
         * it visible again.
         */
        fun showCloseButton() {
            if (ivCloseButton == null) {
                var bmCloseButton : Bitmap? =
                        BitmapFactory.decodeResource(context.resources,
                                Resource.getDrawableId(context, "hive_promotion_btn_native_x"))

                bmCloseButton =
                        Bitmap.createScaledBitmap(bmCloseButton!!, bmCloseButton!!.width, bmCloseButton!!.height, true)

                ivCloseButton = findViewById(Resource.getViewId(context, "iv_close_button")) as ImageView

                ivCloseButton?.let {
                    it.setImageBitmap(bmCloseButton)
                    // Tapping the close button reports VIDEO_PLAY_CANCELED through onCancelVideo.
                    it.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                        onCancelVideo()
                    }
                }
            }

            ivCloseButton?.visibility = View.VISIBLE

            // The null check keeps repeated show calls from stacking hide timers. A negative hide
            // delay means the button is never hidden automatically.
            if (hideCloseButtonTimer == null && mDelayToHideCloseButton >= 0) {
                val hideCloseButtonTask : TimerTask = object : TimerTask() {
                    override fun run() {
                        val runnable = object : Runnable {
                            override fun run() {
                                hideCloseButton()
                            }
                        }

                        Handler(mainLooper).post(runnable)
                    }
                }

                hideCloseButtonTimer = Timer()
                hideCloseButtonTimer?.schedule(hideCloseButtonTask, mDelayToHideCloseButton)
            }
        }

        /**
         * Clearing the timer lets the next showCloseButton schedule a fresh hide.
         */
        fun hideCloseButton() {
            ivCloseButton?.visibility = View.GONE

            hideCloseButtonTimer?.cancel()
            hideCloseButtonTimer?.purge()
            hideCloseButtonTimer = null
        }

        /**
         * Every event is consumed. On release, a tap reveals the close button once the show delay
         * has elapsed, and a tap near the center dismisses the overlay; the dismiss listener then
         * resumes the YouTube player.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            if (event.action == MotionEvent.ACTION_UP) {
                i(TAG, "Video Area Touched")

                if (0 >= mDelayToShowCloseButton) {
                    showCloseButton()
                }

                // 30 dp is the half-width of the square: at density 2.0 that is 60 px, a 120 px
                // square around the screen center.
                if (isTouchCenter(30, event)) {
                    dismiss()
                }
            }
            return true
        }

        // True when the touch lies within a square of the given size around the screen center.
        private fun isTouchCenter(dp: Int, event: MotionEvent): Boolean {
            val outMetrics = DisplayMetrics()
            // Below API 17 the metrics keep their zero defaults, so the square is empty and no
            // touch counts as central.
            if (Build.VERSION.SDK_INT >= 17) {
                mActivity!!.windowManager.defaultDisplay.getRealMetrics(outMetrics)
            }

            val pixels = (dp * outMetrics.density).toInt()
            val screenCenter = Point(outMetrics.widthPixels / 2, outMetrics.heightPixels / 2)
            val target = Rect()
            target.set(screenCenter.x - pixels, screenCenter.y - pixels, screenCenter.x + pixels, screenCenter.y + pixels)
            return target.contains(event.x.toInt(), event.y.toInt())
        }

    }

    /**
     * Any state other than PAUSED, including ENDED or STOPED, becomes BACKGROUND_PLAYING, and
     * onResume then calls play().
     */
    override fun onPause() {
        i(TAG, "onPause()")

        when (ytPlayerState) {
            YTPlayerState.PAUSED -> ytPlayerState = YTPlayerState.BACKGROUND_PAUSED
            else -> ytPlayerState = YTPlayerState.BACKGROUND_PLAYING
        }

        // The dismiss listener is removed first, so closing the overlay here does not start
        // playback while the activity goes to the background.
        mYTCtrlDialog?.setOnDismissListener(null)
        mYTCtrlDialog?.dismiss()
        mYTCtrlDialog = null

        mVideoView?.let {
            mCurrentPosition = it.currentPosition
            it.pause()
        }

        super.onPause()
    }

    /**
     * The YouTube player resumes only when it was playing before the pause. The VideoView, if
     * still held, always seeks back to its saved position and restarts.
     */
    override fun onResume() {
        super.onResume()
        i(TAG, "onResume()")

        mYTPlayer?.let {
            if (ytPlayerState == YTPlayerState.BACKGROUND_PLAYING) {
                i(TAG, "::onResume() : mYTPlayer's video is not ended. Try to play.")
                it.play()
            } else {
                i(TAG, "::onResume() : mYTPlayer's video is ended. Do nothing.")
            }
        }

        mVideoView?.let {
            it.seekTo(mCurrentPosition)
            it.start()
        }
    }

    /**
     * Releasing again is harmless after prepareFinish, since the fields are already null. The
     * result is set before super.onDestroy only when no outcome was recorded.
     */
    override fun onDestroy() {
        i(TAG, "onDestroy()")
        mYTPlayer?.release()
        mYTPlayer = null
        mVideoView?.stopPlayback()
        mVideoView = null

        if (mResult == UNDEFINED_RESULT) {
            val data = Intent(mIntent)
            data.putExtra("result", UNDEFINED_RESULT)
            mActivity.setResult(Activity.RESULT_OK, data)
        }
        super.onDestroy()
    }

    /**
     * Downloads the video-info query string for one id, collects signed stream URLs keyed by
     * format tag, and picks one according to preferredVideoQualities.
     */
    class YouTubeExtractor(private val mVideoIdentifier : String) {
        private val YOUTUBE_VIDEO_QUALITY_SMALL_240 = 36
        private val YOUTUBE_VIDEO_QUALITY_MEDIUM_360 = 18
        private val YOUTUBE_VIDEO_QUALITY_HD_720 = 22
        private val YOUTUBE_VIDEO_QUALITY_HD_1080 = 37

        /**
         * Each startExtracting call consumes the first entry. The final empty entry adds no el
         * parameter, and a fifth call on the same instance finds the list empty and throws.
         */
        private val mElFields : MutableList<String> =
                mutableListOf("embedded", "detailpage", "vevo", "")

        // Determines which video should be played by default. These are sorted by greatest to least
        // priority.
        private var preferredVideoQualities : MutableList<Int> = mutableListOf(
                YOUTUBE_VIDEO_QUALITY_MEDIUM_360,
                YOUTUBE_VIDEO_QUALITY_SMALL_240,
                YOUTUBE_VIDEO_QUALITY_HD_720,
                YOUTUBE_VIDEO_QUALITY_HD_1080)

        /**
         * Checked while reading, before parsing and again before each callback, so setting it
         * stops both the read and the delivery of any result.
         */
        var mCancelled : Boolean = false

        fun startExtracting(listener: YouTubeExtractorListener?) {
            val elField : String = mElFields.get(0).also { mElFields.removeAt(0) }
            // A blank field yields an empty parameter; "embedded" yields "&el=embedded".
            val el = if (elField.isNullOrBlank()) elField else "&el=" + elField
            val language = Locale.getDefault().language
            val ytUrl =
                    String.format("https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s",
                            mVideoIdentifier, el, language)

            // One background thread is created per call and quit in the finally block once the
            // request completes.
            val networkThread = HandlerThread("YouTubeExtractorThread", Process.THREAD_PRIORITY_BACKGROUND)
            networkThread.start()
            val networkHandler = Handler(networkThread.looper)
            val mainHandler = Handler(Looper.getMainLooper())

            networkHandler.post(object : Runnable {
                override fun run() {
                    var urlConnection : HttpsURLConnection? = null
                    try {
                        urlConnection  = URL(ytUrl).openConnection() as HttpsURLConnection
                        urlConnection.setRequestProperty("Accept-Language", language)
                        val reader = BufferedReader(InputStreamReader(urlConnection.inputStream))
                        val sb = StringBuilder()
                        var line = reader.readLine()

                        // Lines are joined with no separator, and reading stops at the first blank
                        // line, at end of stream or on cancellation.
                        while (line?.isNotBlank() == true && mCancelled == false) {
                            sb.append(line)
                            line = reader.readLine()
                        }

                        reader.close()

                        if (mCancelled == false) {
                            val result = getYouTubeResult(sb.toString())

                            mainHandler.post(object : Runnable {
                                override fun run() {
                                    if (mCancelled == false) listener?.onSuccess(result)
                                }
                            })
                        }
                    } catch (e : Exception) {
                        mainHandler.post(object : Runnable {
                            override fun run() {
                                if (mCancelled == false) listener?.onFailure(Error(e))
                            }
                        })
                    } finally {
                        urlConnection?.disconnect()
                        networkThread.quit()
                    }
                }
            })
        }


        @Throws(UnsupportedEncodingException::class)
        private fun getQueryMap(qs: String, charsetName: String): HashMap<String, String> {
            val map = HashMap<String, String>()

            val fields = qs.split("&".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            for (field in fields) {
                val pair = field.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

                if (pair.size == 2) {
                    map[pair[0]] = URLDecoder.decode(pair[1], charsetName).replace('+', ' ')
                }
            }

            return map
        }

        internal fun getYouTubeResult(html: String): YouTubeExtractorResult {
            val encodedUrlMap = getQueryMap(html, "UTF-8")

            // Without a stream map there is nothing to play, so the response's status, reason and
            // error code go into the exception message.
            val encStreamMap = encodedUrlMap["url_encoded_fmt_stream_map"] ?: throw YouTubeExtractorException(
                    "Status: " + encodedUrlMap["status"] + "\nReason: " + encodedUrlMap["reason"] + "\nError code: " + encodedUrlMap["errorcode"])
            val adaptiveFmtsMap = encodedUrlMap["adaptive_fmts"]

            val urlStrings = ArrayList<String>(
                    Arrays.asList(*encStreamMap.split(",".toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()))

            urlStrings.addAll(Arrays.asList(*adaptiveFmtsMap!!.split(",".toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()))

            val itagDownloadUrlMap = SparseArray<String>()
            for (encodedUrlString in urlStrings) {
                val encodedUrl = getQueryMap(encodedUrlString, "UTF-8")
                val type = encodedUrl["type"]

                if (type != null) {
                    // A type such as "video/mp4; codecs=..." yields the MIME type "video/mp4",
                    // which must be known to MimeTypeMap for the entry to be used.
                    val typeArgs = type.split(";".toRegex()).dropLastWhile{ it.isEmpty() }.toTypedArray()
                    val mimeType = typeArgs[0]

                    var urlString = encodedUrl["url"]
                    if (urlString != null && MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
                        val signature = encodedUrl["sig"]
                        // A separate sig field is appended as a signature parameter. Only URLs
                        // that end up carrying a signature are stored.
                        if (signature != null) {
                            urlString = "$urlString&signature=$signature"
                        }
                        val urlQueryMap = getQueryMap(urlString, "UTF-8")
                        if (urlQueryMap.containsKey("signature")) {
                            val itag = encodedUrl["itag"]
                            if (itag != null) {
                                val tag = itag.toInt()
                                // Keyed by the numeric itag; a later entry with the same tag
                                // replaces an earlier one.
                                itagDownloadUrlMap.put(tag, urlString)
                            }
                        }
                    }
                }
            }
            var videoUri: Uri? = null

            // Takes the first preferred tag present. If none is present, videoUri stays null.
            for (quality in preferredVideoQualities) {
                val videoUrlString = itagDownloadUrlMap.get(quality)
                if (videoUrlString != null) {
                    videoUri = Uri.parse(videoUrlString)
                    break
                }
            }

            // Thumbnail URIs are filled only when their keys exist in the response.
            val mediumThumbUri = if (encodedUrlMap.containsKey("iurlmq")) Uri.parse(encodedUrlMap["iurlmq"]) else null
            val highThumbUri = if (encodedUrlMap.containsKey("iurlhq")) Uri.parse(encodedUrlMap["iurlhq"]) else null
            val defaultThumbUri = if (encodedUrlMap.containsKey("iurl")) Uri.parse(encodedUrlMap["iurl"]) else null
            val standardThumbUri = if (encodedUrlMap.containsKey("iurlsd")) Uri.parse(encodedUrlMap["iurlsd"]) else null

            return YouTubeExtractorResult(videoUri, mediumThumbUri, highThumbUri, defaultThumbUri, standardThumbUri)
        }

        /**
         * Both callbacks are posted to the main looper and skipped once mCancelled is set.
         */
        interface YouTubeExtractorListener {
            fun onSuccess(result : YouTubeExtractorResult)
            fun onFailure(error : Error)
        }


        class YouTubeExtractorResult(
                val videoUri: Uri?,
                val mediumThumbUri: Uri?,
                val highThumbUri: Uri?,
                val defaultThumbUri: Uri?,
                val standardThumbUri: Uri?
        )

        /**
         * Thrown by getYouTubeResult when the response has no stream map; startExtracting turns it
         * into onFailure.
         */
        inner class YouTubeExtractorException(detailMessage: String) : Exception(detailMessage)

    }

}
