/*
 * Receives the provider's friend ids, packs them into mUids for the waiting
 * ProviderFriendsRunnable, and releases the shared latch. Ids are joined with commas, at most 100
 * per string. An empty list or a failure leaves mUids empty, so the runnable stops on its own. In
 * those cases this class reports to the listener directly: an empty map with success, or null with
 * a failure result.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import java.util.concurrent.CountDownLatch
import kotlin.jvm.internal.Ref

class ProviderFriendsResultListener(private val mUids: Ref.ObjectRef<ArrayList<String>>,
                                    private val listener: AuthV4.AuthV4ProviderFriendsListener,
                                    private val providerType: AuthV4.ProviderType,
                                    private val getProviderFriendsListLatch: CountDownLatch) : AuthV4ProviderAdapter.ProviderFriendsListener {

    override fun onProviderFriendsListener(result: ResultAPI, providerUserIdList: ArrayList<String>?) {
        if (result.isSuccess) {
            LoggerImpl.i(AuthV4.TAG, "Result Success........... + ${providerUserIdList?.size}")
            // initialize uidList
            mUids.element.clear()
            if (providerUserIdList != null && !providerUserIdList.isEmpty()) {
                // Group size: the number of ids joined into one string.
                var isTrue = 100
                var mod = 0
                var buffer = StringBuffer()
                val completeUids = ArrayList<String>()

                // Worked example with 250 ids: i=100 and i=200 each close a group without a
                // trailing comma and start a fresh buffer. Then i=250 closes the last group,
                // giving three entries of 100, 100 and 50 ids.
                for (i in 1..providerUserIdList.size) {

                    buffer.append(providerUserIdList[i - 1])

                    if(i % isTrue != 0 && i != providerUserIdList.size)
                        buffer.append(",")

                    LoggerImpl.iL(AuthV4.TAG, " check Buffer ${buffer}")
                    if (i % isTrue == 0 || i == providerUserIdList.size) {
                        completeUids.add(buffer.toString())
                        // mod only tracks the index of the entry just added, for this log line.
                        LoggerImpl.iL(AuthV4.TAG, " complete uids ${mod} = ${completeUids[mod]}")
                        if (i != providerUserIdList.size) {
                            mod++
                            buffer = StringBuffer()
                        }
                    }
                }

                // ids are stored comma-joined, at most 100 per entry
                mUids.element = completeUids

            } else {
                LoggerImpl.i(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Friend : 0.")
                val apiResult = ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success,
                        "[getProviderFriendsList] provider getFriend Friend : 0.")
                listener.onGetProviderFriendsList(apiResult, providerType, HashMap<String, Long>())
            }
            getProviderFriendsListLatch.countDown()
        } else {
            // getFriends fail
            mUids.element.clear()
            // The latch is released before the listener runs, so the runnable may already be
            // returning while the failure is reported.
            getProviderFriendsListLatch.countDown()
            LoggerImpl.w(AuthV4.TAG, "[getProviderFriendsList] provider getFriend Fail.")
            val apiResult = ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4ResponseFailGetFriendList,
                    "[getProviderFriendsList] provider getFriend Fail.")
            listener.onGetProviderFriendsList(apiResult, providerType, null)
        }
    }
}
