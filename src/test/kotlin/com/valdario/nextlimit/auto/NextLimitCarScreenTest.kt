package com.valdario.nextlimit.auto

import android.Manifest
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.PaneTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.valdario.nextlimit.R
import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager
import com.valdario.nextlimit.core.data.di.CoreDataModule
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.service.driving.DrivingSessionController
import com.valdario.nextlimit.service.driving.DrivingSessionTerminalStore
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The car screen starts and stops the session through the controller, as the phone does. */
@RunWith(RobolectricTestRunner::class)
class NextLimitCarScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val uiState = MutableStateFlow(DrivingSessionUiState())
    private val screen = NextLimitCarScreen(
        TestCarContext.createCarContext(app),
        DrivingSessionController(
            app,
            AndroidPermissionManager(app),
            CoreDataModule.provideDriveSessionRepository(),
            DrivingSessionTerminalStore(CoreDataModule.provideClock()),
        ),
        object : DrivingSessionUiStateSource {
            override val uiState = this@NextLimitCarScreenTest.uiState
        },
    ).also { ScreenController(it).moveToState(Lifecycle.State.RESUMED) }

    private fun pane() = (screen.onGetTemplate() as PaneTemplate).pane

    private fun status() = pane().rows.single().title.toString()

    private fun action() = pane().actions.single()

    private fun click() {
        action().onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startAsksForPreciseLocationThenStartsAndStopsTheService() {
        assertEquals(app.getString(R.string.android_auto_status_ready), status())
        click()
        assertEquals(app.getString(R.string.android_auto_status_location_permission), status())
        assertEquals(app.getString(R.string.android_auto_action_start), action().title.toString())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        click()
        assertEquals("com.valdario.nextlimit.service.driving.action.START", shadowOf(app).nextStartedService.action)

        uiState.value = DrivingSessionUiState(sessionState = DriveSessionState.ACTIVE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.android_auto_status_active), status())
        click()
        assertEquals("com.valdario.nextlimit.service.driving.action.STOP", shadowOf(app).nextStartedService.action)
    }
}
