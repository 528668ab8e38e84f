/*
 * Fetches one category of friends from the social friend API and hands the caller a status plus a
 * list of profiles, all inside run() on whatever thread runs this task. The constructor fixes the
 * category, whether the Ex protocol variant is used, and optional paging parameters. run() builds
 * one request, attaches the current account's vid type and the default cookie data, sends it, and
 * turns the response into a ResultAPI. It then parses the returned friend array into ProfileHive
 * objects and passes both to the callback at the end of run().
 */
package com.galvivo.social

import com.prilerex.hivecore.HiveKeys
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAll
import com.prilerex.hiveprotocol.socialfriendapi.FriendsAllEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInGameEx
import com.prilerex.hiveprotocol.socialfriendapi.FriendsInvite
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGame
import com.prilerex.hiveprotocol.socialfriendapi.FriendsOutGameEx
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.authv4.AuthV4Impl
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only its constructor arguments and keeps the profile list local to run(), so running the
 * same instance again repeats the request with a fresh list.
 */
internal class GetFriendsTask(
    private val friendType: SocialHive.FriendType,
    private val isV2Request: Boolean,
    private val getFriendsParam: SocialHive.GetFriendsParam?,
    private val callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit
) : Runnable {

    override fun run() {
        val profileList = ArrayList<SocialHive.ProfileHive>()
        // Every branch of the when below assigns resultAPI, which is why it needs no initial
        // value; friends stays null only if the response yields no friend array.
        var resultAPI: ResultAPI
        var friends: JSONArray? = null
        when (friendType) {
            SocialHive.FriendType.ALL_GAME -> {
                // isV2Request picks the legacy request class when false and the Ex class when
                // true; the parameter, request and parsing steps are the same in both.
                if (!isV2Request) {
                    // The lambda builds the request object by reflection through its no-argument
                    // constructor.
                    val protocol = Protocol { FriendsAll::class.java.newInstance() }
                    // The vid type is read from the current account each time run() executes, not
                    // when the task is constructed.
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    // If the default data is not valid JSON, the stack trace is printed and the
                    // request is still sent, just without the cookies parameter.
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsAll = protocol.request()
                    // The status and the friend array both come from the same response object, so
                    // the callback's result always describes the data it receives.
                    resultAPI = HiveGraph.toResultAPI(friendsAll.response)
                    friends = friendsAll.response.getFriendJsonArray()
                } else {
                    val protocol = Protocol { FriendsAllEx::class.java.newInstance() }
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsAllEx = protocol.request()
                    resultAPI = HiveGraph.toResultAPI(friendsAllEx.response)
                    friends = friendsAllEx.response.getFriendJsonArray()
                }
            }

            SocialHive.FriendType.IN_GAME -> {
                if (!isV2Request) {
                    val protocol = Protocol { FriendsInGame::class.java.newInstance() }
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsInGame = protocol.request()
                    resultAPI = HiveGraph.toResultAPI(friendsInGame.response)
                    friends = friendsInGame.response.getFriendJsonArray()
                } else {
                    val protocol = Protocol { FriendsInGameEx::class.java.newInstance() }
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsInGameEx = protocol.request()
                    resultAPI = HiveGraph.toResultAPI(friendsInGameEx.response)
                    friends = friendsInGameEx.response.getFriendJsonArray()
                }
            }

            SocialHive.FriendType.OUT_GAME -> {
                if (!isV2Request) {
                    val protocol =
                        Protocol { FriendsOutGame::class.java.newInstance() }
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsOutGame = protocol.request()
                    resultAPI = HiveGraph.toResultAPI(friendsOutGame.response)
                    friends = friendsOutGame.response.getFriendJsonArray()
                } else {
                    val protocol =
                        Protocol { FriendsOutGameEx::class.java.newInstance() }
                    protocol.setParam(
                        HiveKeys.KEY_vid_type,
                        AuthV4Impl.getAccountV4().vidType
                    )
                    try {
                        protocol.setParam(
                            HiveKeys.KEY_cookies,
                            JSONObject(HiveGraph.getDefaultData())
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    val friendsOutGameEx = protocol.request()
                    resultAPI = HiveGraph.toResultAPI(friendsOutGameEx.response)
                    friends = friendsOutGameEx.response.getFriendJsonArray()
                }
            }

            // INVITED has a single request class, so isV2Request has no effect here.
            SocialHive.FriendType.INVITED -> {
                val protocol = Protocol { FriendsInvite::class.java.newInstance() }
                // limit is sent only when a param object is given; a negative value becomes 50, so
                // limit -1 sends 50, while 0 or 20 is sent as is.
                if (getFriendsParam != null) {
                    if (getFriendsParam.limit < 0) {
                        protocol.setParam("limit", 50)
                    } else {
                        protocol.setParam("limit", getFriendsParam.limit)
                    }
                }
                protocol.setParam(
                    HiveKeys.KEY_vid_type,
                    AuthV4Impl.getAccountV4().vidType
                )
                try {
                    protocol.setParam(
                        HiveKeys.KEY_cookies,
                        JSONObject(HiveGraph.getDefaultData())
                    )
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

                val friendsInvite = protocol.request()
                resultAPI = HiveGraph.toResultAPI(friendsInvite.response)
                friends = friendsInvite.response.getFriendJsonArray()
            }
        }

        // A missing friend array is not an error here: the callback then receives whatever
        // resultAPI says plus an empty list.
        if (friends != null) {
            for (i in 0 until friends.length()) {
                // optJSONObject returns null for entries that are not JSON objects, so such
                // entries are skipped rather than failing the loop.
                val jsonObject = friends.optJSONObject(i)
                if (jsonObject != null) {
                    // Default for profiles whose data leaves gameFriend unset: true only for
                    // IN_GAME, so ALL_GAME, OUT_GAME and INVITED profiles get false.
                    val gameFriend = friendType == SocialHive.FriendType.IN_GAME
                    val profileHive = HiveGraph.toProfileHive(jsonObject)
                    // A gameFriend value set by toProfileHive from the server data is kept and
                    // never overridden by the category.
                    if (profileHive.gameFriend == null) {
                        profileHive.gameFriend = gameFriend
                    }
                    profileList.add(profileHive)
                }
            }
        }

        // Called once, after parsing, with the list in server order.
        callback(resultAPI, profileList)
    }
}
