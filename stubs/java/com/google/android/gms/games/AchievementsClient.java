/*
 * Stand-in for Google Play Games (not the real SDK): only the members the SDK calls. Every call succeeds at once; nothing is kept.
 */
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    public void reveal(String id) { }

    public Task<Void> revealImmediate(String id) { return Task.forResult(null); }

    public void unlock(String id) { }

    public Task<Void> unlockImmediate(String id) { return Task.forResult(null); }

    public void increment(String id, int numSteps) { }

    public Task<Boolean> incrementImmediate(String id, int numSteps) { return Task.forResult(false); }

    public Task<Intent> getAchievementsIntent() { return Task.forResult(new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS")); }
}
