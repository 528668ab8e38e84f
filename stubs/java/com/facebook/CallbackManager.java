// Stand-in for the Facebook SDK (not the real SDK): hands activity results to the login flow.
// The stand-in login answers without an activity, so nothing arrives here.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
