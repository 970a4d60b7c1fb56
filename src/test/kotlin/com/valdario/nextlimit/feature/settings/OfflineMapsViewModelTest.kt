/*
 * Builds the real offline map stack (a test WorkManager, catalog repository, state store, dataset
 * installer with the PBF importer, preferences and the road-data sync scheduler) and drives
 * OfflineMapsViewModel through one region's lifecycle. Tests seed a status straight into
 * OfflineMapStateStore, act through the view model, then poll uiState with awaitRow, because
 * DataStore, WorkManager and the store work on their own threads. A second test checks the
 * offlineMapsUiState mapping by itself, with no I/O.
 */
package com.valdario.nextlimit.feature.settings

import android.app.Application
import androidx.work.Configuration
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.di.CoreDataModule
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.core.data.offline.HttpDatasetPackageSource
import com.valdario.nextlimit.core.data.offline.OfflineCatalogRepository
import com.valdario.nextlimit.core.data.offline.OfflineDatasetInstaller
import com.valdario.nextlimit.core.data.offline.OfflineDatasetValidator
import com.valdario.nextlimit.core.data.offline.OfflineMapStateStore
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineUpdateScheduler
import com.valdario.nextlimit.core.data.road.WorkManagerDynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetActivationNotifier
import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.FAILED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.INSTALLED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.NOT_INSTALLED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.PAUSED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.QUEUED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.UPDATE_AVAILABLE
import com.valdario.nextlimit.core.model.OfflineMapStatus
import com.valdario.nextlimit.core.model.OfflinePackage
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.provider.osm.rules.CountrySpeedRulesRegistry
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The offline maps row through its view model and the app's offline manager, against the
 * stand-in server (stubs/). Robolectric's network is not Wi-Fi, so queued downloads wait there.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class OfflineMapsViewModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dispatchers = DefaultDispatcherProvider()
    /**
     * Follows the wall clock.
     */
    private val clock = Clock { Instant.now() }
    /**
     * Taken from the app's DI module and shared by the catalog repository and the package source.
     */
    private val endpoint = CoreDataModule.provideOfflineDataEndpoint()
    /**
     * Holds each region's status; both the manager and seed write to it.
     */
    private val stateStore = OfflineMapStateStore(context, dispatchers, clock)
    /**
     * Built by the app's DataStore module on the Robolectric context rather than on a temporary
     * file.
     */
    private val preferences = UserPreferencesModule.provideUserPreferencesRepository(
        UserPreferencesModule.provideUserPreferencesDataStore(context),
    )
    /**
     * A test WorkManager with a default process name, whose task executor wraps the
     * configuration's executor.
     */
    private val workManager = Configuration.Builder().setDefaultProcessName(Application.getProcessName()).build()
        .let { TestWorkManagerImpl(context, it, WorkManagerTaskExecutor(it.taskExecutor)) }
    /**
     * Shared by the manager and the view model.
     */
    private val syncScheduler = WorkManagerDynamicRoadDataSyncScheduler(workManager, CoreDataModule.provideRoadDataEndpoint())
    private val manager = WorkManagerOfflineMapManager(
        workManager,
        OfflineCatalogRepository(context, endpoint, dispatchers),
        stateStore,
        OfflineDatasetInstaller(
            context,
            HttpDatasetPackageSource(endpoint, dispatchers),
            PbfOfflineDatasetImporter(
                dispatchers, clock, SpeedLimitResolver(CountrySpeedRulesRegistry(), EmptyDynamicRoadDataSource, clock),
            ),
            object : OfflineDatasetActivationNotifier {
                // Dataset changes are ignored here.
                override suspend fun datasetsChanged() = Unit
            },
            OfflineDatasetValidator(),
            dispatchers,
            clock,
        ),
        preferences,
        syncScheduler,
    )
    /**
     * Collects uiState on an unconfined scope of its own, cancelled in tearDown.
     */
    private val collector = CoroutineScope(Dispatchers.Unconfined)

    /**
     * An unconfined test dispatcher on Main makes viewModelScope work start at once.
     */
    @Before fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After fun tearDown() {
        collector.cancel()
        Dispatchers.resetMain()
    }

    /**
     * Polls every 20 ms for up to 10 s (10_000_000_000 ns) until loading has ended and the FR-TEST
     * row has the given lifecycle; on timeout check throws IllegalStateException carrying the last
     * state.
     */
    private fun OfflineMapsViewModel.awaitRow(lifecycle: OfflineMapLifecycle): OfflineRegionUiState {
        val deadline = System.nanoTime() + 10_000_000_000
        while (true) {
            val state = uiState.value
            val row = state.regions.firstOrNull { it.id == "FR-TEST" }
            if (!state.loading && row?.lifecycle == lifecycle) return row
            check(System.nanoTime() < deadline) { "FR-TEST never $lifecycle: $state" }
            Thread.sleep(20)
        }
    }

    /**
     * Replaces whatever the store held for that region, blocking until the write is done.
     */
    private fun seed(status: OfflineMapStatus) = runBlocking { stateStore.update(status.regionId) { status } }

    @Test
    fun rowMovesThroughTheLifecycleItsActionsOffer() {
        // A download that failed earlier: Retry downloads again and clears the error.
        seed(OfflineMapStatus("FR-TEST", FAILED, error = OfflineMapError.NETWORK))
        // Built after seeding, so its first load shows FAILED.
        val viewModel = OfflineMapsViewModel(manager, preferences, WorkManagerOfflineUpdateScheduler(workManager), syncScheduler)
        collector.launch { viewModel.uiState.collect {} }
        viewModel.awaitRow(FAILED)
        viewModel.download("FR-TEST")
        // The row is QUEUED with no error left from the failed attempt.
        assertNull(viewModel.awaitRow(QUEUED).error)

        viewModel.pause("FR-TEST")
        viewModel.awaitRow(PAUSED)
        viewModel.resume("FR-TEST")
        viewModel.awaitRow(QUEUED)
        viewModel.cancel("FR-TEST")
        // Cancelling a queued download with nothing installed leaves NOT_INSTALLED.
        viewModel.awaitRow(NOT_INSTALLED)

        // An installed region with a newer release: cancelling the update keeps the installed one.
        seed(OfflineMapStatus("FR-TEST", UPDATE_AVAILABLE, installedVersion = "20250101.000000-0badc0de"))
        // Seeding while the view model runs replaces the previous NOT_INSTALLED state.
        viewModel.awaitRow(UPDATE_AVAILABLE)
        viewModel.download("FR-TEST")
        // While the update waits in the queue, the row still shows the installed version.
        assertEquals("20250101.000000-0badc0de", viewModel.awaitRow(QUEUED).installedVersion)
        // An update check while the newer release waits leaves the queued download as it is.
        runBlocking { manager.checkForUpdates() }.getOrThrow()
        // Read straight from the store, not the view model, so it reflects the manager's own
        // write.
        assertEquals(QUEUED, stateStore.statuses.value.getValue("FR-TEST").lifecycle)
        viewModel.cancel("FR-TEST")
        // Because a version is installed, cancelling the update goes back to INSTALLED, not
        // NOT_INSTALLED.
        viewModel.awaitRow(INSTALLED)
        viewModel.delete("FR-TEST")
        // Deleting clears the installed version as well as the lifecycle.
        assertNull(viewModel.awaitRow(NOT_INSTALLED).installedVersion)
    }

    @Test
    fun catalogPackagesSharingAnIdGiveOneRow() {
        // Two packages with the same id that differ only in size.
        val offlinePackage = OfflinePackage("FR-TEST", "Test", listOf("FR"), file = "FR-TEST.osm.pbf", checksumFile = "FR-TEST.osm.pbf.sha256", size = 1)
        val catalog = OfflineCatalog(1, packages = listOf(offlinePackage, offlinePackage.copy(size = 2)))

        // A pure mapping: no catalog fetch, no statuses, default preferences.
        val rows = offlineMapsUiState(catalog, emptyMap(), UserPreferences(), loading = false, error = false).regions

        // One row with size 2: of the duplicates, the later package is the one shown.
        assertEquals(listOf("FR-TEST" to 2L), rows.map { it.id to it.sizeBytes })
    }
}
