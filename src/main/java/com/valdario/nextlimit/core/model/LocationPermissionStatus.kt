/*
 * Outcomes of a location permission request, separating precise from approximate grants.
 */
package com.valdario.nextlimit.core.model

enum class LocationPermissionStatus {
    NOT_REQUESTED,
    PRECISE,
    APPROXIMATE,
    DENIED,
    PERMANENTLY_DENIED
}
