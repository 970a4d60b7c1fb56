package com.valdario.nextlimit.core.model

/** Kind of evidence submitted by a driver or parsed from a trusted source. */
public enum class CommunityReportType {
    /**
     * This type requires a reported limit in CommunityRoadReport.
     */
    NEW_SPEED_LIMIT,
    INCORRECT_SPEED_LIMIT,
    ROAD_WORKS,
    ROAD_WORKS_ENDED,
    SIGN_REMOVED,
    OTHER,
}
