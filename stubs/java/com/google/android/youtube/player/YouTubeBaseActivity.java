/*
 * Stand-in for the YouTube Android Player API (not the real SDK): only the members the promotion
 * video activity calls.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
