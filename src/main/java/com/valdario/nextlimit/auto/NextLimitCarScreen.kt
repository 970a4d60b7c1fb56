/*
 * Renders the single car pane and keeps it in step with the driving session. A coroutine tied to
 * the screen lifecycle collects UI state while the screen is started, stores the session state and
 * calls invalidate. The host then asks onGetTemplate again, which turns the stored state and last
 * start result into a pane through carSessionPresentation. Button clicks call the controller and
 * also invalidate, so a start failure appears at once instead of waiting for a state update.
 */
package com.valdario.nextlimit.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.OnClickListener
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.valdario.nextlimit.R
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.service.driving.DrivingSessionController
import com.valdario.nextlimit.service.driving.DrivingSessionStartResult
import kotlinx.coroutines.launch

internal class NextLimitCarScreen(
    carContext: CarContext,
    private val sessionController: DrivingSessionController,
    private val sessionUiStateSource: DrivingSessionUiStateSource,
) : Screen(carContext) {

    /**
     * Set only by a START click, and cleared on STOP or whenever the collected state leaves IDLE,
     * so an old failure message does not come back after a session has run.
     */
    private var lastStartResult: DrivingSessionStartResult? = null
    /**
     * Seeded from the current value so the first template is right before the collector delivers
     * anything.
     */
    private var sessionState: DriveSessionState =
        sessionUiStateSource.uiState.value.sessionState

    init {
        lifecycleScope.launch {
            // Collection stops when the screen drops below STARTED and begins again when it is
            // started again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                sessionUiStateSource.uiState.collect { uiState ->
                    sessionState = uiState.sessionState
                    if (sessionState != DriveSessionState.IDLE) {
                        lastStartResult = null
                    }
                    invalidate()
                }
            }
        }
    }

    override fun onGetTemplate(): Template {
        val presentation = carSessionPresentation(sessionState, lastStartResult)
        val paneBuilder = Pane.Builder()
            .addRow(
                Row.Builder()
                    .setTitle(carContext.getString(presentation.statusText))
                    .addText(carContext.getString(R.string.android_auto_description))
                    .build()
            )

        // STOPPING and ERROR give no action, so the pane then has no button.
        presentation.action?.let { action ->
            paneBuilder.addAction(action.toCarAction())
        }

        return PaneTemplate.Builder(paneBuilder.build())
            .setHeader(
                Header.Builder()
                    .setTitle(carContext.getString(R.string.android_auto_title))
                    .setStartHeaderAction(Action.APP_ICON)
                    .build()
            )
            .build()
    }

    private fun CarSessionAction.toCarAction(): Action =
        Action.Builder()
            .setTitle(carContext.getString(titleText))
            .setFlags(Action.FLAG_PRIMARY)
            .setOnClickListener(
                OnClickListener {
                    when (this) {
                        // The result is kept so the next template can show a start failure while
                        // the state is still idle.
                        CarSessionAction.START -> lastStartResult = sessionController.startSession()
                        CarSessionAction.STOP -> {
                            lastStartResult = null
                            sessionController.stopSession()
                        }
                    }
                    invalidate()
                }
            )
            .build()
}
