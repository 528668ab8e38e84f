/*
 * Connects the game to Google Sign-In and Google Play Games and reports the outcome through the
 * AuthV4 provider callbacks. Login first tries a silent sign-in and falls back to the interactive
 * sign-in screen, whose result comes back through onResult. onConnected finishes both paths: it
 * builds the Games clients, fetches the Play Games player id and stores it with the server auth
 * code. All sign-in state lives in this one object, and each pending callback is kept in a field
 * until it is answered once and then cleared. The achievement and leaderboard methods work only
 * while isConnected holds and onConnected has set their clients.
 */
package com.galvivo.authv4.provider

import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.games.AchievementsClient
import com.google.android.gms.games.Games
import com.google.android.gms.games.GamesClient
import com.google.android.gms.games.LeaderboardsClient
import com.google.android.gms.games.PlayersClient
import com.google.android.gms.tasks.Task
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.base.Resource
import java.security.SecureRandom

/**
 * Being an object, every field below is shared process-wide, so there is only one sign-in flow and
 * one pending listener of each kind at a time.
 */
internal object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
    /**
     * This is read once, on first access. When the resource is missing or blank, it falls back to
     * hive_config's google/@playAppId (KEY_googlePlayAppId names that attribute; it is no id).
     */
    private val GOOGLE_PLAY_APP_ID : String by lazy {
        Resource.getString("google_play_app_id")
            .let { playAppId ->
                if (playAppId.isNullOrBlank()) {
                    providerJsonObject.optString(KEY_googlePlayAppId, "")
                } else {
                    playAppId
                }
            }
    }
    /**
     * This works like GOOGLE_PLAY_APP_ID: the resource is read once, and the value falls back to
     * hive_config's google/@serverClientId when the resource is missing or blank.
     */
    private val GOOGLE_SERVER_CLIENT_ID : String by lazy {
        Resource.getString("google_server_client_id")
            .let { clientId ->
                if (clientId.isNullOrBlank()) {
                    providerJsonObject.optString(KEY_googleServerClientId, "")
                } else {
                    clientId
                }
            }
    }

    // [Google Sign In]
    private const val KEY_googlePlayAppId = "@playAppId"
    private const val KEY_googleServerClientId = "@serverClientId"
    /**
     * Set only by initialize; isInitialized tests this property to decide whether initialize still
     * has to run.
     */
    private lateinit var mGoogleSignInClient: GoogleSignInClient
    /**
     * The account cached by onConnected, and cleared by onStop. userToken and getProfile read it,
     * and signInSilently takes the fast path only while it is set.
     */
    private var mGoogleSignInAccount: GoogleSignInAccount? = null
    private lateinit var mGoogleSignInOptions: GoogleSignInOptions

    // [Google Games (Games Client & Players Client)]
    private var mGamesClient: GamesClient? = null
    private var mPlayersClient: PlayersClient? = null
    private var mAchievementsClient: AchievementsClient? = null
    private var mLeaderboardsClient: LeaderboardsClient? = null

    /**
     * Held only for one login call: the anonymous callback in login answers it once and then sets
     * it back to null.
     */
    private var mLoginListener: AuthV4ProviderAdapter.ProviderLoginListener? = null
    private var mLogoutListener: AuthV4ProviderAdapter.ProviderLogoutListener? = null
    /**
     * The one callback that signInSilently is waiting on. onConnected or onResult fires it once
     * and clears it, so a second signInSilently before completion replaces the first caller's
     * callback.
     */
    private var mInternalConnectedListener : InternalConnectedListener? = null

    private const val STATE_RESOLVING_ERROR = "resolving_error"

    /**
     * These start negative, and generatorRequestCode returns only non-negative values, so onResult
     * cannot match a branch before the matching flow has set its code.
     */
    private var mRequestCodeSignIn = -1
    private var mRequestCodeAchievement = -2
    private var mRequestCodeLeaderboards = -3

    /**
     * Stored by showAchievements and showLeaderboards so onResult can answer the caller once the
     * Play Games screen closes.
     */
    private var googleAchievementsListener: ProviderGoogle.GoogleAchievementsListener? = null
    private var googleLeaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener? = null

    private const val AUTH_CODE_PREFIX_KEY = "authCode@"
    private const val PLAYER_ID_PREFIX_KEY = "playerId@"

    /**
     * The getter works the token out from the cached account on each read and does not read the
     * stored field. It gives null while logged out or when no account is cached.
     */
    override var userToken: String? = null
        get() = if (isLogIn) mGoogleSignInAccount?.idToken else null

    /**
     * True only when GoogleSignIn has a last signed-in account and that account holds every scope
     * in the built options. isInitialized runs only after an account is found, and it may build
     * the client as a side effect.
     */
    fun isConnected(): Boolean {
        val signedIn = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
        if (signedIn != null && isInitialized()) {
            return GoogleSignIn.hasPermissions(signedIn, *mGoogleSignInOptions.scopeArray)
        }
        return false
    }

    /**
     * Builds the client on first use. The result is initialize's return value when the client is
     * missing, so false means Play services are unavailable or the build threw.
     */
    private fun isInitialized(): Boolean {
        val result = this::mGoogleSignInClient.isInitialized
        return if (!result) {
            initialize()
        } else {
            result
        }
    }

    /**
     * Builds the sign-in options and client. It returns false without touching them when Play
     * services are unavailable, so a later isInitialized call tries again.
     */
    fun initialize(): Boolean {
        LoggerImpl.i("GoogleSignIn : Create the Google Api Client with access to Games")
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)) {
            return false
        }
        // The resource is read again here, and the lazy GOOGLE_SERVER_CLIENT_ID adds the
        // hive_config fallback when the resource is missing or blank.
        var serverClientId = Resource.getString("google_server_client_id")
        if(serverClientId.isNullOrBlank()) {
            serverClientId = GOOGLE_SERVER_CLIENT_ID
        }
        try {
            // Starts from the Games sign-in defaults. The same server client id is used for the ID
            // token that userToken returns and for the server auth code that onConnected stores.
            val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).apply {
                requestEmail()
                requestId()
                requestProfile()
                requestIdToken(serverClientId)
                requestServerAuthCode(serverClientId)
            }
            // The options are assigned before the client, so once the client is initialized the
            // options can be read safely by isConnected.
            mGoogleSignInOptions = builder.build()
            mGoogleSignInClient = GoogleSignIn.getClient(HiveActivity.recentActivity, mGoogleSignInOptions)

            return true
        } catch(e: Exception) {
            // If the build throws, the client stays unset when this is the first attempt, and the
            // method falls through to return false.
            LoggerImpl.e("GoogleSignIn : Create the Google Api Client failed. - " + e)
        }
        return false
    }

    /**
     * Answers the listener exactly once. It fails with NotSupported when Play services are
     * unavailable, fails with INVALID_PARAM when the client cannot be built, and otherwise reports
     * the outcome of signInSilently.
     */
    override fun login(listener: AuthV4ProviderAdapter.ProviderLoginListener) {
        LoggerImpl.d(TAG,"GoogleSignIn: Login()")
        if (!Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, true)) {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleNotSupported))
            return
        }
        if (isInitialized()) {
            mLoginListener = listener
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    // providerUserId changes only when the account has an id; a null id leaves the
                    // previous value in place.
                    googleSignInAccount.id?.apply {
                        myProviderInfo.providerUserId = this
                    }
                    mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
                    mLoginListener = null
                }

                override fun onFailure() {
                    mLoginListener?.onProviderLoginListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogin))
                    mLoginListener = null
                }
            })
        } else {
            listener.onProviderLoginListener(ResultAPI(ResultAPI.INVALID_PARAM, ResultAPI.Code.AuthV4GoogleNotSupported, "Create the Google Api Client failed."))
        }
    }

    override fun logout(listener: AuthV4ProviderAdapter.ProviderLogoutListener) {
        LoggerImpl.d(TAG,"GoogleSignIn: Logout()")
        mLogoutListener = listener
        signOut()
    }

    /**
     * The removal flag is ignored; this does the same sign-out as the one-argument logout.
     */
    override fun logout(listener: AuthV4ProviderAdapter.ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(listener)
    }

    override fun onStart() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStart()")
        super.onStart()
        // True only when the current player info has a Google entry whose providerUserId is
        // non-blank. Any null along the chain gives false.
        val idpLinked = AuthV4Impl.playerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)?.providerUserId?.isNotBlank()?:false
        // The re-check runs only when a check-provider listener is set, the user is logged in,
        // Google is linked, and the client can be built.
        if(isSetCheckProviderListener() && isLogIn && idpLinked && isInitialized()) {
            // If the silent attempt fails, signInSilently opens the interactive sign-in screen, so
            // starting the app can show that screen.
            signInSilently(object : InternalConnectedListener {
                override fun onSuccess(googleSignInAccount: GoogleSignInAccount) {
                    val mGoogleSignInAccountId = googleSignInAccount.id
                    if(mGoogleSignInAccountId != null) {
                        // A change is reported only when a previous id exists and differs. For
                        // example, a stored "111" and a signed-in "222" notify, while a blank
                        // stored id does not.
                        if (userId.isNotBlank() && userId != mGoogleSignInAccountId) {
                            LoggerImpl.d(TAG, "GoogleSignIn: notifyChangedProviderInfo()")
                            // the game is told the account signed in now, not the one it had
                            myProviderInfo.providerUserId = mGoogleSignInAccountId
                            notifyChangedProviderInfo()
                        }
                    } else {
                        LoggerImpl.d(TAG, "mGoogleSignInAccountId is null")
                    }
                }
                // A failed re-check leaves the stored provider id and the login state as they
                // were.
                override fun onFailure() {
                }
            })
        }
    }

    override fun onStop() {
        LoggerImpl.d(TAG, "GoogleSignIn: onStop()")
        // With the cache cleared, the next signInSilently goes through silentSignIn again, and
        // getProfile reports a blank name until onConnected runs.
        mGoogleSignInAccount = null
        super.onStop()
    }

    override fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) {
        super.onResult(requestCode, responseCode, intent)
        LoggerImpl.d(TAG, "GoogleSignIn : onResult responseCode= $responseCode, intent=$intent")
        when(requestCode) {
            // This is the result of the interactive screen started by signInInteractively. A
            // successful intent goes through the same onConnected path as a silent sign-in.
            mRequestCodeSignIn -> {
                GoogleSignIn.getSignedInAccountFromIntent(intent).addOnCompleteListener { task ->
                    if(task.isSuccessful) {
                        val signedInAccount = task.result
                        if (signedInAccount != null) {
                            onConnected(signedInAccount)
                        } else {
                            onDisconnected()
                        }
                    } else {
                        // On failure the pending caller is answered after onDisconnected, so it
                        // sees isLogIn already false.
                        logTaskError(task)
                        onDisconnected()
                        mInternalConnectedListener?.onFailure()
                        mInternalConnectedListener = null
                    }
                }
            }
            // 10001: the Play Games session ended and has to be reconnected
            mRequestCodeAchievement -> {
                googleAchievementsListener?.onAchievementsResult(if (responseCode == 10001) ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "") else ResultAPI())
            }
            mRequestCodeLeaderboards -> {
                googleLeaderboardsListener?.onLeaderboardsResult(if (responseCode == 10001) ResultAPI(ResultAPI.Code.AuthV4GoogleLogout, "") else ResultAPI())
            }
            else -> {
            }
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * The name and photo are copied from the cached account before the base class reports them.
     * With no account cached, the photo is null and the name is "".
     */
    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG,"[Provider " + idpType + "] getProfile.")
        userProfileImage = mGoogleSignInAccount?.photoUrl?.toString()
        userName = mGoogleSignInAccount?.displayName ?: ""
        super.getProfile(listener)
    }

    /**
     * Reports to the given callback through onConnected, or directly through onResult or
     * onConnected on failure. A failed silent attempt does not answer the callback itself; it
     * hands over to the interactive flow.
     */
    private fun signInSilently(internalConnectedListener: InternalConnectedListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInSilently()")
        mInternalConnectedListener = internalConnectedListener

        // The fast path needs both a permitted account from GoogleSignIn and an account cached by
        // onConnected. After onStop clears the cache, this path is skipped.
        if (isConnected() && mGoogleSignInAccount != null) {
            LoggerImpl.i(TAG, "GoogleSignIn : signInSilently() - Already signed in")
            // The fresh last signed-in account is passed on rather than the cached one, so
            // onConnected rebuilds the clients for the current account.
            val signedIn = GoogleSignIn.getLastSignedInAccount(HiveActivity.recentActivity)
            if (signedIn != null) {
                onConnected(signedIn)
            }
        } else {
            mGoogleSignInClient.silentSignIn().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val signedInAccount = task.result
                    if (signedInAccount != null) {
                        onConnected(signedInAccount)
                    } else {
                        onDisconnected()
                    }
                } else {
                    // Silent sign-in failed, fall back to the interactive flow
                    logTaskError(task)
                    signInInteractively()
                }
            }
        }
    }

    private fun signInInteractively() {
        LoggerImpl.i(TAG, "GoogleSignIn : call signInInteractively()")

        // A new code is drawn for each attempt, so onResult ignores results that carry a code from
        // an older attempt.
        mRequestCodeSignIn = generatorRequestCode()
        val intent = mGoogleSignInClient.signInIntent
        HiveActivity.recentActivity.startActivityForResult(intent, mRequestCodeSignIn)
    }

    /**
     * The Games clients are bound to the given account right away, but isLogIn and the callback
     * wait for the asynchronous player id lookup below.
     */
    private fun onConnected(googleSignInAccount: GoogleSignInAccount) {
        LoggerImpl.i(TAG, "GoogleSignIn : call onConnected()")
        mGoogleSignInAccount = googleSignInAccount
        // Configuration.context is used for the clients. The popups below need a view, so they are
        // anchored to the current activity's content view.
        mAchievementsClient = Games.getAchievementsClient(Configuration.context, googleSignInAccount)
        mLeaderboardsClient = Games.getLeaderboardsClient(Configuration.context, googleSignInAccount)
        mGamesClient = Games.getGamesClient(Configuration.context, googleSignInAccount).apply {
            setViewForPopups(HiveActivity.recentActivity.findViewById(android.R.id.content))
        }

        val playersClient = Games.getPlayersClient(Configuration.context, googleSignInAccount)
        // Login succeeds only when the account id, the Play Games player id and the server auth
        // code are all non-blank. A missing one takes the same failure path as a failed task.
        playersClient.currentPlayerId.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val googleSignInAccountId = googleSignInAccount.id
                val googlePlayerId = task.result
                val authCode = googleSignInAccount.serverAuthCode

                if(googleSignInAccountId.isNullOrBlank() || googlePlayerId.isNullOrBlank() || authCode.isNullOrBlank()) {
                    logTaskError(task)
                    onDisconnected()

                    mInternalConnectedListener?.onFailure()
                    mInternalConnectedListener = null
                } else {
                    // The values are stored under the account id, for example "playerId@123" and
                    // "authCode@123". They are written to disk before isLogIn is set, so
                    // getGooglePlayerId can read them as soon as the login is reported.
                    Property.INSTANCE.setValue("$PLAYER_ID_PREFIX_KEY$googleSignInAccountId",googlePlayerId)
                    Property.INSTANCE.setValue("$AUTH_CODE_PREFIX_KEY$googleSignInAccountId",authCode)
                    Property.INSTANCE.writeProperties()

                    // This is the only place that sets isLogIn to true; every failure path goes
                    // through onDisconnected, which sets it to false.
                    isLogIn = true
                    LoggerImpl.iL(TAG, "GoogleSignIn : call onConnected() - \n" +
                            "GoogleSignInAccountId (Provider UserId) : $googleSignInAccountId\n" +
                            "GoogleGamesPlayerId : $googlePlayerId\n" +
                            "authCode : (hidden)")

                    mInternalConnectedListener?.onSuccess(googleSignInAccount)
                    mInternalConnectedListener = null
                }
            } else {
                onDisconnected()

                mInternalConnectedListener?.onFailure()
                mInternalConnectedListener = null
            }
        }
        // Assigned as soon as the lookup is started, not when it completes.
        mPlayersClient = playersClient
    }

    /**
     * Answers mLogoutListener once. On success it does so through onDisconnected, on a failed task
     * with AuthV4GoogleResponseFailLogout, and when nothing is signed in with a default ResultAPI.
     */
    private fun signOut() {
        LoggerImpl.i(TAG,"GoogleSignIn : Call signOut()")
        // With no permitted account or no buildable client there is nothing to sign out, so the
        // call does not reach the client.
        if (isConnected() && isInitialized()) {
            mGoogleSignInClient.signOut().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    onDisconnected()
                } else {
                    logTaskError(task)
                    mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLogout))
                    mLogoutListener = null
                }
            }
        } else {
            LoggerImpl.i(TAG, "GoogleSignIn : Nothing to signOut()")
            // This answer is given on the caller's thread, before logout returns.
            mLogoutListener?.onProviderLogoutListener(ResultAPI())
            mLogoutListener = null
        }
    }

    /**
     * Only the achievements and leaderboards clients are dropped. After this, calls through them
     * report that sign-in is needed (only logged when no listener is given), until onConnected
     * runs again. Any pending logout listener is answered with success here, whatever path led to
     * the disconnect.
     */
    private fun onDisconnected() {
        LoggerImpl.i(TAG, "GoogleSignIn : Call onDisconnected()")
        mAchievementsClient = null
        mLeaderboardsClient = null
        myProviderInfo.providerUserId = ""
        isLogIn = false
        mLogoutListener?.onProviderLogoutListener(ResultAPI(ResultAPI.SUCCESS, ResultAPI.Code.Success))
        mLogoutListener = null
    }

    fun achievementsReveal(achievementId: String) {
        achievementsReveal(achievementId, null)
    }

    /**
     * Without a listener the fire-and-forget reveal is used and no result is reported. With a
     * listener, revealImmediate is used and its outcome is posted to the main thread.
     */
    fun achievementsReveal(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener?) {
        // A blank id only logs, and the listener, if any, gets no callback.
        if(achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsReveal - achievementId is empty")
            return
        }

        // The client check is needed as well as isConnected: GoogleSignIn can report an account
        // before onConnected has built the client, or after onDisconnected has dropped it.
        if(isConnected() && mAchievementsClient != null) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call reveal()")
                    mAchievementsClient?.reveal(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call revealImmediate()")
                    mAchievementsClient?.revealImmediate(achievementId)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            toMainThread(ResultAPI(), listener)
                        } else {
                            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal, task.exception.toString()), listener)
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception thrown while starting the call is only printed, and the listener
                // gets no callback for it.
                e.printStackTrace()
            }
        } else {
            // With no sign-in the listener gets CANCELED with AuthV4GoogleNeedSignIn, which is the
            // same answer the unlock, increment and submit-score methods give.
            if(listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    fun achievementsUnlock(achievementId: String) {
        achievementsUnlock(achievementId, null)
    }

    /**
     * This follows achievementsReveal step for step, using unlock and unlockImmediate and its own
     * failure code.
     */
    fun achievementsUnlock(achievementId: String, listener: ProviderGoogle.GoogleAchievementsListener?) {
        if(achievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsUnlock - achievementId is empty")
            return
        }

        if(isConnected() && mAchievementsClient != null) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlock()")
                    mAchievementsClient?.unlock(achievementId)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call unlockImmediate()")
                    mAchievementsClient?.unlockImmediate(achievementId)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            toMainThread(ResultAPI(), listener)
                        } else {
                            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, task.exception.toString()), listener)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if(listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    fun achievementsIncrement(incrementalAchievementId: String, value: Int) {
        achievementsIncrement(incrementalAchievementId, value, null)
    }

    /**
     * This follows achievementsReveal step for step. value is passed to increment or
     * incrementImmediate unchanged, so any range check is left to the Games client.
     */
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: ProviderGoogle.GoogleAchievementsListener?) {
        if(incrementalAchievementId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] achievementsIncrement - incrementalAchievementId is empty")
            return
        }

        if(isConnected() && mAchievementsClient != null) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call increment()")
                    mAchievementsClient?.increment(incrementalAchievementId, value)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call incrementImmediate()")
                    mAchievementsClient?.incrementImmediate(incrementalAchievementId, value)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            toMainThread(ResultAPI(), listener)
                        } else {
                            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement, task.exception.toString()), listener)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if(listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    /**
     * The listener is answered in one of three places: here when sign-in is missing, from the
     * intent task when it fails, or later in onResult when the screen closes.
     */
    fun showAchievements(listener: ProviderGoogle.GoogleAchievementsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showAchievements()")

        // The listener is stored before any check, so it replaces the listener of any earlier
        // showAchievements call even when this call fails.
        googleAchievementsListener = listener
        if(isConnected() && mAchievementsClient != null) {
            try {
                // A fresh code identifies this screen's result in onResult.
                mRequestCodeAchievement = generatorRequestCode()
                mAchievementsClient?.achievementsIntent?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        HiveActivity.recentActivity.startActivityForResult(task.result, mRequestCodeAchievement)
                    } else {
                        toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, task.exception.toString()), listener)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    fun leaderboardsSubmitScore(leaderboardId: String, score: Long) {
        leaderboardsSubmitScore(leaderboardId, score, null)
    }

    /**
     * This follows achievementsReveal step for step: submitScore has no callback, and
     * submitScoreImmediate reports through the main thread.
     */
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: ProviderGoogle.GoogleLeaderboardsListener?) {
        if(leaderboardId.isBlank()) {
            LoggerImpl.e("[ProviderGoogle] leaderboardsSubmitScore - leaderboardId is empty")
            return
        }

        if(isConnected() && mLeaderboardsClient != null) {
            try {
                if (listener == null) {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScore()")
                    mLeaderboardsClient?.submitScore(leaderboardId, score)
                } else {
                    LoggerImpl.i(TAG, "GoogleSignIn : Call submitScoreImmediate()")
                    mLeaderboardsClient?.submitScoreImmediate(leaderboardId, score)?.addOnCompleteListener { task ->
                        if (task.isSuccessful) {
                            toMainThread(ResultAPI(), listener)
                        } else {
                            toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore, task.exception.toString()), listener)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            if(listener != null) {
                toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
            } else {
                LoggerImpl.i("AuthV4GoogleNeedSignIn")
            }
        }
    }

    /**
     * This works like showAchievements: the listener is stored first, and the result arrives in
     * onResult under mRequestCodeLeaderboards.
     */
    fun showLeaderboards(listener: ProviderGoogle.GoogleLeaderboardsListener) {
        LoggerImpl.i(TAG, "GoogleSignIn : Call showLeaderboards()")

        googleLeaderboardsListener = listener
        if(isConnected() && mLeaderboardsClient != null) {
            try {
                mRequestCodeLeaderboards = generatorRequestCode()
                mLeaderboardsClient?.allLeaderboardsIntent?.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        HiveActivity.recentActivity.startActivityForResult(task.result, mRequestCodeLeaderboards)
                    } else {
                        toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, task.exception.toString()), listener)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                toMainThread(ResultAPI(ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards, e.toString()), listener)
            }
        } else {
            toMainThread(ResultAPI(ResultAPI.CANCELED, ResultAPI.Code.AuthV4GoogleNeedSignIn), listener)
        }
    }

    /**
     * Every call gets NOT_SUPPORTED with a null friend list, posted to the main thread.
     */
    override fun getFriends(listener: AuthV4ProviderAdapter.ProviderFriendsListener) {
        val msg = "[getFriends] Google is not supported provider."
        LoggerImpl.w(AuthV4.TAG, msg)
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported, msg), null)
        }
    }

    /**
     * Reads the values that onConnected stored for the linked Google account and answers on the
     * caller's thread. No network call is made.
     */
    fun getGooglePlayerId(listener: ProviderGoogle.GooglePlayerIdListener) {
        val ret = ResultAPI()
        var googlePlayerId = ""
        var authCode = ""
        val playerInfo = AuthV4.getPlayerInfo()
        val providerInfo = playerInfo?.providerInfoData
        if (playerInfo != null && providerInfo != null) {
            // With no Google entry, googleId is null and the keys become "playerId@null" and
            // "authCode@null"; with nothing stored there, both values read as "".
            providerInfo[AuthV4.ProviderType.GOOGLE].apply {
                val googleId = this?.providerUserId
                googlePlayerId = Property.INSTANCE.getValue("$PLAYER_ID_PREFIX_KEY$googleId", "")
                authCode = Property.INSTANCE.getValue("$AUTH_CODE_PREFIX_KEY$googleId", "")
            }
        }

        // NOT_SUPPORTED is returned only when no player id is found and there is no Google
        // provider. A blank player id with a Google provider still gets the default ResultAPI.
        val result = if (googlePlayerId.isBlank() && !AuthV4Impl.hasGoogleProvider) {
            ResultAPI(ResultAPI.NOT_SUPPORTED, ResultAPI.Code.AuthV4GoogleNotSupported)
        } else {
            ret
        }

        LoggerImpl.iL(TAG, "GoogleSignIn : getGooglePlayerId - \n" +
                "GoogleGamesPlayerId : $googlePlayerId\n" +
                "authCode : ${if (authCode.isBlank()) "" else "(hidden)"}")
        listener.onPlayerIdResult(result, googlePlayerId, authCode)
    }

    /**
     * Returns the ApiException status code of the failed task, or -99 when the task carries no
     * exception.
     */
    private fun getTaskErrorCode(task: Task<*>): Int {
        val apiException = task.exception as ApiException?
        return if (apiException != null) apiException.statusCode else -99
    }

    private fun logTaskError(task: Task<*>) {
        // CommonStatusCodes turns the numeric code into its constant name for the log.
        val errorCodeString = CommonStatusCodes.getStatusCodeString(getTaskErrorCode(task))
        LoggerImpl.d(TAG, "TaskError: $errorCodeString")
    }

    /**
     * The two overloads let each game listener type reach the shared poster with the other slot
     * left null.
     */
    private fun toMainThread(result: ResultAPI, listener: ProviderGoogle.GoogleAchievementsListener) {
        toMainThread(result, listener, null)
    }

    private fun toMainThread(result: ResultAPI, listener: ProviderGoogle.GoogleLeaderboardsListener) {
        toMainThread(result, null, listener)
    }

    /**
     * Posting to the main thread puts listener callbacks on the UI thread, whichever thread
     * completed the task.
     */
    private fun toMainThread(result: ResultAPI, achievementsListener: ProviderGoogle.GoogleAchievementsListener?, leaderboardsListener: ProviderGoogle.GoogleLeaderboardsListener?) {
        mainThreadHandler.post {
            achievementsListener?.onAchievementsResult(result)
            leaderboardsListener?.onLeaderboardsResult(result)
        }
    }

    /**
     * Codes are drawn from 0 to 65499, which fits the 16-bit limit that activity request codes
     * must meet. For example, nextInt can return 42, and 42 is returned unchanged.
     */
    private fun generatorRequestCode(): Int {
        val code = SecureRandom().nextInt(65500)
        return if(code < 0) -code else code
    }

    /**
     * Prefixes the log lines written by this provider.
     */
    val TAG: String = AuthV4ProviderGoogle::class.java.simpleName

    /**
     * A one-shot callback for signInSilently. onSuccess receives the account that onConnected
     * accepted after the player id lookup, and onFailure receives no detail.
     */
    interface InternalConnectedListener {
        fun onFailure()

        fun onSuccess(googleSignInAccount: GoogleSignInAccount)
    }
}
