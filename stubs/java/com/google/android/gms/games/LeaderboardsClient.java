/*
 * Stand-in for Google Play Games (not the real SDK): only the members the SDK calls. Every call succeeds at once; nothing is kept.
 */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {
    public void submitScore(String leaderboardId, long score) { }

    public Task<Void> submitScoreImmediate(String leaderboardId, long score) { return Task.forResult(null); }

    public Task<Intent> getAllLeaderboardsIntent() { return Task.forResult(new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS")); }
}
