package com.valdario.nextlimit.app

import com.valdario.nextlimit.testing.AppProcessTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * A drive on Avenue des Tilleuls towards the drop from 50 to 30 at node 103, one fix every 0.8 s;
 * the driving screen opens by itself when the session starts.
 */
@RunWith(AppProcessTestRunner::class)
class DriveAppTest {
    @Test
    fun drivingScreenShowsTheLimitsAndTheChangeAndOverspeedAreSpokenOnce() {
        // Each AppDrive holds its own host and screen for this one drive.
        val drive = AppDrive()
        drive.installRegion()
        drive.startFromDashboard()
        val overspeed = "Attention, vous roulez au-dessus de la limitation de 50 kilomètres heure."

        // At 50 km/h the lead window is 8 s × 13.9 m/s, about 111 m, so 170 m is well outside it.
        // Only the current limit is spoken.
        drive.fix(metersBeforeChange = 170.0, kph = 50.0)
        val texts = drive.screen.texts()
        assertTrue(texts.toString(), "Tableau de bord" in texts) // the driving screen, opened by itself
        assertTrue(texts.toString(), "Limitation actuelle : 50 km/h" in texts)
        assertTrue(texts.toString(), "Prochaine limitation : 30 km/h dans 170 m, sur Avenue des Tilleuls" in texts)
        assertEquals(listOf("Zone 50 kilomètres heure."), drive.spoken())

        // Above 55 km/h (the median of the last speeds) twice: overspeed. Still outside the lead
        // window (8 s at 62 km/h: 138 m), so no change is spoken yet.
        drive.fix(156.0, 62.0)
        drive.fix(142.0, 62.0)
        // drop(1) skips the zone announcement made on the first fix.
        assertEquals(listOf(overspeed), drive.spoken().drop(1))

        // Inside the lead window, confirmed by the fix before: spoken once, not again on the next.
        drive.fix(128.0, 62.0)
        drive.fix(114.0, 62.0)
        // Two fixes inside the window still give one announcement. Its wording carries 150 m,
        // while the screen shows the last fix's 114 m.
        assertEquals(listOf(overspeed, "Limitation à 30 kilomètres heure dans 150 mètres."), drive.spoken().drop(1))
        assertTrue(drive.screen.texts().toString(), "Prochaine limitation : 30 km/h dans 114 m, sur Avenue des Tilleuls" in drive.screen.texts())
    }
}
