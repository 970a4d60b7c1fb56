/*
 * Uses AppDrive to give GPS fixes on Avenue des Tilleuls. A moving fix must not offer the report
 * button, and a standstill fix must offer it. The saved report must carry the limit and segment of
 * that position.
 */
package com.valdario.nextlimit.app

import com.valdario.nextlimit.testing.AppProcessTestRunner
import com.valdario.nextlimit.core.data.road.FileCommunityReportRepository
import com.valdario.nextlimit.core.model.CommunityReportType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** A community report from the driving screen, on Avenue des Tilleuls. */
@RunWith(AppProcessTestRunner::class)
class CommunityReportAppTest {
    @Test
    fun reportIsOfferedAndSavedOnlyAtAStandstill() {
        val drive = AppDrive()
        drive.installRegion()
        drive.startFromDashboard()

        // At 300 m before node 103 the current limit is still 50, and at 20 km/h no report is
        // offered.
        drive.fix(metersBeforeChange = 300.0, kph = 20.0)
        assertTrue(drive.screen.texts().toString(), "Limitation actuelle : 50 km/h" in drive.screen.texts())
        assertFalse("Signaler" in drive.screen.texts())

        // 4 m further on, at 0 km/h, the report button must now be shown.
        drive.fix(296.0, 0.0)
        drive.screen.click("Signaler")
        drive.screen.clickInDialog("Limitation incorrecte")
        assertTrue(drive.screen.waitFor("Signalement enregistré"))
        // single() fails if the pending list holds zero reports or more than one.
        val report = runBlocking {
            drive.singleton<FileCommunityReportRepository>("fileCommunityReportRepositoryProvider").pending()
        }.single()
        assertEquals(CommunityReportType.INCORRECT_SPEED_LIMIT, report.type)
        // The report holds the 50 km/h in force at the fix, not the 30 that applies after node
        // 103.
        assertEquals(50, report.detectedSpeedLimit?.kilometersPerHour)
        assertEquals("1001:0:f", report.segmentId)
    }
}
