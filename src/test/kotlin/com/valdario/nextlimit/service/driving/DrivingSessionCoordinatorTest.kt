/*
 * Runs a driving session end to end under Robolectric, with the coordinator, announcement
 * pipeline, offline OSM provider and location source built from the same module providers and
 * concrete classes the app uses. Before each test, a small fictional road network is converted to
 * PBF and imported into an offline dataset. GPS fixes then go in through the shadow
 * LocationManager. Suspend calls on the coordinator run on the shared session scope through
 * settle, while the test thread pumps the main looper and starts Robolectric's TTS by hand. The
 * tests check session state, terminal events, spoken text, audio focus and provider health, and
 * tearDown cancels the scope after each test.
 */
package com.valdario.nextlimit.service.driving

import android.Manifest
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.di.CoreDataModule
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetImportRequest
import com.valdario.nextlimit.provider.osm.OfflineDrivingAssistService
import com.valdario.nextlimit.provider.osm.OsmProviderModule
import com.valdario.nextlimit.provider.osm.OsmSpeedLimitProvider
import com.valdario.nextlimit.provider.osm.confidence.DrivingConfidenceCalculator
import com.valdario.nextlimit.provider.osm.debug.AndroidOsmDebugLogger
import com.valdario.nextlimit.provider.osm.eta.TravelTimeEstimator
import com.valdario.nextlimit.provider.osm.matching.StatefulMapMatcher
import com.valdario.nextlimit.provider.osm.rules.CountrySpeedRulesRegistry
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.AndroidRoadSegmentStore
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter
import crosby.binary.file.BlockOutputStream
import crosby.binary.osmosis.OsmosisSerializer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.openstreetmap.osmosis.xml.common.CompressionMethod
import org.openstreetmap.osmosis.xml.v0_6.XmlReader
import org.robolectric.shadows.ShadowSystemClock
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
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimit
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
    /**
     * Every Android-backed component below gets this same application, so permissions, location
     * requests, TTS, audio focus and DataStore files all share one Robolectric sandbox.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    private val dispatchers = DefaultDispatcherProvider()
    private val clock = CoreDataModule.provideClock()
    private val repository = CoreDataModule.provideDriveSessionRepository()
    /**
     * One scope runs the UI aggregator, the pipeline, the coordinator and every settle block;
     * tearDown cancels it so no collector outlives its test.
     */
    private val scope = DrivingRuntimeModule.provideDrivingCoordinatorScope(dispatchers)
    private val osmConfiguration = OsmProviderModule.provideDrivingAssistConfiguration()
    /**
     * The same store instance goes to the service, the map matcher and the horizon analyzer.
     */
    private val roadStore = AndroidRoadSegmentStore(context)
    private val provider = OsmSpeedLimitProvider(
        OfflineDrivingAssistService(
            roadStore,
            StatefulMapMatcher(roadStore),
            OsmProviderModule.provideHorizonAnalyzer(
                roadStore, resolver(), DrivingConfidenceCalculator(), osmConfiguration, EmptyDynamicRoadDataSource, clock,
            ),
            TravelTimeEstimator(),
            OsmProviderModule.provideDecelerationAdvisor(),
            osmConfiguration,
            dispatchers,
            AndroidOsmDebugLogger(),
            EmptyDynamicRoadDataSource,
        ),
    )
    /**
     * Tests feed it only live fixes from the shadow LocationManager; the trace reader is wired in
     * but not exercised here.
     */
    private val locationSource = ReplayableLocationSource(
        AndroidLocationSource(context, clock, dispatchers),
        AndroidTraceDocumentReader(context, dispatchers),
        clock,
        dispatchers,
    )
    /**
     * The muted-until state read in the mute test comes from this store, which the pipeline, UI
     * aggregator and coordinator also hold.
     */
    private val runtimeStore = DrivingRuntimeModule.provideRuntimeStore(
        DataStoreDrivingSessionRuntimeStore(DrivingRuntimeModule.provideDrivingSessionDataStore(context)),
    )
    private val terminalStore = DrivingSessionTerminalStore(clock)
    /**
     * The audio coordinator and the pipeline both receive this one engine, so focus handling and
     * speech act on the same TTS instance.
     */
    private val speechEngine = AndroidSpeechEngine(AndroidTextToSpeechGatewayFactory(context), dispatchers)
    /**
     * The coordinator also receives this aggregator, and the change-ahead test reads road name,
     * limit and location quality from it.
     */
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
            // A store on its own file, as UserPreferencesModule opens it (its delegate is per process).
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
    /**
     * A getter, so each read queries the most recent TTS instance again; before any engine exists
     * it yields an empty list.
     */
    private val spoken get() = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()
    /**
     * Remembers which TTS instance pumpUntil has already initialised, so onInit fires once per
     * instance.
     */
    private var startedTts: TextToSpeech? = null

    @Before
    fun setUp() {
        // Without French declared available, the engine could not use the locale whose phrases
        // isChangeTo30 matches.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRANCE)
        importFictionalNetwork()
    }

    @After
    fun tearDown() {
        scope.cancel()
    }

    @Test
    fun startIsRefusedWithoutPreciseLocation() {
        // Coarse location only; the coordinator requires the precise permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)

        assertEquals(DrivingSessionOperationResult.Failed(DomainError.PermissionDenied), settle { coordinator.startSession() })
        assertEquals(DriveSessionState.IDLE, coordinator.sessionState.value)
        assertEquals(DomainError.PermissionDenied, coordinator.terminalEvent.value?.error)
        // The refused start leaves no GPS request registered.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())

        // The session's source, refused while the permission is missing, starts once it is granted.
        assertTrue(runCatching { settle { locationSource.start() } }.isFailure)
        grantPrecise()
        settle { locationSource.start() }
        assertFalse(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun changeAheadIsSpokenOnceWhileAudioFocusIsHeld() {
        grantPrecise()
        // Starting with fine location granted goes straight to ACTIVE.
        assertEquals(DrivingSessionOperationResult.Started(DriveSessionState.ACTIVE), settle { coordinator.startSession() })

        // Eastbound on Avenue des Tilleuls (50) at 36 km/h, 95 m before node 103 where it drops to
        // 30: outside the 80 m lead window.
        fixBefore(node103Meters = 95.0, ageSeconds = 1.5)
        // Waits until the first fix has been matched to the 50 segment and reached the UI state.
        pumpUntil { uiState.uiState.value.currentLimit == SpeedLimit(50) }
        assertEquals("Avenue des Tilleuls", uiState.uiState.value.roadName)
        assertEquals(LocationQuality.GOOD, uiState.uiState.value.locationQuality)

        // The zone is announced first; stepping the main looper one task at a time stops right
        // after speak, before Robolectric's TTS reports the utterance done.
        pumpUntil(oneTaskAtATime = true) { spoken.isNotEmpty() }
        // Focus is requested and not yet abandoned while the utterance has not been reported done.
        assertNotNull(audioManager.lastAudioFocusRequest)
        assertNull(audioManager.lastAbandonedAudioFocusRequest)
        // Normal pumping lets the shadow TTS finish the utterance, after which focus is released.
        pumpUntil { audioManager.lastAbandonedAudioFocusRequest != null }

        // 1.5 s later, 75 m before: inside the window, and confirmed by the sighting at 95 m.
        fixBefore(node103Meters = 75.0, ageSeconds = 0.0)
        // A fix at 75 m is inside the 80 m window, so the drop to 30 is now announced.
        pumpUntil { spoken.any(::isChangeTo30) }
        // Half a second more gives a duplicate announcement time to appear before the count is
        // checked.
        pumpFor(millis = 500)
        assertEquals(1, spoken.count(::isChangeTo30))
    }

    @Test
    fun muteSilencesAndStopEndsWhatARestartWouldRecover() {
        grantPrecise()
        settle { coordinator.startSession() }
        settle { coordinator.muteAnnouncements() }
        // Muting persists a non-null mutedUntil in the runtime store.
        assertNotNull(settle { runtimeStore.state.first().mutedUntil })

        fixBefore(node103Meters = 95.0, ageSeconds = 1.5)
        fixBefore(node103Meters = 75.0, ageSeconds = 0.0)
        // The snapshot shows the change to 30 was detected, so the empty spoken list below comes
        // from muting and not from a missed change.
        pumpUntil { repository.latestSnapshot.value?.nextChange?.speedLimit == SpeedLimit(30) }
        pumpFor(millis = 500)
        assertTrue(spoken.isEmpty())

        // A service destroyed by the system releases the session but keeps it requested, so its
        // sticky restart recovers it.
        settle { coordinator.release() }
        assertEquals(DriveSessionState.IDLE, coordinator.sessionState.value)
        // Because release keeps the session requested, recovery brings it back to ACTIVE.
        assertEquals(DrivingSessionOperationResult.Recovered(DriveSessionState.ACTIVE), settle { coordinator.recoverIfRequested() })

        assertEquals(DrivingSessionOperationResult.Stopped, settle { coordinator.stopSession() })
        assertEquals(DriveSessionState.IDLE, coordinator.sessionState.value)
        // Stopping removes the GPS request and leaves the provider UNAVAILABLE.
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
        assertEquals(ProviderHealth.UNAVAILABLE, provider.health.value)
        // Unlike release, stop clears the request, so a later recovery finds nothing.
        assertEquals(DrivingSessionOperationResult.NothingToRecover, settle { coordinator.recoverIfRequested() })
    }

    /**
     * Accepts either phrasing by prefix only, so wording after the number does not affect the
     * match.
     */
    private fun isChangeTo30(text: String) = text.startsWith("Limitation à 30") || text.startsWith("Passage à 30")

    private fun grantPrecise() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    private fun resolver() = SpeedLimitResolver(CountrySpeedRulesRegistry(), EmptyDynamicRoadDataSource, clock)

    /**
     * runBlocking because the import is a suspend call; the XML network under stubs is first
     * serialised to PBF in the cache directory, then imported into a SQLite file under filesDir.
     */
    private fun importFictionalNetwork() = runBlocking {
        val pbf = File(context.cacheDir, "FR-TEST.osm.pbf")
        val serializer = OsmosisSerializer(BlockOutputStream(pbf.outputStream())).apply { configOmit(true) }
        XmlReader(File("stubs/data/fictional-network.osm"), false, CompressionMethod.None).apply { setSink(serializer) }.run()
        val dataset = File(context.filesDir, "osm/datasets/FR-TEST.sqlite")
        // The trailing empty lambda ignores whatever the importer reports while it runs.
        PbfOfflineDatasetImporter(dispatchers, clock, resolver()).import(
            OfflineDatasetImportRequest("FR-TEST", listOf("FR"), pbf.name, pbf.path, dataset.path, null, null),
        ) {}
    }

    /** A GPS fix heading east at 10 m/s, [node103Meters] before node 103, taken [ageSeconds] ago. */
    private fun fixBefore(node103Meters: Double, ageSeconds: Double) {
        // The reference taken before the fix lets the final wait detect a new snapshot by
        // identity.
        val fixes = repository.latestSnapshot.value
        // Robolectric delivers a fix only past the request's minimum interval on the monotonic clock.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        locationManager.simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 45.0
                // Node 103 sits at longitude 1.0080 on latitude 45; for 95 m, 95 / 78715 ≈
                // 0.001207 degrees, giving about 1.006793, just west of the node.
                longitude = 1.0080 - node103Meters / METERS_PER_DEGREE_OF_LONGITUDE
                accuracy = 4f
                // 10 m/s is 36 km/h, and a bearing of 90 degrees points east toward node 103.
                speed = 10f
                bearing = 90f
                bearingAccuracyDegrees = 5f
                // Wall-clock and monotonic timestamps are both backdated by the same age: 1.5 s
                // becomes 1500 ms and 1.5e9 ns, so the fix's age is the same on either clock.
                time = System.currentTimeMillis() - (ageSeconds * 1000).toLong()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() - (ageSeconds * 1e9).toLong()
            },
        )
        // Each fix is matched before the next one, as on the road.
        pumpUntil { repository.latestSnapshot.value !== fixes }
    }

    /** Runs [block] on the session scope while the test thread plays the main looper. */
    private fun <T> settle(block: suspend () -> T): T {
        // async on the session scope runs the block on the scope's dispatcher, while this thread
        // keeps the main looper moving for any main-thread work the block waits on.
        val result = scope.async { block() }
        pumpUntil { result.isCompleted }
        // Returns the value, or rethrows the block's exception if it failed.
        return result.getCompleted()
    }

    private fun pumpFor(millis: Long) {
        // Measured in real wall-clock time, since the looper is pumped continuously until then.
        val end = System.currentTimeMillis() + millis
        pumpUntil { System.currentTimeMillis() > end }
    }

    private fun pumpUntil(oneTaskAtATime: Boolean = false, condition: () -> Boolean) {
        // Each wait gets 10 s of real time; past that, check throws with "timed out" instead of
        // hanging the test.
        val deadline = System.currentTimeMillis() + 10_000
        val looper = shadowOf(Looper.getMainLooper())
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Robolectric's engine never reports its start by itself.
            ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== startedTts }?.let {
                // Initialising a new TTS instance once, before running looper tasks, lets engine
                // setup complete as it would on a device.
                startedTts = it
                shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS)
            }
            // Single-task stepping lets a test stop right after a particular task, such as speak,
            // but only while tasks are pending; otherwise all due tasks are run.
            if (oneTaskAtATime && !looper.isIdle) looper.runOneTask() else looper.idle()
            // The short sleep gives work on other dispatcher threads time to progress between
            // looper turns.
            Thread.sleep(2)
        }
    }

    private companion object {
        /**
         * Roughly the length of one degree of longitude at latitude 45, the latitude every fix
         * uses.
         */
        const val METERS_PER_DEGREE_OF_LONGITUDE = 78_715.0
    }
}
