/*
 * Car app service entry point: Hilt injects the driving-session controller and UI state source
 * into its fields, and each new car session is handed those same two objects. The host validator
 * depends on the app's debuggable flag, so only release builds restrict which hosts may connect.
 */
package com.valdario.nextlimit.auto

import android.content.pm.ApplicationInfo
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.service.driving.DrivingSessionController
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject

@AndroidEntryPoint
class NextLimitCarAppService : Hilt_NextLimitCarAppService() {

    @Inject
    lateinit var sessionController: DrivingSessionController

    @Inject
    lateinit var sessionUiStateSource: DrivingSessionUiStateSource

    // Debuggable builds accept any host.
    override fun createHostValidator(): HostValidator {
        return if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            // Release builds accept only hosts in the car app library's allowlist.
            HostValidator.Builder(this)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        // A fresh session is built per call, but every session shares the injected controller and
        // state source.
        return NextLimitCarSession(
            sessionController = sessionController,
            sessionUiStateSource = sessionUiStateSource,
        )
    }
}
