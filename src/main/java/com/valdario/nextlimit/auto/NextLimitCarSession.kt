/*
 * Car session that opens on one screen, handing it the session's car context plus the controller
 * and state source the session was built with; every screen it creates shares those two objects.
 */
package com.valdario.nextlimit.auto

import android.content.Intent
import androidx.car.app.Screen
import androidx.car.app.Session
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.service.driving.DrivingSessionController

internal class NextLimitCarSession(
    private val sessionController: DrivingSessionController,
    private val sessionUiStateSource: DrivingSessionUiStateSource,
) : Session() {
    override fun onCreateScreen(intent: Intent): Screen {
        return NextLimitCarScreen(
            carContext = carContext,
            sessionController = sessionController,
            sessionUiStateSource = sessionUiStateSource,
        )
    }
}
