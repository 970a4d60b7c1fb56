/*
 * Runs the offline map flow over HTTP with real objects wired by hand: a catalog repository, a
 * state store, an installer that downloads, validates and imports PBF packages, and a WorkManager
 * whose worker factory hands those same instances to workers. A test refreshes the catalog, may
 * plant a partial download where the installer resumes from, then asks the manager to download. It
 * polls the state store until the region is INSTALLED or FAILED. Checks cover the lifecycle
 * sequence, installed metadata, the dataset file, removal of the partial file, and deletion.
 * Connectivity is set to validated Wi-Fi before WorkManager is built, so the download's network
 * condition is met.
 */
@file:Suppress("DEPRECATION") // Robolectric sets the active network through NetworkInfo.

package com.valdario.nextlimit.core.data.offline

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.impl.TestWorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.google.gson.JsonParser
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.di.CoreDataModule
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.core.data.road.FileDynamicRoadDataRepository
import com.valdario.nextlimit.core.data.road.WorkManagerDynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetActivationNotifier
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.DOWNLOADING
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.INDEXING
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.INSTALLED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.VERIFYING
import com.valdario.nextlimit.core.model.OfflineMapStatus
import com.valdario.nextlimit.provider.osm.rules.CountrySpeedRulesRegistry
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter
import java.io.File
import java.util.Collections
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Offline maps against the running stand-in server (stubs/), with the objects joined as the app's
 * component joins them and the downloads run by WorkManager.
 */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dispatchers = DefaultDispatcherProvider()
    /**
     * Real wall-clock time, which is why the deletion check overwrites updatedAt before comparing.
     */
    private val clock = Clock { Instant.now() }
    /**
     * The same endpoint the app's module provides, so requests go where the app's would.
     */
    private val endpoint = CoreDataModule.provideOfflineDataEndpoint()
    private val catalogRepository = OfflineCatalogRepository(context, endpoint, dispatchers)
    private val stateStore = OfflineMapStateStore(context, dispatchers, clock)
    /**
     * The activation notifier does nothing, so an install triggers nothing beyond the installer
     * itself.
     */
    private val installer = OfflineDatasetInstaller(
        context,
        HttpDatasetPackageSource(endpoint, dispatchers),
        PbfOfflineDatasetImporter(
            dispatchers, clock, SpeedLimitResolver(CountrySpeedRulesRegistry(), EmptyDynamicRoadDataSource, clock),
        ),
        object : OfflineDatasetActivationNotifier {
            override suspend fun datasetsChanged() = Unit
        },
        OfflineDatasetValidator(),
        dispatchers,
        clock,
    )
    /**
     * The store the app opens; the manager and the worker factory both receive it.
     */
    private val preferences = UserPreferencesModule.provideUserPreferencesRepository(
        UserPreferencesModule.provideUserPreferencesDataStore(context),
    )
    /**
     * The worker factory's lambdas name manager and syncScheduler, which are declared further
     * down. They run only when a worker is created, which happens after construction has finished.
     */
    private val workManager: WorkManager = run {
        // Downloads wait for a validated Wi-Fi network by default; Robolectric's is mobile, not validated.
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        // Sets the legacy NetworkInfo view to a connected Wi-Fi network.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val wifi = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        // Capabilities are attached to whatever activeNetwork now returns, so the capability-based
        // view also reports validated Wi-Fi.
        connectivity.setNetworkCapabilities(connectivityManager.activeNetwork, wifi)
        // The dynamic-sync slot calls error(), so any attempt to build that worker fails loudly,
        // since no test here runs such a sync.
        val configuration = Configuration.Builder()
            .setWorkerFactory(
                NextLimitWorkerFactory(
                    { installer }, { stateStore }, { manager }, { preferences }, { error("no dynamic sync") },
                    { syncScheduler }, { FileDynamicRoadDataRepository(context, dispatchers) },
                ),
            )
            // Robolectric names no default process; without one WorkManager runs nothing here.
            .setDefaultProcessName(Application.getProcessName())
            .build()
        // The test implementation runs on the configuration's executor; it is never installed as
        // the process-wide instance.
        TestWorkManagerImpl(context, configuration, WorkManagerTaskExecutor(configuration.taskExecutor))
    }
    private val syncScheduler = WorkManagerDynamicRoadDataSyncScheduler(workManager, CoreDataModule.provideRoadDataEndpoint())
    /**
     * Enqueues through the workManager above, so downloads run on the same installer and state
     * store the test inspects.
     */
    private val manager = WorkManagerOfflineMapManager(
        workManager, catalogRepository, stateStore, installer, preferences, syncScheduler,
    )
    private val dataset = File(context.filesDir, "osm/datasets/FR-TEST.sqlite")
    /**
     * The package as the server hands it out, found beside the hosts file named by
     * jdk.net.hosts.file. The !! fails fast if that property is not set.
     */
    private val served = File(File(System.getProperty("jdk.net.hosts.file")!!).parentFile, "data/packages/FR-TEST.osm.pbf")

    /** Where the installer looks for a partial download of the catalog's FR-TEST release. */
    private fun partialFile(): File {
        // Needs a refreshed catalog, as both download tests do first.
        val release = catalogRepository.resolvePackage("FR-TEST").generatedAt!!.toEpochMilli()
        // The release part is generatedAt in epoch millis. For example, 1000 gives
        // FR-TEST.1000.FR-TEST.osm.pbf.part.
        return File(context.filesDir, "osm/offline/temp/FR-TEST.$release.FR-TEST.osm.pbf.part")
    }

    /** Downloads through WorkManager until the region is installed or failed, keeping every lifecycle seen. */
    private fun download(): List<OfflineMapLifecycle> {
        // Synchronized because the collector and the test thread can touch the list at the same
        // time.
        val seen = Collections.synchronizedList(mutableListOf<OfflineMapLifecycle>())
        // Unconfined collects on whichever thread emits, with no dispatch hop.
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            stateStore.statuses.collect { statuses -> statuses["FR-TEST"]?.lifecycle?.let(seen::add) }
        }
        // getOrThrow turns a failed request into a test error right away instead of a 60 s wait.
        runBlocking { manager.download("FR-TEST").getOrThrow() }
        val deadline = System.currentTimeMillis() + 60_000
        // The main looper is idled on each pass, so work WorkManager posts there keeps running.
        while (stateStore.statuses.value["FR-TEST"]?.lifecycle !in setOf(INSTALLED, OfflineMapLifecycle.FAILED)) {
            // The statuses are put in the message, so a hang shows where the region stopped.
            check(System.currentTimeMillis() < deadline) { "Download did not end: ${stateStore.statuses.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        watcher.cancel()
        // distinct keeps the first occurrence in order, so repeated emissions of the same
        // lifecycle count once.
        return seen.distinct()
    }

    @Test
    fun catalogRefreshesAndIsKeptWhenNotModified() = runBlocking {
        val first = catalogRepository.refresh()
        assertEquals("FR-TEST", catalogRepository.resolvePackage("FR-TEST").name)
        // refresh returns the same catalog it publishes.
        assertEquals(first, catalogRepository.catalog.value)

        // A 304 keeps the cached copy: a name changed in it survives the second refresh.
        val cache = File(context.filesDir, "osm/offline/catalog.json")
        val payload = cache.readText()
        // The plain replace relies on the cached file holding compact JSON with no spaces around
        // the colon.
        cache.writeText(payload.replace("\"name\":\"FR-TEST\"", "\"name\":\"Cached\""))
        catalogRepository.refresh()
        assertEquals("Cached", catalogRepository.resolvePackage("FR-TEST").name)

        // One package that breaks a rule voids the whole catalog.
        val broken = JsonParser.parseString(payload).asJsonObject.apply {
            // The appended package is a copy of the first one with only its id changed.
            getAsJsonArray("packages").add(
                getAsJsonArray("packages")[0].asJsonObject.deepCopy().apply { addProperty("id", "fr-bad") },
            )
        }
        // Checked on the untouched payload first, so the null below comes from the added package
        // alone.
        assertNotNull(parseOfflineCatalog(payload))
        assertNull(parseOfflineCatalog(broken.toString()))
    }

    @Test
    fun regionResumesVerifiesIndexesInstallsAndDeletes() {
        runBlocking { catalogRepository.refresh() }
        val bytes = served.readBytes()
        // Half of the served bytes, written where the installer resumes from.
        partialFile().apply { parentFile!!.mkdirs() }.writeBytes(bytes.copyOf(bytes.size / 2))

        // dropWhile ignores whatever came before DOWNLOADING; from there the order must be exact.
        assertEquals(listOf(DOWNLOADING, VERIFYING, INDEXING, INSTALLED), download().dropWhile { it != DOWNLOADING })
        val offlinePackage = catalogRepository.resolvePackage("FR-TEST")
        val status = stateStore.statuses.value.getValue("FR-TEST")
        assertEquals(offlinePackage.releaseId, status.installedVersion)
        assertNull(status.error)
        val metadata = runBlocking { installer.installedMetadata() }.single()
        assertEquals(offlinePackage.releaseId, metadata.releaseId)
        // The checksum matches the served file, so the resumed half plus the fetched rest rebuilt
        // it byte for byte.
        assertEquals(served.sha256(), metadata.checksumSha256)
        assertTrue(dataset.isFile)
        // A successful install leaves no partial file behind.
        assertFalse(partialFile().exists())

        runBlocking { manager.delete("FR-TEST").getOrThrow() }
        assertFalse(dataset.exists())
        assertTrue(runBlocking { installer.installedMetadata() }.isEmpty())
        // After deletion only the region id stays. updatedAt is forced to EPOCH because the clock
        // makes it differ on every run.
        assertEquals(OfflineMapStatus("FR-TEST"), stateStore.statuses.value.getValue("FR-TEST").copy(updatedAt = Instant.EPOCH))
    }

    @Test
    fun corruptResumedDownloadFailsOnChecksumAndLeavesNoDataset() {
        runBlocking { catalogRepository.refresh() }
        // The first half with one byte changed after the header: only a resumed download keeps it.
        val bytes = served.readBytes()
        // The last byte is raised by one with wraparound; for example 127 becomes -128 after
        // toByte.
        val half = bytes.copyOf(bytes.size / 2).apply { this[size - 1] = (this[size - 1] + 1).toByte() }
        partialFile().apply { parentFile!!.mkdirs() }.writeBytes(half)

        // The returned lifecycles are not used; only the final status matters here.
        download()
        val status = stateStore.statuses.value.getValue("FR-TEST")
        assertEquals(OfflineMapLifecycle.FAILED, status.lifecycle)
        assertEquals(OfflineMapError.CHECKSUM_MISMATCH, status.error)
        assertFalse(dataset.exists())
        // The partial file is removed on failure too, so a retry does not resume from the same bad
        // bytes.
        assertFalse(partialFile().exists())
        assertTrue(runBlocking { installer.installedMetadata() }.isEmpty())
    }
}
