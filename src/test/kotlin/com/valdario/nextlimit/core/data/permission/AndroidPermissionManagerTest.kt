/*
 * Checks how AndroidPermissionManager maps the granted location permissions and two
 * caller-supplied flags to a LocationPermissionStatus.
 */
package com.valdario.nextlimit.core.data.permission

import android.Manifest
import com.valdario.nextlimit.core.model.LocationPermissionStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidPermissionManagerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val manager = AndroidPermissionManager(application)

    @Test
    fun withoutAGrantTheCallerFlagsDecide() {
        assertEquals(LocationPermissionStatus.NOT_REQUESTED, manager.getLocationPermissionStatus(false, true))
        // With no grant, the second flag alone separates DENIED from PERMANENTLY_DENIED.
        assertEquals(LocationPermissionStatus.DENIED, manager.getLocationPermissionStatus(true, true))
        assertEquals(LocationPermissionStatus.PERMANENTLY_DENIED, manager.getLocationPermissionStatus(true, false))
    }

    @Test
    fun grantsDecideBetweenPreciseAndApproximate() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With a coarse grant, the flags that gave PERMANENTLY_DENIED above no longer matter.
        assertEquals(LocationPermissionStatus.APPROXIMATE, manager.getLocationPermissionStatus(true, false))
        // Grants accumulate within the test, so both permissions are held from here on.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals(LocationPermissionStatus.PRECISE, manager.getLocationPermissionStatus(false, false))
    }
}
