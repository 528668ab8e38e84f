/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.player.listeners;

import com.prilerex.androidyoutubeplayer.player.PlayerConstants;
import com.prilerex.androidyoutubeplayer.player.YouTubePlayer;

public interface YouTubePlayerListener {
    void onReady(YouTubePlayer youTubePlayer);

    void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state);

    void onError(YouTubePlayer youTubePlayer, PlayerConstants.PlayerError error);

    void onCurrentSecond(YouTubePlayer youTubePlayer, Float second);

    void onVideoId(YouTubePlayer youTubePlayer, String videoId);

    void onVideoLoadedFraction(YouTubePlayer youTubePlayer, Float loadedFraction);
}
