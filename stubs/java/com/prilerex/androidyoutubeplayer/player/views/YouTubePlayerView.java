/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.player.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import androidx.lifecycle.LifecycleObserver;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;
import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import com.prilerex.androidyoutubeplayer.player.options.IFramePlayerOptions;
import com.prilerex.androidyoutubeplayer.ui.PlayerUiController;

import java.util.ArrayList;
import java.util.List;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<YouTubePlayerListener> listeners = new ArrayList<>();
    private final PlayerUiController defaultUi = new PlayerUiController() {
        @Override
        public PlayerUiController showUi(Boolean visible) {
            // Showing or hiding the controls does nothing here, unlike the library's controller.
            return this;
        }
    };
    private PlayerUiController playerUiController = defaultUi;
    private YouTubePlayer youTubePlayer;

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Makes the player and reports it ready to [listener], off the caller's stack. */
    public void initializePlayer(final YouTubePlayerListener listener, boolean handleNetworkEvents, IFramePlayerOptions playerOptions) {
        listeners.add(listener);
        // The network-events flag and the options are ignored, whereas the library passes the
        // options to its IFrame page.
        youTubePlayer = new StandInPlayer();
        final YouTubePlayer player = youTubePlayer;
        main.post(new Runnable() {
            @Override
            public void run() {
                for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                    l.onReady(player);
                }
            }
        });
    }

    public PlayerUiController getPlayerUiController() {
        return playerUiController;
    }

    /** Replaces the default controls with the layout [layoutId]; returns its root. */
    public View inflateCustomPlayerUi(int layoutId) {
        removeAllViews();
        return LayoutInflater.from(getContext()).inflate(layoutId, this, true);
    }

    public YouTubePlayer getYouTubePlayer() {
        return youTubePlayer;
    }

    public boolean addYouTubePlayerListener(YouTubePlayerListener listener) {
        return listener != null && listeners.add(listener);
    }

    public void enterFullScreen() {
        // Full screen here only stretches the view to its parent; the library also tells its
        // full-screen listeners.
        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    private class StandInPlayer implements YouTubePlayer {
        private void report(final String videoId, final PlayerConstants.PlayerState state) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    for (YouTubePlayerListener l : new ArrayList<>(listeners)) {
                        if (videoId != null) l.onVideoId(StandInPlayer.this, videoId);
                        l.onStateChange(StandInPlayer.this, state);
                    }
                }
            });
        }

        @Override
        public void loadVideo(String videoId, float startSeconds) {
            // The start time is ignored and no video is fetched; only the id and state reach the
            // listeners, posted to the main looper.
            report(videoId, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void cueVideo(String videoId, float startSeconds) {
            report(videoId, PlayerConstants.PlayerState.VIDEO_CUED);
        }

        @Override
        public void play() {
            report(null, PlayerConstants.PlayerState.PLAYING);
        }

        @Override
        public void pause() {
            report(null, PlayerConstants.PlayerState.PAUSED);
        }

        @Override
        public boolean addListener(YouTubePlayerListener listener) {
            return listeners.add(listener);
        }

        @Override
        public boolean removeListener(YouTubePlayerListener listener) {
            return listeners.remove(listener);
        }
    }
}
