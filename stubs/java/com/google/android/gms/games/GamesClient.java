/*
 * Stand-in for Google Play Games (not the real SDK): only the members the SDK calls. Every call succeeds at once; nothing is kept.
 */
package com.google.android.gms.games;

import android.view.View;
import com.google.android.gms.tasks.Task;

public class GamesClient {
    public Task<Void> setViewForPopups(View view) { return Task.forResult(null); }
}
