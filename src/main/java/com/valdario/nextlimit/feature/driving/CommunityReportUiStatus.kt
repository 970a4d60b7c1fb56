/*
 * Lists the states of a community report that the driving screen can show.
 */
package com.valdario.nextlimit.feature.driving

enum class CommunityReportUiStatus {
    IDLE,
    SUBMITTING,
    SUBMITTED,
    ERROR,
}
