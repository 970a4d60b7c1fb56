/*
 * Checks that the ids in each module's checked-in R class point at the intended entries of the
 * packaged resource table. The first test formats one string per package with sample arguments and
 * compares it with the expected French text, which also checks the order and types of the
 * placeholders. The second test compares full resource names for ids of other resource types.
 */
package com.valdario.nextlimit

import android.app.Application
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import com.valdario.nextlimit.core.data.R as DataR
import com.valdario.nextlimit.core.designsystem.R as DesignR
import com.valdario.nextlimit.feature.dashboard.R as DashboardR
import com.valdario.nextlimit.feature.driving.R as DrivingR
import com.valdario.nextlimit.feature.onboarding.R as OnboardingR
import com.valdario.nextlimit.feature.settings.R as SettingsR
import com.valdario.nextlimit.service.driving.R as ServiceR

/**
 * The resource table that the build packages resolves the ids of the checked-in R classes to the
 * resources written for them: a wrong pin in res/values/public.xml gives another resource.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourceIdsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun stringsOfEveryPackageResolveWithTheirFormatArguments() {
        assertEquals("Votre prochaine limitation, annoncée à temps.", context.getString(R.string.product_tagline))
        assertEquals("Téléchargement de Bretagne…", context.getString(DataR.string.offline_download_notification_text, "Bretagne"))
        assertEquals("Prochaine limitation : 70 km/h", context.getString(DesignR.string.speed_limit_upcoming, 70))
        // The arguments are taken in order: current limit 90, upcoming limit 70, distance 300 m.
        assertEquals(
            "Limitation 90 km/h · 70 km/h dans 300 m",
            context.getString(ServiceR.string.driving_notification_current_and_upcoming_pattern, 90, 70, 300),
        )
        assertEquals("Dans 250 m", context.getString(DashboardR.string.dashboard_distance, 250))
        assertEquals("50 km/h dans 400 m", context.getString(DrivingR.string.driving_upcoming_summary_meters, 50, 400))
        assertEquals("2/4", context.getString(OnboardingR.string.onboarding_progress, 2, 4))
        // 2.5 is passed as a Double, so the pattern must take a decimal value and not an integer.
        assertEquals("2.5 s", context.getString(SettingsR.string.drive_simulator_cooldown_value, 2.5))
        // A library string that the checked-in androidx.viewpager.R names.
        assertEquals("999+", context.getString(androidx.viewpager.R.string.status_bar_notification_info_overflow))
    }

    @Test
    fun otherCheckedInIdsNameTheirResources() {
        // getResourceName returns "package:type/entry", so each pair checks both the type and the
        // entry name. All five resources resolve to the app's package, the service module's
        // drawable included.
        listOf(
            R.mipmap.ic_launcher to "mipmap/ic_launcher",
            R.style.Theme_NextLimit to "style/Theme.NextLimit",
            R.xml.automotive_app_desc to "xml/automotive_app_desc",
            R.color.ic_launcher_background to "color/ic_launcher_background",
            ServiceR.drawable.ic_nextlimit_notification to "drawable/ic_nextlimit_notification",
        ).forEach { (id, name) ->
            assertEquals("com.valdario.nextlimit:$name", context.resources.getResourceName(id))
        }
    }
}
