/*
 * Imports a small fictional OSM network into an SQLite dataset and checks what the offline
 * driving-assist service reports for location fixes on it. The service is built from the same
 * module providers the app uses. The import must run first: the XML is converted to PBF with
 * Osmosis, then PbfOfflineDatasetImporter writes the dataset file. Fixes go through
 * OsmSpeedLimitProvider, and each one waits for the next snapshot on its flow. All fixes in a test
 * share the `seconds` counter, so their timestamps keep rising 2 s apart.
 */
package com.valdario.nextlimit.provider.osm

import android.app.Application
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.offline.OfflineDatasetValidator
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetImportRequest
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.core.model.VehicleLocation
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
import java.time.Instant
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.openstreetmap.osmosis.xml.common.CompressionMethod
import org.openstreetmap.osmosis.xml.v0_6.XmlReader
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Import of the fictional network, then fixes on it, through the objects as the app's component joins them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OsmProviderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val dispatchers = DefaultDispatcherProvider()
    private val clock = Clock { Instant.now() }
    private val configuration = OsmProviderModule.provideDrivingAssistConfiguration()
    private val store = AndroidRoadSegmentStore(context)
    /**
     * The map matcher gets the same store instance as the service, so both read the one dataset.
     */
    private val service = OfflineDrivingAssistService(
        store,
        StatefulMapMatcher(store),
        OsmProviderModule.provideHorizonAnalyzer(
            store, resolver(), DrivingConfidenceCalculator(), configuration, EmptyDynamicRoadDataSource, clock,
        ),
        TravelTimeEstimator(),
        OsmProviderModule.provideDecelerationAdvisor(),
        configuration,
        dispatchers,
        AndroidOsmDebugLogger(),
        EmptyDynamicRoadDataSource,
    )
    private val provider = OsmSpeedLimitProvider(service)
    /**
     * The importer writes to this path. The validator checks it after a good import, and the last
     * test expects it absent after a failed one.
     */
    private val dataset = File(context.filesDir, "osm/datasets/FR-TEST.sqlite")
    /**
     * Starts at 0 in each test, because JUnit makes a new instance per test method, so a test's
     * first fix is stamped 10:00:02.
     */
    private var seconds = 0L

    /**
     * Each call builds a new resolver, so the importer and the horizon analyzer each hold their
     * own instance.
     */
    private fun resolver() = SpeedLimitResolver(CountrySpeedRulesRegistry(), EmptyDynamicRoadDataSource, clock)

    private fun import(osm: File) = runBlocking {
        val pbf = File(context.cacheDir, "FR-TEST.osm.pbf")
        // configOmit(true) leaves out the per-entity user, changeset and version metadata, which
        // the test XML does not carry.
        val serializer = OsmosisSerializer(BlockOutputStream(pbf.outputStream())).apply { configOmit(true) }
        XmlReader(osm, false, CompressionMethod.None).apply { setSink(serializer) }.run()
        PbfOfflineDatasetImporter(dispatchers, clock, resolver()).import(
            OfflineDatasetImportRequest("FR-TEST", listOf("FR"), pbf.name, pbf.path, dataset.path, null, null),
        ) {}
    }

    /** A fix 2 s after the last one, at 36 km/h; what the provider shows for it. */
    private fun fix(latitude: Double, longitude: Double, bearing: Double): SpeedLimitSnapshot = runBlocking {
        seconds += 2
        // Starting undispatched means the collector is already waiting on the flow before
        // onLocation runs.
        val snapshot = async(start = CoroutineStart.UNDISPATCHED) { provider.snapshots.first() }
        provider.onLocation(
            VehicleLocation(latitude, longitude, 5.0, 10.0, bearing, Instant.parse("2026-01-01T10:00:00Z").plusSeconds(seconds)),
        )
        // If no snapshot arrives within 10 s, the test fails instead of hanging.
        withTimeout(10_000) { snapshot.await() }
    }

    @Test
    fun importedNetworkGivesTaggedLimitsAndTheChangeAhead() {
        val result = import(File("stubs/data/fictional-network.osm"))
        // Checks the written file against the schema version that the import itself reports.
        assertTrue(OfflineDatasetValidator().validate(dataset, "FR-TEST", result.schemaVersion))

        // Eastbound on Avenue des Tilleuls (50), 314 m before node 103 where it drops to 30.
        val avenue = fix(45.0, 1.0040, 90.0)
        assertEquals(SpeedLimit(50), avenue.currentSpeedLimit)
        assertEquals(SpeedLimitSource.OSM_EXPLICIT, avenue.currentSpeedLimitSource)
        assertEquals("1001:0:f", avenue.roadPosition?.segmentId)
        // This fix is 0.00025° further east. At latitude 45° that is about 78,700 m × 0.00025 ≈
        // 19.7 m, so the 314 m to node 103 drops to about 294 m, which is within the 1 m tolerance
        // of 294.9.
        val moving = fix(45.0, 1.00425, 90.0)
        assertEquals(SpeedLimit(30), moving.nextChange?.speedLimit)
        assertEquals("1002:0:f", moving.nextChange?.roadPosition?.segmentId)
        assertEquals(294.9, moving.nextChange!!.distanceMeters, 1.0)

        // Rue de la Gare is one-way southbound: only its forward segment exists.
        runBlocking { provider.stop() }
        // Heading 180 runs with the one-way street, so the fix matches its forward segment.
        val southbound = fix(44.9990, 1.0140, 180.0)
        assertEquals("1004:0:f", southbound.roadPosition?.segmentId)
        assertEquals(SpeedLimit(30), southbound.currentSpeedLimit)
        runBlocking { provider.stop() }
        // Same point, but heading 0 runs against the one-way street; with no segment for that
        // direction, no current limit is given.
        val northbound = fix(44.9990, 1.0140, 0.0)
        assertNull(northbound.currentSpeedLimit)

        // Allée des Jardins has no maxspeed: the French legal default for living streets.
        runBlocking { provider.stop() }
        // The snapshot is ignored here; the service's state is read instead because it holds the
        // full SpeedLimitInfo, including the 0.55 confidence for a legal default.
        fix(44.9960, 1.0155, 90.0)
        assertEquals(
            SpeedLimitInfo(SpeedLimit(20), SpeedLimitSource.LEGAL_DEFAULT, ProviderConfidence(0.55)),
            service.state.value?.currentSpeedLimit,
        )
    }

    @Test
    fun fixesOffTheMapKeepFadingTheLastAnswer() {
        import(File("stubs/data/fictional-network.osm"))
        val start = Instant.parse("2026-01-01T10:00:00Z")
        // Calls the service directly rather than the provider and uses millisecond offsets, so
        // gaps shorter than a second can be given.
        fun at(longitude: Double, millis: Long) = runBlocking {
            service.updatePosition(VehicleLocation(45.0, longitude, 5.0, 10.0, 90.0, start.plusMillis(millis)))
        }
        // A fresh answer on the avenue sets the last known limit that the next fixes fall back on.
        assertFalse(at(1.0040, 0).currentSpeedLimitIsLastKnown)

        // Far from every road, then again 500 ms later at the same place.
        assertTrue(at(1.0500, 2_000).currentSpeedLimitIsLastKnown)
        // Longitude 1.0500 is 0.046° east of the avenue, about 3.6 km away. A second off-map fix
        // 500 ms later still reports the last known limit.
        assertTrue(at(1.0500, 2_500).currentSpeedLimitIsLastKnown)
    }

    @Test
    fun pbfWithoutDrivableWayFails() {
        // The only way is tagged footway, so the import is left with no road segment.
        val osm = File(context.cacheDir, "footpath.osm").apply {
            writeText(
                """<osm version="0.6"><node id="1" version="1" lat="45.0" lon="1.0"/>""" +
                    """<node id="2" version="1" lat="45.001" lon="1.0"/>""" +
                    """<way id="1" version="1"><nd ref="1"/><nd ref="2"/><tag k="highway" v="footway"/></way></osm>""",
            )
        }
        val error = assertThrows(IllegalStateException::class.java) { import(osm) }
        assertEquals("PBF contains no usable road segment", error.message)
        assertFalse(dataset.exists())
    }
}
