/*
 * Stand-in for Google Play Games (not the real SDK): only the members the SDK calls. Every call succeeds at once; nothing is kept.
 */
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;

public class PlayersClient {
    private final String playerId;

    PlayersClient(String playerId) {
        this.playerId = playerId;
    }

    public Task<String> getCurrentPlayerId() { return Task.forResult(playerId); }
}
