@file:Suppress("DEPRECATION") // Robolectric sets the active network through NetworkInfo.

package com.valdario.nextlimit.app

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.greedy.GreedyScheduler
import com.valdario.nextlimit.MainActivity
import com.valdario.nextlimit.core.data.offline.WorkManagerOfflineMapManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.service.driving.DrivingForegroundService
import com.valdario.nextlimit.testing.AppScreen
import dagger.hilt.internal.GeneratedComponentManagerHolder
import java.time.Duration
import java.util.Locale
import javax.inject.Provider
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A user's drive, from the app's start: region FR-TEST installed from the stand-in server, onboarding
 * done, precise location granted, the session started from the dashboard and the service run as
 * Android runs it, then GPS fixes on Avenue des Tilleuls (stubs/data/fictional-network.osm) given to
 * the platform's location manager. Robolectric plays the platform: Wi-Fi, GPS and the TTS engine.
 */
class AppDrive {
    private val application: Application = RuntimeEnvironment.getApplication()
    private val locations = shadowOf(application.getSystemService(LocationManager::class.java))
    lateinit var screen: AppScreen

    private val host = AppHost()

    /** One of the app's singletons, as its Hilt component holds it under [field]. */
    fun <T> singleton(field: String): T = host.singleton(field)

    /** Installs FR-TEST through the app's offline maps manager, as the Offline maps screen does. */
    fun installRegion() = host.installRegion()

    /** Opens the app as a user who finished onboarding and granted precise location, and starts a drive. */
    fun startFromDashboard() {
        val preferences = singleton<UserPreferencesRepository>("provideUserPreferencesRepositoryProvider")
        runBlocking { preferences.update { it.copy(onboardingCompleted = true, autoOpenDrivingScreen = true) } }
        shadowOf(application).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        locations.setLocationEnabled(true)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        screen = AppScreen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        shadowOf(application).clearStartedServices() // WorkManager's, for the download notification
        screen.click("Démarrer la session")
        val start = checkNotNull(shadowOf(application).nextStartedService) { "No service started" }
        Robolectric.buildService(DrivingForegroundService::class.java, start).create().startCommand(0, 1)
        // The speech engine starts with the session; the platform engine reports its start.
        val deadline = System.currentTimeMillis() + 10_000
        while (ShadowTextToSpeech.getLastTextToSpeechInstance() == null) {
            check(System.currentTimeMillis() < deadline) { "Speech engine not created" }
            screen.settle(1)
        }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        screen.settle()
    }

    /** What the app has spoken so far. */
    fun spoken(): List<String> =
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    /**
     * A GPS fix eastbound on Avenue des Tilleuls (latitude 45.0) [metersBeforeChange] before node
     * 103, where the limit drops from 50 to 30; then 0.8 s pass, with the main thread running.
     */
    fun fix(metersBeforeChange: Double, kph: Double) {
        locations.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.0
                longitude = 1.008 - metersBeforeChange / METERS_PER_DEGREE_OF_LONGITUDE
                accuracy = 5f
                speed = (kph / 3.6).toFloat()
                bearing = 90f
                bearingAccuracyDegrees = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        val end = System.currentTimeMillis() + FIX_INTERVAL_MILLIS
        while (System.currentTimeMillis() < end) screen.settle(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FIX_INTERVAL_MILLIS))
    }

    private companion object {
        const val FIX_INTERVAL_MILLIS = 800L
        /** At latitude 45, as the importer measures (haversine, R = 6 371 000 m). */
        const val METERS_PER_DEGREE_OF_LONGITUDE = 78_626.0
    }
}
