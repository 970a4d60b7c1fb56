/*
 * Per-country contract that maps an OSM type value, or a segment's highway class, to a rule or
 * null.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.provider.osm.road.RoadSegment

interface CountrySpeedRuleSet {
    val countryCode: String

    fun osmRule(
        value: String,
        segment: RoadSegment,
    ): CountrySpeedRule?

    fun legalDefault(segment: RoadSegment): CountrySpeedRule?
}
