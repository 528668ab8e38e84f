/*
 * Blocks its thread until ProviderFriendsResultListener fills mUids, then resolves each
 * comma-joined group of provider ids to player ids through AuthV4Network.getIdpUid. Requests go
 * out one at a time: a shared one-count latch on getIdpUid is awaited after each call and replaced
 * before the next. All returned entries are merged into one map, which is passed to the listener
 * with a ResultAPI built with no arguments.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

internal class ProviderFriendsRunnable(private val getProviderFriendsListLatch: CountDownLatch,
                                       private val mUids: Ref.ObjectRef<ArrayList<String>>,
                                       private val localPlayerInfo: AuthV4.PlayerInfo,
                                       private val providerType: AuthV4.ProviderType,
                                       private val fApiName: String,
                                       private val listener: AuthV4.AuthV4ProviderFriendsListener) : Runnable {


    override fun run() {
        try {
            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
            getProviderFriendsListLatch.await() // wait until the provider friends list is loaded
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }


        // An empty list means the friend list failed or was empty, and the result listener has
        // then already notified the caller, so returning here avoids a second callback.
        if (mUids.element.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")
            return
        }


        // map the provider friend uids to player ids, one query at a time
        val profileResults = HashMap<String, Long>()
        // This latch is counted down once per group callback, so the final await passes only after
        // every group has answered.
        val triggerThread = CountDownLatch(mUids.element.size)
        AuthV4Network.getIdpUid.loopLatch = CountDownLatch(1)
        // send queries
        for ((index, elements) in mUids.element.withIndex()) {
            LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $index")
            LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")
            AuthV4Network.getIdpUid(localPlayerInfo, providerType, elements) { result, uid, mapIdpFromProviderUid ->
                LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")
                if (!mapIdpFromProviderUid.isEmpty()) {
                    // Each callback adds its own map; if two groups return the same key, the later
                    // put replaces the earlier value.
                    profileResults.putAll(mapIdpFromProviderUid)
                }
                LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, result.toString())
                triggerThread.countDown()
                AuthV4Network.getIdpUid.loopLatch?.countDown()
            }

            try {
                AuthV4Network.getIdpUid.loopLatch?.await()
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            if(index< mUids.element.size)
                AuthV4Network.getIdpUid.loopLatch = CountDownLatch(1)
        }

        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            triggerThread.await()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        listener.onGetProviderFriendsList(ResultAPI(), providerType, profileResults)
    }

}
