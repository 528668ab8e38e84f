/*
 * Stand-in for the bundled web YouTube player (not the real library): only the members the
 * promotion web video activity calls. It plays nothing: a player is ready at once, a loaded video
 * reports its id and PLAYING.
 */
package com.prilerex.androidyoutubeplayer.player.options;

import org.json.JSONException;
import org.json.JSONObject;

/** The IFrame player's parameters (autoplay, controls, ...), as given. */
public class IFramePlayerOptions {
    private final JSONObject playerOptions;

    private IFramePlayerOptions(JSONObject playerOptions) {
        this.playerOptions = playerOptions;
    }

    @Override
    public String toString() {
        return playerOptions.toString();
    }

    public static class Builder {
        private final JSONObject builderOptions = new JSONObject();

        public Builder addString(String key, String value) {
            try {
                builderOptions.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public IFramePlayerOptions build() {
            return new IFramePlayerOptions(builderOptions);
        }
    }
}
