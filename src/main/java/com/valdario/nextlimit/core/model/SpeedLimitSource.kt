package com.valdario.nextlimit.core.model

/**
 * Describes how the displayed limit was resolved.
 */
enum class SpeedLimitSource {
    /**
     * Constants are compared by name and ordinal, so renaming or reordering them changes stored or
     * compared values.
     */
    OSM_EXPLICIT,
    OSM_DIRECTIONAL,
    OSM_RULE,
    LEGAL_DEFAULT,
    OFFICIAL_TEMPORARY,
    COMMUNITY_CONFIRMED,
    UNKNOWN
}
