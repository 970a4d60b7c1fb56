@file:Suppress("DEPRECATION") // Robolectric sets the active network through NetworkInfo.

package com.valdario.nextlimit.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.work.NetworkType
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import androidx.work.impl.foreground.SystemForegroundService
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.di.UserPreferencesModule
import com.valdario.nextlimit.core.data.offline.OfflineMapStateStore
import com.valdario.nextlimit.core.data.offline.parseOfflineCatalog
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.DOWNLOADING
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.INDEXING
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.INSTALLED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.QUEUED
import com.valdario.nextlimit.core.model.OfflineMapLifecycle.VERIFYING
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.testing.AppScreen
import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers

/**
 * Offline maps, reached from the app's start as a user would, against the stand-in data server
 * (stubs/), with the downloads run by the WorkManager that the app configures itself.
 */
@RunWith(AppProcessTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class OfflineMapsAppTest {
    /**
     * The served package files lie in data/packages, beside the hosts file the JVM resolves names
     * with.
     */
    private val packages = File(File(System.getProperty("jdk.net.hosts.file")!!).parentFile, "data/packages")
    /** A second region the stand-in serves for this test only, whose release it moves on. */
    private val served = File(packages, "LU-UPD.osm.pbf")

    @After
    fun removeServedRegion() {
        // Removed after the test, so no other test finds this second region served.
        served.delete()
    }

    /**
     * Robolectric leaves ApplicationInfo.processName unset where Android gives the package name, so
     * WorkManager took the app for a secondary process and would run nothing: give it the name, and
     * once the work queued at start is handled, let its scheduler look again.
     */
    private fun mainProcess(app: Application) {
        app.applicationInfo.processName = app.packageName
        val workManager = WorkManagerImpl.getInstance(app)
        // A marker queued on WorkManager's task thread. Once it runs, the work queued at start
        // ahead of it has been handled.
        val drained = CountDownLatch(1)
        workManager.workTaskExecutor.executeOnTaskThread { drained.countDown() }
        // Waits 10 s at most, then fails rather than hang.
        assertTrue(drained.await(10, TimeUnit.SECONDS))
        // With the cached answer cleared, the scheduler asks again and now finds the main process.
        workManager.schedulers.filterIsInstance<GreedyScheduler>().forEach { ReflectionHelpers.setField(it, "mInDefaultProcess", null) }
    }

    /** Plays the system when the phone joins a Wi-Fi network; WorkManager hears of it through its callback. */
    private fun joinWifi(app: Application) {
        val connectivityManager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        // The active network becomes Wi-Fi; before this, Robolectric reports a mobile network.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val wifi = ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            // NOT_METERED is what an UNMETERED constraint needs; INTERNET and VALIDATED make the
            // network usable.
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                .forEach(shadowOf(this)::addCapability)
        }
        connectivity.setNetworkCapabilities(connectivityManager.activeNetwork, wifi)
        // WorkManager's network constraints are fed by these callbacks, so each is told of the new
        // capabilities.
        connectivity.networkCallbacks.forEach { it.onCapabilitiesChanged(connectivityManager.activeNetwork!!, wifi) }
    }

    /** The release of [id] in the catalog the app has cached. */
    private fun cachedRelease(app: Application, id: String) =
        parseOfflineCatalog(File(app.filesDir, "osm/offline/catalog.json").readText())!!.packages.first { it.id == id }

    @Test
    fun regionsDownloadPauseFailOnChecksumInstallUpdateAndDelete() {
        // LU-UPD is served as a copy of FR-TEST, dated 86 400 000 ms (one day) back. Touching it
        // later gives a newer date for the update check to find.
        File(packages, "FR-TEST.osm.pbf").copyTo(served, overwrite = true).setLastModified(System.currentTimeMillis() - 86_400_000)
        val app = RuntimeEnvironment.getApplication()
        mainProcess(app)
        val preferences = UserPreferencesModule.provideUserPreferencesRepository(UserPreferencesModule.provideUserPreferencesDataStore(app))
        runBlocking {
            preferences.update {
                // Automatic updates stay off until the toggle. With Wi-Fi only, downloads on the
                // default mobile network wait.
                it.copy(onboardingCompleted = true, offlineAutomaticUpdatesEnabled = false, offlineUpdateNetworkPolicy = OfflineUpdateNetworkPolicy.WIFI_ONLY)
            }
        }
        // The collector may add from the emitting thread, since Unconfined resumes there; the list
        // is synchronized for that.
        val seen = Collections.synchronizedList(mutableListOf<OfflineMapLifecycle>())
        val watcher = CoroutineScope(Dispatchers.Unconfined).launch {
            // Records every lifecycle FR-TEST passes through, repeats included; distinct() later
            // drops them.
            AppHost().singleton<OfflineMapStateStore>("offlineMapStateStoreProvider").statuses.collect { statuses -> statuses["FR-TEST"]?.lifecycle?.let(seen::add) }
        }
        val screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        screen.click("Réglages")
        assertTrue(screen.scrollTo("Gérer les cartes hors ligne"))
        screen.click("Gérer les cartes hors ligne")
        assertTrue(screen.waitFor("Version", "France") && screen.waitFor("Version", "Luxembourg"))

        // On a mobile network a Wi-Fi-only download waits: pause, resume and cancel act on it.
        screen.click("Télécharger", "France")
        assertTrue(screen.waitFor("En attente", "France"))
        screen.click("Pause", "France")
        assertTrue(screen.waitFor("Téléchargement en pause", "France"))
        screen.click("Reprendre", "France")
        assertTrue(screen.waitFor("En attente", "France"))
        screen.click("Annuler", "France")
        assertTrue(screen.waitFor("Version", "France"))

        // On Wi-Fi, a partial download whose bytes were damaged fails its checksum.
        joinWifi(app)
        val france = cachedRelease(app, "FR-TEST")
        // Named as the download's partial file for this release: FR-TEST and the catalog's
        // generation time in epoch milliseconds. The download goes on from these bytes.
        val partial = File(app.filesDir, "osm/offline/temp/FR-TEST.${france.generatedAt!!.toEpochMilli()}.FR-TEST.osm.pbf.part")
        val bytes = File(packages, "FR-TEST.osm.pbf").readBytes()
        // Half the package with its last byte changed. toByte() wraps 127 to −128, so every value
        // still changes and the checksum can never match.
        partial.apply { parentFile!!.mkdirs() }.writeBytes(bytes.copyOf(bytes.size / 2).apply { this[size - 1] = (this[size - 1] + 1).toByte() })
        screen.click("Télécharger", "France")
        assertTrue(screen.waitFor("somme de contrôle invalide", "France"))

        // Retry downloads it again in the foreground worker, through each step, to installed.
        seen.clear()
        screen.click("Réessayer", "France")
        assertTrue(screen.waitFor("À jour · version ${france.releaseId}", "France"))
        assertEquals(listOf(QUEUED, DOWNLOADING, VERIFYING, INDEXING, INSTALLED), seen.distinct())
        // Drains every recorded service start; nextStartedService gives null once none is left,
        // which ends the sequence.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.component?.className == SystemForegroundService::class.java.name })
        watcher.cancel()

        // Automatic updates: the worker they schedule finds the newer release the stand-in now serves.
        screen.click("Télécharger", "Luxembourg")
        // The release installed now; the update must end on a different one.
        val installed = cachedRelease(app, "LU-UPD").releaseId
        assertTrue(screen.waitFor("À jour · version $installed", "Luxembourg", 30_000))
        // The package now dates from now, a day newer than the copy installed.
        served.setLastModified(System.currentTimeMillis())
        screen.toggle("Mises à jour automatiques")
        assertTrue(
            screen.waitUntil(30_000) {
                screen.rowTexts("Luxembourg").any { it.startsWith("À jour · version ") && !it.endsWith(installed) }
            },
        )
        assertTrue("À jour · version ${cachedRelease(app, "LU-UPD").releaseId}" in screen.rowTexts("Luxembourg"))
        val workManager = WorkManagerImpl.getInstance(app)
        fun updateCheckNetwork() = workManager.getWorkInfosForUniqueWork("offline-map-update-check").get().single().constraints.requiredNetworkType
        // Wi-Fi only maps to UNMETERED. Allowing mobile data maps to CONNECTED.
        assertEquals(NetworkType.UNMETERED, updateCheckNetwork())
        screen.click("Wi-Fi et données mobiles")
        assertTrue(screen.waitUntil { updateCheckNetwork() == NetworkType.CONNECTED })

        screen.click("Supprimer", "France")
        assertTrue(screen.waitFor("Télécharger", "France"))
    }
}
