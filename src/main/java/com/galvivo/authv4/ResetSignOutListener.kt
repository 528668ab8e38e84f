/*
 * Wipes local auth state after a sign-out, whatever its result. It resets the lifecycle, deletes
 * the stored property file, clears AuthV4Impl's setup, IdP-list and agreement flags, empties the
 * IdP list and resets memory, so the next setup starts from scratch.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

internal class ResetSignOutListener: AuthV4.AuthV4SignOutListener {
    override fun onAuthV4SignOut(result: ResultAPI) {
        // A failed sign-out still logs out of every provider before the local state is wiped
        if (result.isFailure()) {
            AuthV4ProviderAdapter.allLogout(ResetLogoutListener())
        }

        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()

        // Both setup flags are cleared, so a later setup call is seen as neither done nor running.
        AuthV4Impl.isSetup = false
        AuthV4Impl.isInProgressSetup = false
        AuthV4Impl.isExecutedGetIDPList = false
        AuthV4Impl.isExecutedAgreement = false
        AuthV4Impl.idpList.clear()
        AuthV4Impl.memoryReset()
    }
}
