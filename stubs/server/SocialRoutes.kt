/*
 * Stand-in for the platform's social servers (not the real service): profiles, friends,
 * invitations and messages of the socialapi / socialfriendapi requests. The caller is the user
 * whose member session ("peppermint" in the body's cookies) the state knows; a new session gets a
 * new user with three friends (two in this game, one not). Every answer carries result_code 0.
 */
package com.galvivo.stubserver

import org.json.JSONArray
import org.json.JSONObject

/** [accounts]: the login centre's account (vid) of each member (uid), which in-game users get. */
class SocialState(private val accounts: MutableMap<String, String>) {
    private var nextUid = 1000L
    val uidBySession = HashMap<String, String>()
    val friends = HashMap<String, MutableList<String>>()
    val inGame = HashSet<String>()
    /** Messages by receiver uid: sender, text, invite flag. */
    val inbox = HashMap<String, MutableList<JSONObject>>()
    val invited = HashMap<String, LinkedHashSet<String>>()

    fun newUid(): String = (nextUid++).toString()

    /** The caller's uid, made on first sight of its session (no session: one shared guest user). */
    @Synchronized
    fun me(call: Call): String {
        val session = call.json.optJSONObject("cookies")?.optString("peppermint").orEmpty()
        return uidBySession.getOrPut(session) {
            val uid = newUid()
            val list = mutableListOf(newUid(), newUid(), newUid())
            inGame += uid
            inGame += list[0]
            inGame += list[1]
            friends[uid] = list
            list.forEach { friends.getOrPut(it) { mutableListOf() } += uid }
            listOf(uid, list[0], list[1]).forEach { accounts.putIfAbsent(it, "v$it") }
            uid
        }
    }

    fun profile(uid: String, gameFriend: Boolean? = null): JSONObject = JSONObject()
        .put("uid", uid)
        .put("name", "User $uid")
        .put("picture", "https://picture.invalid/$uid.png")
        .apply { if (gameFriend != null) put("game_friend", gameFriend) }
}

private fun ok(body: JSONObject = JSONObject()): Reply = Reply(body.put("result_code", 0).put("error_msg", ""))

private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

fun StubServer.socialRoutes() {
    val s = { state("social") { SocialState(state("auth") { AuthState() }.v1VidByUid) } }

    listOf("/socialapi/user/me", "/socialapi/user/me_ex").forEach { path ->
        route(path) { call -> synchronized(s()) { ok(s().profile(s().me(call))) } }
    }
    listOf("/socialapi/users", "/socialapi/users/info").forEach { path ->
        route(path) { call ->
            val uids = call.json.optJSONArray("uid_list").strings().filter { it.isNotEmpty() }
            ok(JSONObject().put("uid_list", JSONArray(uids.map { s().profile(it) })))
        }
    }
    route("/socialapi/profile/get_user") { call ->
        val uids = call.json.optJSONArray("uid_list").strings().filter { it.isNotEmpty() && it != "null" }
        ok(JSONObject().put("users", JSONArray(uids.map {
            JSONObject().put("user_id", it).put("profile_img", "https://picture.invalid/$it.png").put("profile_name", "User $it")
        })))
    }
    route("/socialapi/guest/login") { call ->
        // a guest session the client keeps; the same one when it sends it back
        val guest = call.json.optString("peppermint_guest").ifEmpty { "guest-" + s().newUid() }
        ok(JSONObject().put("peppermint_guest", guest))
    }

    fun friendList(filter: (me: String, friend: String) -> Boolean) = { call: Call ->
        synchronized(s()) {
            val me = s().me(call)
            val list = s().friends[me].orEmpty().filter { filter(me, it) }
            ok(JSONObject().put("friends", JSONArray(list.map { s().profile(it, it in s().inGame) })))
        }
    }
    val all = friendList { _, _ -> true }
    val inGame = friendList { _, f -> f in s().inGame }
    val outGame = friendList { _, f -> f !in s().inGame }
    route("/socialfriendapi/friends/all", all)
    route("/socialfriendapi/v2/friends/all", all)
    route("/socialfriendapi/friends/in_game", inGame)
    route("/socialfriendapi/v2/friends/in_game", inGame)
    route("/socialfriendapi/friends/out_game", outGame)
    route("/socialfriendapi/v2/friends/out_game", outGame)
    route("/socialfriendapi/friends/invite") { call ->
        synchronized(s()) {
            val me = s().me(call)
            val limit = call.json.optInt("limit", 50).coerceAtLeast(0)
            val list = s().invited[me].orEmpty().take(limit)
            ok(JSONObject().put("friends", JSONArray(list.map { s().profile(it, it in s().inGame) })).put("count", list.size))
        }
    }

    route("/socialfriendapi/message/write") { call ->
        synchronized(s()) {
            val me = s().me(call)
            val to = call.json.optString("uid").split(",").map { it.trim() }.filter { it.isNotEmpty() }
            if (to.isEmpty()) return@route Reply(JSONObject().put("result_code", 400).put("error_msg", "no receiver"))
            to.firstOrNull { it !in s().friends }?.let {
                return@route Reply(JSONObject().put("result_code", 404).put("error_msg", "unknown receiver $it"))
            }
            val invite = call.json.optBoolean("invite")
            to.forEach { uid ->
                s().inbox.getOrPut(uid) { mutableListOf() } +=
                    JSONObject().put("from", me).put("message", call.json.optString("message")).put("invite", invite)
                if (invite) s().invited.getOrPut(me) { LinkedHashSet() } += uid
            }
            ok(JSONObject().put("sent", JSONArray(to)))
        }
    }
    route("/socialfriendapi/message/noti_count") { call ->
        synchronized(s()) { ok(JSONObject().put("count", s().inbox[s().me(call)].orEmpty().size)) }
    }

    // The rest of the social calls only need a well-formed answer.
    listOf(
        "/socialapi/user/modify", "/socialapi/user/me_notification", "/socialapi/guest/generate",
        "/socialapi/guest/key", "/socialapi/guest/status_save_data", "/socialapi/save_data/upload",
        "/socialapi/save_data/download", "/socialapi/save_data/delete", "/socialapi/image/upload",
        "/socialapi/wall/write", "/socialapi/device/registered", "/socialapi/social/connect",
        "/socialapi/undefined", "/socialfriendapi/friends/request", "/socialfriendapi/friends/receive_list",
        "/socialfriendapi/friends/reject_request", "/socialfriendapi/friends/facebook_request",
        "/socialfriendapi/address_book/sync"
    ).forEach { path -> route(path) { ok() } }
    route("/socialapi/device/use_pgs") { ok(JSONObject().put("use_pgs", 0).put("retrypgs", 0)) }
    route("/socialfriendapi/address_book/sync_count") { call ->
        ok(JSONObject().put("is_exist_mdn", call.json.has("mdn")).put("count", call.json.optJSONArray("address")?.length() ?: 0))
    }
}
