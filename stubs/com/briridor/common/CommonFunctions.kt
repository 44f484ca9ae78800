// Stands in for the maker's common library (com.briridor.common), which is not part of this source.
// Sign-in and licence stand-in: no network, no stored keys. The licence answer ALWAYS refuses;
// nothing here can make it 1 (authenticated).
package com.briridor.common

import android.content.Context
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.repository.interfaces.IEventRepository
import com.briridor.common.repository.interfaces.ISettingsRepository
import com.briridor.common.utility.Logger

object CommonFunctions {
    /** Authentication codes as the callers read them: 1 authenticated (never given), 0/4 not registered, 2/3 no valid licence. */
    private const val NOT_REGISTERED = 0
    private const val NO_VALID_LICENCE = 2

    @Volatile
    private var registrationAttempted = false

    /** Sets up the application context holder and the local repositories. */
    fun initializeBriridorCommonComponents(context: Context) {
        GlobalAppContext.getInstance(context)
        ISettingsRepository.getInstance(context)
        IEventRepository.getInstance(context)
    }

    /** Sign-in stand-in: no network call, the keys are not kept, and it never throws. */
    fun registerBriridorCommonComponents(context: Context, publicKey: String, privateKey: String, userId: String, externalDeviceId: String?) {
        registrationAttempted = true
        Logger.i("Common components registration requested (local stand-in, no licence server)")
    }

    /** Licence-server answer: always a refusal, never 1. */
    fun checkBriridorCommonComponentsAuthenticationStatus(context: Context): Int =
        if (registrationAttempted) NO_VALID_LICENCE else NOT_REGISTERED

    fun releaseBriridorCommonComponents(context: Context) {
        registrationAttempted = false
        Logger.i("Common components released")
    }
}
