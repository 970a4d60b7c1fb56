package com.valdario.nextlimit.service.driving

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusController
import com.valdario.nextlimit.core.data.audio.AndroidAudioFocusGatewayFactory
import com.valdario.nextlimit.core.data.location.AndroidLocationSource
import com.valdario.nextlimit.core.data.location.AndroidTraceDocumentReader
import com.valdario.nextlimit.core.data.location.ReplayableLocationSource
import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager
import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.core.data.speech.AndroidSpeechEngine
import com.valdario.nextlimit.core.data.speech.AndroidTextToSpeechGatewayFactory
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DriveSessionStateMachine
import com.valdario.nextlimit.core.domain.testing.FakeSpeedLimitProvider
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * A session through the coordinator, the announcement pipeline and the real engines, wired as the
 * checked-in Dagger component wires them; the platform (GPS, TTS, audio focus) is Robolectric's.
 */
@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class DrivingSessionCoordinatorTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    // TODO(offline): DefaultDispatcherProvider, CoreDataModule's clock and repository once they build.
    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Main.immediate
        override val default = Dispatchers.Default
        override val io = Dispatchers.IO
    }
    private val clock = Clock { Instant.now() }
    private val repository = object : DriveSessionRepository {
        private val machine = DriveSessionStateMachine()
        override val sessionState = MutableStateFlow(DriveSessionState.IDLE)
        override val latestSnapshot = MutableStateFlow<SpeedLimitSnapshot?>(null)
        override val lastAnnouncement = MutableStateFlow<Announcement?>(null)
        override suspend fun transitionTo(state: DriveSessionState) {
            sessionState.value = machine.transition(sessionState.value, state)
        }
        override suspend fun updateSnapshot(snapshot: SpeedLimitSnapshot) { latestSnapshot.value = snapshot }
        override suspend fun recordAnnouncement(announcement: Announcement) { lastAnnouncement.value = announcement }
    }

    private val scope = DrivingRuntimeModule.provideDrivingCoordinatorScope(dispatchers)
    private val provider = FakeSpeedLimitProvider()
    private val locationSource = ReplayableLocationSource(
        AndroidLocationSource(context, clock, dispatchers),
        AndroidTraceDocumentReader(context, dispatchers),
        clock,
        dispatchers,
    )
    private val runtimeStore = DrivingRuntimeModule.provideRuntimeStore(
        DataStoreDrivingSessionRuntimeStore(DrivingRuntimeModule.provideDrivingSessionDataStore(context)),
    )
    private val terminalStore = DrivingSessionTerminalStore(clock)
    private val speechEngine = AndroidSpeechEngine(AndroidTextToSpeechGatewayFactory(context), dispatchers)
    private val uiState = DrivingSessionUiStateAggregator(
        DrivingSessionUiInputs(repository, locationSource, provider, runtimeStore, terminalStore),
        clock,
        scope,
    )
    private val coordinator = DrivingSessionCoordinator(
        repository,
        locationSource,
        provider,
        AndroidPermissionManager(context),
        runtimeStore,
        DrivingAnnouncementPipeline(
            DrivingRuntimeModule.provideSpeedAnnouncementEngine(),
            DrivingRuntimeModule.provideCurrentSpeedLimitAnnouncementEngine(),
            DrivingRuntimeModule.provideOverspeedAnnouncementEngine(),
            DrivingRuntimeModule.provideSafetyZoneAnnouncementEngine(),
            DrivingRuntimeModule.provideReleaseAnnouncementEngine(),
            AudioAnnouncementCoordinator(AndroidAudioFocusController(AndroidAudioFocusGatewayFactory(context)), speechEngine),
            speechEngine,
            DataStoreUserPreferencesRepository(
                PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("user_preferences") },
            ),
            runtimeStore,
            repository,
            terminalStore,
            clock,
            scope,
        ),
        terminalStore,
        uiState,
        clock,
        scope,
    )

    private val locationManager = shadowOf(context.getSystemService(LocationManager::class.java))
    private val audioManager = shadowOf(context.getSystemService(AudioManager::class.java))
    private val spoken get() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
    private var startedTts: TextToSpeech? = null

    @Before
    fun setUp() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
    }

    @After
    fun tearDown() {
        scope.cancel()
    }

    @Test
    fun startIsRefusedWithoutPreciseLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

        assertEquals(DrivingSessionOperationResult.Failed(DomainError.PermissionDenied), settle { coordinator.startSession() })
        assertEquals(DriveSessionState.IDLE, coordinator.sessionState.value)
        assertEquals(DomainError.PermissionDenied, coordinator.terminalEvent.value?.error)
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun changeAheadIsSpokenOnceWhileAudioFocusIsHeld() {
        grantPrecise()
        assertEquals(DrivingSessionOperationResult.Started(DriveSessionState.ACTIVE), settle { coordinator.startSession() })

        driveAt(15.0)
        pumpUntil { provider.latestLocation.value != null && uiState.uiState.value.locationQuality == LocationQuality.GOOD }
        publishChangeAhead()
        pumpUntil { uiState.uiState.value.distanceToNextLimit == 115.0 }
        assertEquals(SpeedLimit(70), uiState.uiState.value.currentLimit)

        // Stepping the main looper one task at a time stops right after speak, before TTS reports done.
        pumpUntil(oneTaskAtATime = true) { spoken.isNotEmpty() }
        assertNotNull(audioManager.lastAudioFocusRequest)
        assertNull(audioManager.lastAbandonedAudioFocusRequest)
        pumpUntil { audioManager.lastAbandonedAudioFocusRequest != null }
        assertEquals(1, spoken.size)
        assertTrue(spoken.single().contains("50"))
    }

    @Test
    fun muteSilencesTheNextChangeAndStopReturnsToIdle() {
        grantPrecise()
        settle { coordinator.startSession() }
        settle { coordinator.muteAnnouncements() }
        assertNotNull(settle { runtimeStore.state.first().mutedUntil })

        driveAt(15.0)
        pumpUntil { provider.latestLocation.value != null }
        publishChangeAhead()
        pumpUntil { repository.latestSnapshot.value?.nextChange?.distanceMeters == 115.0 }
        pumpFor(millis = 500)
        assertTrue(spoken.isEmpty())

        assertEquals(DrivingSessionOperationResult.Stopped, settle { coordinator.stopSession() })
        assertEquals(DriveSessionState.IDLE, coordinator.sessionState.value)
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(ProviderHealth.UNAVAILABLE, provider.health.value)
        assertTrue(settle { !runtimeStore.state.first().sessionRequested })
    }

    private fun grantPrecise() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun driveAt(metersPerSecond: Double) {
        locationManager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 48.85
                longitude = 2.35
                accuracy = 4f
                speed = metersPerSecond.toFloat()
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
    }

    /** A 70 → 50 change seen at 130 m, then one second later at 115 m: inside the 120 m lead window. */
    private fun publishChangeAhead() {
        val now = Instant.now()
        listOf(130.0 to now.minusSeconds(1), 115.0 to now).forEach { (distance, observedAt) ->
            val road = RoadPosition("way:1:0:f", "Rue des Tilleuls")
            val confident = ProviderConfidence(0.9)
            provider.publish(
                SpeedLimitSnapshot(
                    currentSpeedLimit = SpeedLimit(70),
                    // A last-known current limit keeps the current-limit engine quiet.
                    currentSpeedLimitIsLastKnown = true,
                    upcomingChanges = listOf(SpeedLimitChange(SpeedLimit(50), distance, confident, road)),
                    roadPosition = road,
                    confidence = confident,
                    providerHealth = ProviderHealth.READY,
                    observedAt = observedAt,
                ),
            )
            pumpUntil { repository.latestSnapshot.value?.observedAt == observedAt }
        }
    }

    /** Runs [block] on the session scope while the test thread plays the main looper. */
    private fun <T> settle(block: suspend () -> T): T {
        val result = scope.async { block() }
        pumpUntil { result.isCompleted }
        return result.getCompleted()
    }

    private fun pumpFor(millis: Long) {
        val end = System.currentTimeMillis() + millis
        pumpUntil { System.currentTimeMillis() > end }
    }

    private fun pumpUntil(oneTaskAtATime: Boolean = false, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Robolectric's engine never reports its start by itself.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== startedTts }?.let {
                startedTts = it
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            if (oneTaskAtATime && !looper.isIdle) looper.runOneTask() else looper.idle()
            Thread.sleep(2)
        }
    }
}
