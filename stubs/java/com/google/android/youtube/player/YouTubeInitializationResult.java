/*
 * Stand-in for the YouTube Android Player API (not the real SDK): only the members the promotion
 * video activity calls.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED, NETWORK_ERROR, INTERNAL_ERROR, UNKNOWN_ERROR
}
