/*
 * Launches MainActivity the way the platform does and checks which first screen the stored
 * onboarding flag leads to. It also checks that startup enqueues the road data bootstrap with the
 * application's own worker factory. Expected texts come from the app's resources, so changes to
 * the wording do not break the assertions.
 */
package com.valdario.nextlimit

import androidx.work.WorkManager
import com.valdario.nextlimit.core.data.di.userPreferencesDataStore
import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.feature.dashboard.R as DashboardR
import com.valdario.nextlimit.feature.onboarding.R as OnboardingR
import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.testing.AppScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/** The app started as Android starts it: NextLimitApplication, then MainActivity. */
@RunWith(AppProcessTestRunner::class)
class AppStartTest {
    private val app = RuntimeEnvironment.getApplication() as NextLimitApplication

    private fun launch() = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())

    @Test
    fun firstLaunchShowsTheOnboardingsFirstStep() {
        val screen = launch()
        // The first step is shown as progress 1 of 6, so adding or removing an onboarding step
        // changes this expectation.
        assertTrue(screen.waitFor(app.getString(OnboardingR.string.onboarding_anticipation_title)))
        assertTrue(app.getString(OnboardingR.string.onboarding_progress, 1, 6) in screen.texts())
    }

    @Test
    fun completedOnboardingOpensTheDashboard() {
        // The flag is written to the app's own preferences DataStore before the activity is built,
        // so the first screen already reads onboarding as done.
        runBlocking {
            DataStoreUserPreferencesRepository(app.userPreferencesDataStore)
                .update { it.copy(onboardingCompleted = true) }
        }
        val screen = launch()
        assertTrue(screen.waitFor(app.getString(DashboardR.string.dashboard_start)))
        assertTrue(screen.texts().none { it == app.getString(OnboardingR.string.onboarding_anticipation_title) })
    }

    @Test
    fun dynamicRoadDataBootstrapIsEnqueuedThroughTheAppsWorkerFactory() {
        val workManager = WorkManager.getInstance(app)
        // assertSame requires the exact factory instance the application holds, not an equal or
        // default one.
        assertSame(app.workerFactory, workManager.configuration.workerFactory)
        // Exactly one unique work item under this name must exist after startup.
        assertEquals(1, workManager.getWorkInfosForUniqueWork("dynamic-road-data-bootstrap").get().size)
    }
}
