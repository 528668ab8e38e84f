/*
 * Stand-in for the YouTube Android Player API (not the real SDK): only the members the promotion
 * video activity calls. The player plays nothing: it loads a video at once and reports it playing.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Hands a player to [listener], off the caller's stack. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        // The developer key is ignored and success is always reported, with wasRestored false; the
        // real view can instead call onInitializationFailure, for example when the YouTube service
        // is missing or out of date.
        main.post(() -> listener.onInitializationSuccess(YouTubePlayerView.this, new StandInPlayer(main), false));
    }

    private static class StandInPlayer implements YouTubePlayer {
        private final Handler main;
        private PlaybackEventListener playback;
        private PlayerStateChangeListener state;

        StandInPlayer(Handler main) {
            this.main = main;
        }

        /**
         * Fullscreen, player style and control flags are ignored here, while the real player
         * applies them.
         */
        @Override public void setOnFullscreenListener(OnFullscreenListener listener) { }
        @Override public void setFullscreen(boolean fullscreen) { }
        @Override public void setPlaybackEventListener(PlaybackEventListener listener) { playback = listener; }
        @Override public void setPlayerStateChangeListener(PlayerStateChangeListener listener) { state = listener; }
        @Override public void setPlayerStyle(PlayerStyle style) { }
        @Override public void addFullscreenControlFlag(int flag) { }

        @Override
        public void loadVideo(final String videoId) {
            main.post(() -> {
                if (state != null) {
                    state.onLoading();
                    state.onLoaded(videoId);
                    state.onVideoStarted();
                }
                if (playback != null) playback.onPlaying();
            });
        }

        @Override
        public void play() {
            main.post(() -> { if (playback != null) playback.onPlaying(); });
        }

        @Override public void release() { playback = null; state = null; }
    }
}
