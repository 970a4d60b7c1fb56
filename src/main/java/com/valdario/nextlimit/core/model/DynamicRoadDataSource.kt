/*
 * Enumerates three data sources: official, community-confirmed and mock.
 */
package com.valdario.nextlimit.core.model

enum class DynamicRoadDataSource {
    OFFICIAL,
    COMMUNITY_CONFIRMED,
    MOCK
}
