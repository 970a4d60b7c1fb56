/*
 * Plays a car host against the app's car service. It checks what the manifest exposes, opens a
 * session and its top screen through the app-testing controllers, and drives the pane's one action
 * through three states. The test sees state only as the PaneTemplates the screen returns; showing
 * and waitFor poll them, answering the speech engine's init and idling the main looper on each
 * pass. click hands back the service intent the action started, and the test delivers it to a
 * Robolectric DrivingForegroundService, so start and stop run through a real service instance. The
 * fine location grant and an imported offline dataset must exist before the start click that leads
 * to the active state.
 */
package com.valdario.nextlimit.auto

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.car.app.AppInfo
import androidx.car.app.CarAppService
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.PaneTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.valdario.nextlimit.R
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.di.CoreDataModule
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.domain.OfflineDatasetImportRequest
import com.valdario.nextlimit.provider.osm.rules.CountrySpeedRulesRegistry
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver
import com.valdario.nextlimit.provider.osm.storage.PbfOfflineDatasetImporter
import com.valdario.nextlimit.service.driving.DrivingForegroundService
import crosby.binary.file.BlockOutputStream
import crosby.binary.osmosis.OsmosisSerializer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.openstreetmap.osmosis.xml.common.CompressionMethod
import org.openstreetmap.osmosis.xml.v0_6.XmlReader
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The car host's path: the injected car app service, its session and screen (app-testing plays the
 * host), starting and stopping a real session through the driving foreground service.
 */
@RunWith(RobolectricTestRunner::class)
class NextLimitCarScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created through Robolectric so onCreate has run before the host-facing calls in the test.
     */
    private val service = Robolectric.buildService(NextLimitCarAppService::class.java).create().get()
    /**
     * Plays the host's side; its TestScreenManager records the screens the session pushes.
     */
    private val carContext = TestCarContext.createCarContext(app)
    /**
     * Assigned in the test only after the session exists, so pane() and click() fail if called
     * earlier.
     */
    private lateinit var screen: ScreenController
    /**
     * Remembers the engine instance already told it started, so each new instance receives exactly
     * one onInit.
     */
    private var startedTts: TextToSpeech? = null

    /**
     * The last returned template is what a host would display. The cast fails if the screen
     * returns any other template type.
     */
    private fun pane() = (screen.templatesReturned.last() as PaneTemplate).pane

    /**
     * True when the pane's one row and one action show the given strings. single() throws if the
     * pane holds more or fewer.
     */
    private fun showing(status: Int, action: Int): Boolean {
        // Robolectric's speech engine never reports its start by itself.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { tts ->
            if (startedTts !== tts) shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
            startedTts = tts
        }
        // Runs posted main-thread work, including template invalidations, so the next pane()
        // reflects it.
        shadowOf(Looper.getMainLooper()).idle()
        val pane = pane()
        return pane.rows.single().title.toString() == app.getString(status) &&
            pane.actions.single().title.toString() == app.getString(action)
    }

    /**
     * Polls for up to 10 s at 20 ms intervals. On timeout the assertEquals calls below report the
     * texts actually shown instead of a bare false.
     */
    private fun waitFor(status: Int, action: Int) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!showing(status, action) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(app.getString(status), pane().rows.single().title.toString())
        assertEquals(app.getString(action), pane().actions.single().title.toString())
    }

    private fun click(): Intent? {
        // The callback's methods all keep their defaults; only the click delivery matters here.
        pane().actions.single().onClickDelegate!!.sendClick(object : OnDoneCallback {})
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService removes the intent it returns, so each call sees only services
        // started since the previous one, and null when none was started.
        return shadowOf(app).nextStartedService
    }

    /** The stand-in's map, imported as the offline maps installer does, so the session has a road network. */
    private fun installFictionalNetwork() = runBlocking {
        // The XML network file under stubs/data is converted into a PBF in the cache dir, since
        // the importer reads PBF.
        val pbf = File(app.cacheDir, "FR-TEST.osm.pbf")
        val serializer = OsmosisSerializer(BlockOutputStream(pbf.outputStream())).apply { configOmit(true) }
        XmlReader(File("stubs/data/fictional-network.osm"), false, CompressionMethod.None).apply { setSink(serializer) }.run()
        // The path the importer fills, which is also where the installed dataset is looked for.
        val dataset = File(app.filesDir, "osm/datasets/FR-TEST.sqlite")
        val clock = CoreDataModule.provideClock()
        // The resolver gets the empty dynamic road source and the app's clock. The trailing empty
        // lambda discards the importer's callback.
        PbfOfflineDatasetImporter(DefaultDispatcherProvider(), clock, SpeedLimitResolver(CountrySpeedRulesRegistry(), EmptyDynamicRoadDataSource, clock))
            .import(OfflineDatasetImportRequest("FR-TEST", listOf("FR"), pbf.name, pbf.path, dataset.path, null, null)) {}
    }

    @Test
    fun startsAndStopsADriveFromTheCarHost() {
        // What a host reads before it binds: the service by its action, the API level, the template use.
        val found = app.packageManager.queryIntentServices(Intent(CarAppService.SERVICE_INTERFACE).setPackage(app.packageName), 0)
        // Exactly one service in the package must answer the car app service action.
        assertEquals(NextLimitCarAppService::class.java.name, found.single().serviceInfo.name)
        // The minimum API level read through AppInfo must be 7.
        assertEquals(7, AppInfo.create(service).minCarAppApiLevel)
        val metaData = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA).metaData
        // The car application meta-data entry must point at automotive_app_desc.
        assertEquals(R.xml.automotive_app_desc, metaData.getInt("com.google.android.gms.car.application"))
        // This debug build is debuggable, so any host is accepted.
        assertTrue(service.createHostValidator().isValidHost(HostInfo("com.example.carhost", 10_123)))
        // Moving the session to CREATED makes it create its first screen, which lands on the
        // TestScreenManager's stack.
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // The top screen is resumed so that it starts returning templates.
        screen = ScreenController(carContext.getCarService(TestScreenManager::class.java).top)
            .moveToState(Lifecycle.State.RESUMED)
        waitFor(R.string.android_auto_status_ready, R.string.android_auto_action_start)

        // Without the location grant, the start click starts no service and the pane moves to the
        // permission status.
        assertNull(click())
        waitFor(R.string.android_auto_status_location_permission, R.string.android_auto_action_start)

        // Both the grant and the dataset must be in place before the next click for it to reach
        // the active state.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        installFictionalNetwork()
        // The click's intent builds the service; create() and startCommand with start id 1 then
        // deliver it as the system would.
        val driving = Robolectric.buildService(DrivingForegroundService::class.java, click()).create().startCommand(0, 1)
        waitFor(R.string.android_auto_status_active, R.string.android_auto_action_stop)

        // The stop click's intent goes to the same service instance with start id 2.
        driving.withIntent(click()).startCommand(0, 2)
        waitFor(R.string.android_auto_status_ready, R.string.android_auto_action_start)
        // The service must have ended itself, not merely shown the ready state again.
        assertTrue(shadowOf(driving.get()).isStoppedBySelf)
    }
}
