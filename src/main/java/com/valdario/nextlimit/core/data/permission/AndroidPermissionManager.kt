package com.valdario.nextlimit.core.data.permission

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.valdario.nextlimit.core.domain.PermissionManager
import com.valdario.nextlimit.core.model.LocationPermissionStatus

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject

/**
 * Reads the location grants from the application context; whether the permission was asked
 * before and whether a rationale should show come from the caller, as only an Activity knows them.
 */
class AndroidPermissionManager @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : PermissionManager {

    /**
     * A grant wins over the caller's flags; without one, a permission never asked for is
     * NOT_REQUESTED, a refusal the system would still ask about again is DENIED, and any other
     * refusal is PERMANENTLY_DENIED.
     */
    override fun getLocationPermissionStatus(
        hasRequestedBefore: Boolean,
        shouldShowRationale: Boolean,
    ): LocationPermissionStatus = when {
        isGranted(Manifest.permission.ACCESS_FINE_LOCATION) -> LocationPermissionStatus.PRECISE
        isGranted(Manifest.permission.ACCESS_COARSE_LOCATION) -> LocationPermissionStatus.APPROXIMATE
        !hasRequestedBefore -> LocationPermissionStatus.NOT_REQUESTED
        shouldShowRationale -> LocationPermissionStatus.DENIED
        else -> LocationPermissionStatus.PERMANENTLY_DENIED
    }

    private fun isGranted(permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
