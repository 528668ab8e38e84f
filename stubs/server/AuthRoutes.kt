/*
 * Stand-in for the platform's servers (not the real service): the sign-in endpoints (provision,
 * authv4, profile, membership, the older login centre and the adult check), answered from the
 * request and a small state: devices, players by device id and by provider account, and the
 * tokens and sessions this server issued.
 */
package com.galvivo.stubserver

import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** One player: its profile and the provider accounts linked to it (idp_id → idp_user_id). */
class AuthPlayer(val id: Long) {
    @Volatile var name: String = "Player$id"
    @Volatile var image: String = ""
    val idps: MutableMap<String, String> = ConcurrentHashMap()
}

/** What the sign-in endpoints keep between calls. */
class AuthState {
    private val nextPlayerId = AtomicLong(10_000)
    private val nextDevice = AtomicLong(1)

    val players = ConcurrentHashMap<Long, AuthPlayer>()
    /** The guest player of each device id (did). */
    val guestByDid = ConcurrentHashMap<String, Long>()
    /** The player each provider account ("IDP:uid") is linked to. */
    val playerByIdp = ConcurrentHashMap<String, Long>()
    /** Player tokens issued by sign-ins: token → player id. */
    val tokens = ConcurrentHashMap<String, Long>()
    /** Member sessions issued to players linked to the platform's own account. */
    val sessions = ConcurrentHashMap<Long, String>()
    /** The devices registered by integration. */
    val dids: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Players the game's operator blocked (blacklist answers). */
    val blocked: MutableSet<Long> = ConcurrentHashMap.newKeySet()
    /** The maintenance notices the game's operator put up (setup and checkMaintenance show them). */
    val maintenance: MutableList<JSONObject> = java.util.concurrent.CopyOnWriteArrayList()
    /** The install referrer each app (appid) reported (activeuser/referrer). */
    val referrers = ConcurrentHashMap<String, String>()
    /** The identity providers offered by the game (authv4/idp). */
    val idps = mutableListOf("GUEST", "HIVE", "FACEBOOK", "GOOGLE")

    /** v1 (login centre): guest account of each device, account sessions. */
    val v1GuestByDid = ConcurrentHashMap<String, String>()
    val v1Sessions = ConcurrentHashMap<String, String>()
    /** The member (uid) behind each account (vid) of this game: login centre and social users. */
    val v1VidByUid = ConcurrentHashMap<String, String>()
    /** The account each device (did) picked in the login centre page, until its login. */
    val v1PickByDid = ConcurrentHashMap<String, String>()

    fun newDid(): String = "did-" + nextDevice.getAndIncrement()

    fun newPlayer(): AuthPlayer = AuthPlayer(nextPlayerId.getAndIncrement()).also { players[it.id] = it }

    fun issueToken(player: AuthPlayer): String = ("pt-" + UUID.randomUUID()).also { tokens[it] = player.id }

    /** The player a request's Authorization header signs for; null when the token is unknown. */
    fun playerOf(call: Call): AuthPlayer? = call.header("Authorization")?.let { tokens[it] }?.let { players[it] }
}

private fun result(code: Int = 0, msg: String = "success"): JSONObject =
    JSONObject().put("result_code", code).put("result_msg", msg)


/** A sign-in answer: the body and the player's new token in the Authorization header. */
private fun signedIn(json: JSONObject, token: String): Reply =
    Reply(200, json.toString(), mapOf("Content-Type" to "application/json", "Authorization" to token))

private fun AuthPlayer.idpList(): JSONArray =
    JSONArray().also { list -> idps.forEach { (idp, uid) -> list.put(JSONObject().put("player_id", id).put("idp_id", idp).put("idp_user_id", uid)) } }

private fun invalidSession() = Reply(result(7001, "invalid player token"))

fun StubServer.authRoutes() {
    val st = { state("auth") { AuthState() } }

    // ---- provision (setup) ----------------------------------------------------------------

    route("/provision/add_download") { call ->
        if (call.json.optString("appid").isBlank()) Reply(result(4001, "appid required")) else Reply(result())
    }

    // No country is closed here: no notice.
    route("/provision/get_blocked_country") { call ->
        if (call.json.optString("appid").isBlank()) Reply(result(4001, "appid required"))
        else Reply(result().put("maintenance", JSONArray()))
    }

    // The terms are already agreed on this server's devices: nothing to show (show=false), but
    // the page to read them again is named.
    route("/provision/get_agreement") { call ->
        val base = "http://" + (call.header("Host") ?: "127.0.0.1")
        Reply(
            result().put("hive_country", call.json.optString("country").ifBlank { "US" })
                .put("review_url", "$base/terms/review")
                .put("agreement", JSONArray().put(JSONObject().put("show", false).put("view_mode", "require").put("type", "terms")
                    .put("url", "$base/terms/page").put("group_code", "default").put("version", 1).put("review_url", "$base/terms/review")))
                .put("maintenance", JSONArray())
        )
    }

    // Registers the device: a did the device already holds is kept, else a new one is issued.
    // The notices up now come with it.
    route("/provision/integration") { call ->
        val body = call.json
        if (body.optString("appid").isBlank()) return@route Reply(result(4001, "appid required"))
        val sent = body.optString("did").takeIf { it.isNotBlank() && it != "null" && it in st().dids }
        val did = sent ?: st().newDid()
        st().dids += did
        Reply(result().put("did", did).put("maintenance", JSONArray(st().maintenance)))
    }

    route("/provision/get_maintenance") { call ->
        if (call.json.optString("appid").isBlank()) Reply(result(4001, "appid required"))
        else Reply(result().put("maintenance", JSONArray(st().maintenance)))
    }

    route("/provision/add_set_info") { call ->
        if (call.json.optString("did").isBlank()) Reply(result(4002, "did required")) else Reply(result())
    }

    // ---- authv4 ---------------------------------------------------------------------------

    route("/authv4/idp") { _ ->
        Reply(result().put("data", JSONArray().also { a -> st().idps.forEach { a.put(JSONObject().put("idp_id", it)) } }))
    }

    // Guest sign-in: the device's guest player, made on its first sign-in.
    route("/authv4/signin") { call ->
        val did = call.json.optString("did")
        if (did.isBlank() || did == "null") return@route Reply(result(4002, "did required"))
        val s = st()
        val player = s.guestByDid[did]?.let { s.players[it] } ?: s.newPlayer().also { s.guestByDid[did] = it.id }
        if (player.id in s.blocked) return@route blocked()
        signedIn(result().put("data", JSONObject().put("player_id", player.id)), s.issueToken(player))
    }

    // Provider sign-in: the player linked to the account, a new one when none is.
    route("/authv4/signin_idp") { call ->
        val body = call.json
        val idp = body.optString("idp_id")
        val uid = body.optString("idp_user_id")
        if (idp.isBlank() || uid.isBlank()) return@route Reply(result(4003, "idp_id and idp_user_id required"))
        val s = st()
        val player = s.playerByIdp["$idp:$uid"]?.let { s.players[it] }
            ?: s.newPlayer().also { it.idps[idp] = uid; s.playerByIdp["$idp:$uid"] = it.id }
        if (player.id in s.blocked) return@route blocked()
        signedIn(
            result().put("data", JSONObject().put("player_id", player.id).put("idp_id", idp).put("idp_user_id", uid)).put("list", player.idpList()),
            s.issueToken(player)
        )
    }

    // Automatic sign-in of a stored player: its token must be one this server issued to it.
    route("/authv4/signin_player") { call ->
        val player = st().playerOf(call)
        if (player == null || player.id != call.json.optLong("player_id", -1)) return@route invalidSession()
        if (player.id in st().blocked) return@route blocked()
        signedIn(result().put("data", player.idpList()), call.header("Authorization")!!)
    }

    // Links an account to the player; an account linked to another player is a conflict (1002).
    route("/authv4/connect") { call ->
        val body = call.json
        val s = st()
        val player = s.playerOf(call) ?: return@route invalidSession()
        val idp = body.optString("idp_id")
        val uid = body.optString("idp_user_id")
        if (idp.isBlank() || uid.isBlank()) return@route Reply(result(4003, "idp_id and idp_user_id required"))
        val owner = s.playerByIdp["$idp:$uid"]
        when {
            owner == player.id -> Reply(result(1001, "already connected"))
            owner != null -> Reply(result(1002, "connected to another player")
                .put("data", JSONObject().put("player_id", owner).put("idp_id", idp).put("idp_user_id", uid)))
            player.idps.containsKey(idp) -> Reply(result(1003, "player already has an account of $idp"))
            else -> {
                player.idps[idp] = uid
                s.playerByIdp["$idp:$uid"] = player.id
                Reply(result())
            }
        }
    }

    route("/authv4/disconnect") { call ->
        val s = st()
        val player = s.playerOf(call) ?: return@route invalidSession()
        val idp = call.json.optString("idp_id")
        val uid = player.idps.remove(idp) ?: return@route Reply(result(4004, "$idp is not connected"))
        s.playerByIdp.remove("$idp:$uid")
        Reply(result())
    }

    // Resolves a conflict in favour of the signed-in player: the account moves to it.
    route("/authv4/select_idp") { call ->
        val s = st()
        val player = s.playerOf(call) ?: return@route invalidSession()
        val idp = call.json.optString("idp_id")
        val uid = call.json.optString("idp_user_id")
        val from = s.playerByIdp["$idp:$uid"]?.let { s.players[it] }
        if (from == null || from.id != call.json.optJSONObject("player")?.optLong("player_id")) {
            return@route Reply(result(4005, "no such conflict"))
        }
        from.idps.remove(idp)
        player.idps[idp] = uid
        s.playerByIdp["$idp:$uid"] = player.id
        Reply(result())
    }

    // The check itself succeeds; a block is told by the notice it carries (sign-ins answer 2xxx).
    route("/authv4/blacklist") { call ->
        val player = st().playerOf(call)
        if (player != null && player.id in st().blocked) Reply(JSONObject(blocked().body).put("result_code", 0)) else Reply(result())
    }

    // The players of this game among the given provider accounts (comma-joined ids).
    route("/authv4/get_idp_uid") { call ->
        st().playerOf(call) ?: return@route invalidSession()
        val idp = call.json.optString("idp_id")
        val data = JSONArray()
        call.json.optString("idp_user_id").split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach { uid ->
            st().playerByIdp["$idp:$uid"]?.let { data.put(JSONObject().put("idp_user_id", uid).put("player_id", it)) }
        }
        Reply(result().put("data", data))
    }

    // No policy page is due on this server.
    route("/authv4/get_policy") { call ->
        st().playerOf(call) ?: return@route invalidSession()
        Reply(result().put("data", JSONObject().put("policy", false).put("url", "").put("idp_user_id", "")))
    }

    // ---- profile / membership -------------------------------------------------------------

    route("/profile/get_player") { call ->
        val ids = call.json.optJSONArray("player_id") ?: return@route Reply(result(4006, "player_id list required"))
        val data = JSONArray()
        for (i in 0 until ids.length()) {
            st().players[ids.optLong(i)]?.let { data.put(JSONObject().put("player_id", it.id).put("profile_name", it.name).put("profile_img", it.image)) }
        }
        Reply(result().put("data", data))
    }

    route("/profile/upload") { call ->
        val player = st().playerOf(call) ?: return@route invalidSession()
        call.json.optString("profile_name").takeIf { it.isNotBlank() }?.let { player.name = it }
        call.json.optString("profile_img").takeIf { it.isNotBlank() }?.let { player.image = it }
        Reply(result())
    }

    route("/profile/upload_file") { call ->
        val player = st().playerOf(call) ?: return@route invalidSession()
        call.json.optString("profile_name").takeIf { it.isNotBlank() }?.let { player.name = it }
        if (call.json.optString("image_data").isNotBlank()) player.image = "/profile/image/${player.id}"
        Reply(result())
    }

    // A member session for a player linked to the platform's own account (HIVE).
    route("/membership/get_session") { call ->
        val s = st()
        val player = s.playerOf(call) ?: return@route invalidSession()
        if (!player.idps.containsKey("HIVE")) return@route Reply(result(4007, "player has no member account"))
        val session = s.sessions.getOrPut(player.id) { "hs-" + UUID.randomUUID() }
        Reply(result().put("data", JSONObject().put("hive_session", session).put("member_session", "ms-${player.idps["HIVE"]}")))
    }

    // ---- activeuser (v1 device registration, notice and terms) ------------------------------

    fun v1(errno: Int = 0, error: String = ""): JSONObject = JSONObject().put("errno", errno).put("error", error)
    val sessionConfig = { JSONObject().put("session_max_num", 1).put("session_max_time", 0) }

    // The first start of an app version: the device's did, kept when the device already holds one.
    route("/activeuser/download") { call ->
        if (call.json.optString("appid").isBlank()) return@route Reply(v1(1, "appid required"))
        val did = call.json.optString("did").takeIf { it in st().dids } ?: st().newDid()
        st().dids += did
        Reply(v1().put("did", did).put("config", sessionConfig()))
    }

    route("/activeuser/update_did") { call ->
        val did = call.json.optString("did").takeIf { it in st().dids } ?: st().newDid()
        st().dids += did
        Reply(v1().put("did", did))
    }

    route("/activeuser/session_log") { _ -> Reply(v1().put("config", sessionConfig())) }

    // No notice is up on this server.
    route("/activeuser/get_notice") { call ->
        if (call.json.optString("appid").isBlank()) Reply(v1(1, "appid required")) else Reply(v1())
    }

    route("/activeuser/get_agreement") { call ->
        val base = "http://" + (call.header("Host") ?: "127.0.0.1")
        Reply(v1().put("agreement", JSONObject().put("show", 0).put("version", 1).put("url", "$base/terms/page")
            .put("review_url", "$base/terms/review").put("scheme", "")).put("hive_country", call.json.optString("country")))
    }

    route("/activeuser/agreement") { _ -> Reply(v1()) }

    // The install's referrer (the install-referrer broadcast), kept by app; one without it is refused.
    route("/activeuser/referrer") { call ->
        val referrer = call.json.optString("referrer").ifBlank { return@route Reply(v1(1, "referrer required")) }
        st().referrers[call.json.optString("appid")] = referrer
        Reply(v1())
    }

    // ---- login centre (v1) ----------------------------------------------------------------

    route("/logincenter/guest_login") { call ->
        val did = call.json.optString("did")
        if (did.isBlank() || did == "null") return@route Reply(v1(1, "did required"))
        val vid = st().v1GuestByDid.getOrPut(did) { "g" + Math.abs(did.hashCode()) }
        val key = "sk-" + UUID.randomUUID()
        st().v1Sessions[vid] = key
        Reply(v1().put("vid", vid).put("vid_type", "guest").put("sessionkey", key))
    }

    route("/logincenter/pre_login") { call ->
        if (call.json.optString("appid").isBlank()) Reply(v1(1, "appid required"))
        else Reply(v1().put("url", "http://" + (call.header("Host") ?: "127.0.0.1") + "/logincenter/page"))
    }

    // The login centre page (pre_login's url) lists the member's accounts; picking one keeps it
    // for the device and sends the page on to c2s://logincenter, which hands the vid to the SDK.
    route("/logincenter/page/pick") { call ->
        val did = call.query["did"].orEmpty()
        val vid = call.query["vid"].orEmpty()
        if (did.isBlank() || vid.isBlank()) return@route Reply(v1(1, "did and vid required"))
        st().v1PickByDid[did] = vid
        Reply(302, "", mapOf("Location" to "c2s://logincenter?vid=$vid"))
    }

    // Signs in the account picked in the login centre page: the vid sent (only with a session
    // the device holds), else the one this device (did) picked on the page.
    route("/logincenter/login") { call ->
        val body = call.json
        val picked = st().v1PickByDid.remove(body.optString("did"))
        val vid = body.optString("vid").ifBlank { picked.orEmpty() }.ifBlank { return@route Reply(v1(2, "no account picked")) }
        val key = "sk-" + UUID.randomUUID()
        st().v1Sessions[vid] = key
        body.optString("uid").takeIf { it.isNotBlank() }?.let { st().v1VidByUid[it] = vid }
        Reply(v1().put("vid", vid).put("vid_type", "account").put("sessionkey", key).put("uid", body.optString("uid")))
    }

    route("/logincenter/logout") { call ->
        val vid = call.json.optString("vid")
        if (vid.isNotBlank() && st().v1Sessions[vid] != call.json.optString("sessionkey")) Reply(v1(3, "invalid session"))
        else Reply(v1().also { st().v1Sessions.remove(vid) })
    }

    route("/logincenter/update") { call ->
        val vid = call.json.optString("update_vid").ifBlank { return@route Reply(v1(2, "update_vid required")) }
        val key = "sk-" + UUID.randomUUID()
        st().v1Sessions[vid] = key
        Reply(v1().put("vid", vid).put("vid_type", "account").put("sessionkey", key))
    }

    // Each id gets its member's account, or its account's member: "" where there is none, in order.
    route("/logincenter/get_vid") { call ->
        val uids = call.json.optJSONArray("uid_list") ?: JSONArray()
        Reply(v1().put("vid_list", JSONArray().also { a -> for (i in 0 until uids.length()) a.put(st().v1VidByUid[uids.optString(i)] ?: "") }))
    }

    route("/logincenter/get_uid") { call ->
        val vids = call.json.optJSONArray("vid_list") ?: JSONArray()
        val uidByVid = st().v1VidByUid.entries.associate { it.value to it.key }
        Reply(v1().put("uid_list", JSONArray().also { a -> for (i in 0 until vids.length()) a.put(uidByVid[vids.optString(i)] ?: "") }))
    }

    // ---- adult confirm --------------------------------------------------------------------

    // Nobody has to confirm an age on this server.
    route("/adultconfirm/check") { call ->
        if (call.json.optString("appid").isBlank()) Reply(JSONObject().put("errno", 1).put("error", "appid required"))
        else Reply(JSONObject().put("errno", 0).put("result", "N").put("result_msg", "no confirmation needed"))
    }
}

/** The answer for a blocked player: code 2xxx with the notice to show. */
private fun blocked(): Reply = Reply(
    result(2001, "blocked").put(
        "block", JSONObject().put("title", "Blocked").put("msg", "This account can't play.").put("html_msg", "")
            .put("button", "OK").put("url", "").put("customer_button", "").put("customer_link", "")
            .put("action", 2).put("remaining_time", 0)
    )
)
