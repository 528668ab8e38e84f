/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.ui.menu;

import android.view.MenuItem;
import android.view.View;

public interface YouTubePlayerMenu {
    YouTubePlayerMenu addItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(MenuItem menuItem);

    YouTubePlayerMenu removeItem(int itemIndex);

    void show(View anchorView);

    void dismiss();
}
