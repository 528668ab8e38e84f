/*
 * Connects Amazon Device Messaging to the push module. initialize takes the registration id ADM
 * already holds, or starts registration so the id arrives later in MessageHandler.onRegistered.
 * Both routes end in onRegistrationId, which stores the id and calls BaseRemotePush.registerToken.
 * MessageHandler is created by ADM, not by this class, so it reaches the live ADM objects through
 * PushImpl.remotePushList. Incoming messages pass through PushConfig.setReceiveData and are shown
 * with setPushType only when allowed.
 */
package com.galvivo.push.adm

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.amazon.device.messaging.ADMMessageHandlerBase
import com.amazon.device.messaging.ADMMessageReceiver
import com.galvivo.Push
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Property
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushConfig
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork

/**
 * Remote pushes on Amazon devices (Amazon Device Messaging). Where ADM is not there (any device
 * but Amazon's), it does nothing; where it is, the registration id is stored under
 * PushKeys.REGID_AMAZON and sent to the push server.
 */
class ADM(context: Context, remotePushType: PushImpl.RemotePushType) : BaseRemotePush(context, remotePushType) {

    /**
     * Any throwable from the ADM constructor leaves this null, and isSupported and initialize then
     * treat the device as unsupported.
     */
    private val adm: com.amazon.device.messaging.ADM? = runCatching { com.amazon.device.messaging.ADM(context) }.getOrNull()

    private val isSupported: Boolean get() = adm?.isSupported == true

    override fun initialize(userSenderIDs: Array<String>?, cachedAccount: AuthV4Impl.AccountV4) {
        super.initialize(userSenderIDs, cachedAccount)
        val adm = adm
        // The base initialize has already run, so an unsupported device still gets the shared
        // setup but never registers.
        if (adm == null || !adm.isSupported) {
            LoggerImpl.i(Push.TAG, "[ADM] not supported on this device")
            return
        }
        val regId = adm.registrationId
        // A null or blank id means this device has not registered yet, so registration starts and
        // this call stores nothing.
        if (regId.isNullOrBlank()) {
            // The id comes later, to MessageHandler.onRegistered.
            adm.startRegister()
        } else {
            onRegistrationId(regId)
        }
    }

    override fun onLogin() {
        // On unsupported devices login and logout skip the base class, so no token request is made
        // for an id that cannot exist.
        if (isSupported) super.onLogin()
    }

    override fun onLogout() {
        if (isSupported) super.onLogout()
    }

    private fun onRegistrationId(regId: String) {
        // The id is written to the property file before registerToken runs.
        Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, regId)
        Property.INSTANCE.writeProperties()
        registerToken(null, "initialize")
    }

    /** ADM's callbacks: a new registration id, and the pushes themselves. */
    class MessageHandler : ADMMessageHandlerBase(MessageHandler::class.java.name) {
        override fun onMessage(intent: Intent) {
            val received = Intent(intent).putExtra("isRemotePush", true)
            // A null result means there were no extras or both title and msg were blank; then
            // nothing is shown and the open report below is skipped too.
            val pushIntent = PushConfig.setReceiveData(applicationContext, received) ?: return
            // setReceiveData always sets this extra for remote pushes, so the default true applies
            // only if it is missing.
            if (pushIntent.getBooleanExtra("isRemotePushOperation", true)) {
                PushConfig.setPushType(applicationContext, pushIntent)
            }
            // The "open" check reads the original intent's extras, and PushNetwork gets a copy of
            // that Bundle with a callback that ignores the result.
            intent.extras?.takeIf { it.containsKey("open") }?.let { PushNetwork.opens(Bundle(it)) {} }
        }

        override fun onRegistrationError(errorId: String) {
            LoggerImpl.w(Push.TAG, "[ADM] registration error : $errorId")
        }

        override fun onRegistered(registrationId: String) {
            // Every ADM in the list stores and sends the id; if the list has none, the id is
            // dropped.
            PushImpl.remotePushList.filterIsInstance<ADM>().forEach { it.onRegistrationId(registrationId) }
        }

        override fun onUnregistered(registrationId: String) {
            // Unregistering stores an empty string instead of removing the key.
            Property.INSTANCE.setValue(PushKeys.REGID_AMAZON, "")
            Property.INSTANCE.writeProperties()
        }
    }

    /** Hands ADM's broadcasts to [MessageHandler]. */
    class Receiver : ADMMessageReceiver(MessageHandler::class.java)
}
