/*
 * When invoked, posts sign-in result delivery to the main looper handler.
 */
package com.galvivo.authv4

class GdprCheckCallback(val profileListener: SignInProfileListener) : () -> Unit {
    override fun invoke() {
        AuthV4Impl.mainLooperHandler.post(GdprCheckRunnable(this))
    }
}
