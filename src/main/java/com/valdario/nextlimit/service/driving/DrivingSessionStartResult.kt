/*
 * Lists the four outcomes a request to start a session can report.
 */
package com.valdario.nextlimit.service.driving

enum class DrivingSessionStartResult {
    REQUESTED,
    ALREADY_RUNNING,
    PRECISE_LOCATION_REQUIRED,
    NOT_ALLOWED,
}
