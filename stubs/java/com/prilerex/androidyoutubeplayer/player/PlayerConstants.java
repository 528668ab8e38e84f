/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.player;

public class PlayerConstants {
    public enum PlayerState { UNKNOWN, UNSTARTED, ENDED, PLAYING, PAUSED, BUFFERING, VIDEO_CUED }

    public enum PlayerError { UNKNOWN, INVALID_PARAMETER_IN_REQUEST, HTML_5_PLAYER, VIDEO_NOT_FOUND, VIDEO_NOT_PLAYABLE_IN_EMBEDDED_PLAYER }
}
