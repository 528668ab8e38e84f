/*
 * Holds one process-wide sign-in state, made of the current HiveAccount and the latest config
 * JSON, and relays each lifecycle event to every registered listener in the order they were added.
 * The setup and initialize callbacks store the config and stamp a vidType on the current account,
 * so whichever runs last decides that value. Sign-in replaces the account, saves it through
 * Property, and only then notifies listeners; getRecentHiveAccount reads that saved copy back.
 * Sign-out and reset change the in-memory account but leave the saved copy as it is.
 */
package com.galvivo.standalone

import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import java.io.Serializable
import org.json.JSONObject

object HiveLifecycle {

    // Callers use both the property and getAccount()/setAccount().
    @get:JvmName("accountValue") @set:JvmName("accountAssign")
    var account = HiveAccount()
    fun getAccount(): HiveAccount = account
    fun setAccount(account: HiveAccount) { this.account = account }
    var isStandAlone = true

    private var hiveConfigProviders: JSONObject? = null
    /**
     * A plain list, so a listener registered twice receives each event twice, and one unregister
     * call removes only one of those entries.
     */
    private val hiveLifecycleList = ArrayList<HiveLifecycleListener>()
    var isSetup = false
    var isInitialize = false

    interface HiveLifecycleListener {
        fun onSetupFinished() {}
        fun onInitializeFinished() {}
        fun onSignIn(hiveAccount: HiveAccount) {}
        fun onSignOut() {}
        fun onProcessUri(uri: String) {}
        fun onReset() {}
    }

    open class HiveAccount: DataModel(), Serializable {
        companion object {
            /**
             * Java serialization rejects stored bytes whose UID differs, so changing this value
             * makes previously saved recent accounts fail to load, and getRecentHiveAccount then
             * returns null.
             */
            private const val serialVersionUID = 35228372852124L
        }

        open var vid: String? = null
        open var uid: String? = null
        open var did: String? = null
        open var accessToken: String? = null
        open var vidType: String? = "v0"
        open var uidSession: String? = null

        /**
         * Restores every field to its initializer value, including vidType "v0", unlike onSignOut
         * which clears only part of the account.
         */
        internal fun reset() {
            vid = null
            uid = null
            did = null
            accessToken = null
            vidType = "v0"
            uidSession = null
        }
    }

    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.add(listener)
    }

    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    fun onSetupFinished(hiveConfigProviders: JSONObject) {
        isSetup = true
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders
        // Mutates the current account object, so a later onSignIn that installs a new HiveAccount
        // discards this value unless the caller passes it in again.
        account.vidType = "v4"

        for (listener in hiveLifecycleList) {
            listener.onSetupFinished()
        }
    }

    fun onInitializeFinished(hiveConfigProviders: JSONObject) {
        isInitialize = true
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders
        account.vidType = "v1"

        for (listener in hiveLifecycleList) {
            listener.onInitializeFinished()
        }
    }

    /**
     * Builds a fresh account from the arguments, so omitted values become null and vidType falls
     * back to "v0", even after setup or initialize has set "v4" or "v1".
     */
    fun onSignIn(
        vid: String? = null,
        uid: String? = null,
        did: String? = null,
        accessToken: String? = null,
        vidType: String? = "v0",
        uidSession: String? = null
    ) {
        HiveAccount().let {  hiveAccount ->
            hiveAccount.vid = vid
            hiveAccount.uid = uid
            hiveAccount.did = did
            hiveAccount.accessToken = accessToken
            hiveAccount.vidType = vidType
            hiveAccount.uidSession = uidSession

            onSignIn(hiveAccount)
        }
    }

    fun onSignIn(hiveAccount: HiveAccount) {

        // Replaces the reference, so anyone still holding the previous account keeps the old
        // object; the account is saved before listeners run, so they can already read it back.
        account = hiveAccount

        Property.INSTANCE.setValue(hlcKey_recentHiveAccount,
                Android.serialize(account)
        )

        Property.INSTANCE.writeProperties()

        for (listener in hiveLifecycleList) {
            listener.onSignIn(hiveAccount)
        }
    }

    /**
     * did and vidType survive sign-out, and the saved recent account is not cleared.
     */
    fun onSignOut() {

        account.vid = null
        account.uid = null
        account.accessToken = null
        account.uidSession = null

        for (listener in hiveLifecycleList) {
            listener.onSignOut()
        }
    }

    fun onProcessUri(uri: String) {
        for (listener in hiveLifecycleList) {
            listener.onProcessUri(uri)
        }
    }

    fun onReset() {
        account.reset()

        for (listener in hiveLifecycleList) {
            listener.onReset()
        }
    }

    fun getHiveConfigProviders(): JSONObject? {
        return hiveConfigProviders
    }

    fun setHiveConfigProviders(hiveConfigProviders: JSONObject?) {
        HiveLifecycle.hiveConfigProviders = hiveConfigProviders
    }

    /**
     * Returns null when no value is stored, when the stored value does not deserialize to a
     * HiveAccount, or when reading or deserializing throws.
     */
    internal fun getRecentHiveAccount(): HiveAccount? {
        return try {
            val value = Property.INSTANCE.getValue(hlcKey_recentHiveAccount)
            if (value == null) {
                null
            } else {
                val resultObject = Android.deserialize(value)

                if (resultObject is HiveAccount) {
                    resultObject
                } else {
                    null
                }
            }
        } catch(e: Exception) {
            null
        }
    }
}
