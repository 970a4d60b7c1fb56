@file:Suppress("DEPRECATION") // Robolectric sets the active network through NetworkInfo.

package com.valdario.nextlimit.app

import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.service.driving.DrivingForegroundService
import com.valdario.nextlimit.testing.AppScreen
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.time.Duration
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Preconditions set through the app's own objects, and the platform's part that Robolectric leaves
 * to the test: Wi-Fi, the app's process, the services Android runs for the app, GPS fixes.
 */
class AppHost {
    private val application: Application = RuntimeEnvironment.getApplication()
    private var service: ServiceController<DrivingForegroundService>? = null
    private var startId = 0
    private var fixes = 0

    /** One of the app's singletons, as its Hilt component holds it under [field]. */
    @Suppress("UNCHECKED_CAST")
    fun <T> singleton(field: String): T {
        val component = (application as GeneratedComponentManagerHolder).generatedComponent()
        val provider = component.javaClass.getDeclaredField(field).apply { isAccessible = true }.get(component)
        return (provider as Provider<*>).get() as T
    }

    val preferences: UserPreferencesRepository get() = singleton("provideUserPreferencesRepositoryProvider")

    /** Installs region FR-TEST from the stand-in server through the app's offline maps manager. */
    fun installRegion() {
        // Android names the process after the package when the manifest names none; Robolectric
        // leaves it null, and WorkManager runs work only in the app's default process. It asked
        // when the app started: let it ask again.
        application.applicationInfo.processName = application.packageName
        WorkManagerImpl.getInstance(application).schedulers.filterIsInstance<GreedyScheduler>().forEach {
            GreedyScheduler::class.java.getDeclaredField("mInDefaultProcess").apply { isAccessible = true }.set(it, null)
        }
        // Downloads wait for a validated Wi-Fi network by default; Robolectric's is mobile, not validated.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().apply {
                shadowOf(this).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            },
        )
        val manager = singleton<WorkManagerOfflineMapManager>("workManagerOfflineMapManagerProvider")
        runBlocking { manager.refreshCatalog().getOrThrow(); manager.download("FR-TEST").getOrThrow() }
        val deadline = System.currentTimeMillis() + 60_000
        while (manager.statuses.value["FR-TEST"]?.lifecycle != OfflineMapLifecycle.INSTALLED) {
            check(System.currentTimeMillis() < deadline) { "FR-TEST not installed: ${manager.statuses.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Runs the driving service as Android does with what the app asked of it since the last call, and
     * returns it; null when the app asked for nothing. WorkManager's services are left aside.
     */
    fun runStartedService(): DrivingForegroundService? {
        val intent = generateSequence { shadowOf(application).nextStartedService }
            .firstOrNull { it.component?.className == DrivingForegroundService::class.java.name } ?: return null
        val controller = service ?: Robolectric.buildService(DrivingForegroundService::class.java, intent).create()
        service = controller
        controller.withIntent(intent).startCommand(0, ++startId)
        return controller.get()
    }

    /** Ends the service as Android does once it has stopped itself. */
    fun destroyStoppedService() {
        val controller = checkNotNull(service)
        check(shadowOf(controller.get()).isStoppedBySelf) { "the service did not stop itself" }
        controller.destroy()
        service = null
    }

    /**
     * Gives the platform's GPS a fix eastbound on Avenue des Tilleuls (latitude 45.0, see
     * stubs/data/fictional-network.osm) at 50 km/h, [metersBeforeChange] before node 103 where the
     * limit drops from 50 to 30, a second after the previous fix.
     */
    fun fix(screen: AppScreen, metersBeforeChange: Double) {
        if (fixes++ > 0) {
            Thread.sleep(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.0
                // 78 626 m to a degree of longitude at latitude 45, as the importer measures.
                longitude = 1.008 - metersBeforeChange / 78_626.0
                accuracy = 5f
                speed = 50 / 3.6f
                bearing = 90f
                bearingAccuracyDegrees = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        screen.settle()
    }
}
