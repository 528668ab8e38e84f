/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.player;

import com.prilerex.androidyoutubeplayer.player.listeners.YouTubePlayerListener;

public interface YouTubePlayer {
    void loadVideo(String videoId, float startSeconds);

    void cueVideo(String videoId, float startSeconds);

    void play();

    void pause();

    boolean addListener(YouTubePlayerListener listener);

    boolean removeListener(YouTubePlayerListener listener);
}
