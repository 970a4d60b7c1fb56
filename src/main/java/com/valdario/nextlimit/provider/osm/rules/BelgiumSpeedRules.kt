/*
 * Maps Belgian OSM maxspeed type values, with or without a "be:" prefix, to a 30 km/h zone rule or
 * a 120 km/h motorway rule. For motorway segments it also gives a 120 km/h legal default. Every
 * rule comes from rule(), which stamps "BE" and sets the source to OSM_RULE unless one is given.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import java.util.Locale

internal object BelgiumSpeedRules : CountrySpeedRuleSet {
    override val countryCode: String = "BE"

    private const val OSM_TAG_REFERENCE = "https://wiki.openstreetmap.org/wiki/Key:maxspeed:type"
    private const val LEGAL_REFERENCE = "https://www.code-de-la-route.be/fr/reglementation/1975120109~hra8v386pu"
    /**
     * Confidence ranks zone tags (0.90) above type tags (0.82) above legal defaults (0.55).
     */
    private const val OSM_TYPE_CONFIDENCE = 0.82
    private const val OSM_ZONE_CONFIDENCE = 0.90
    private const val LEGAL_DEFAULT_CONFIDENCE = 0.55

    /**
     * rule() reads countryCode, and object properties initialize in textual order, so countryCode
     * must stay declared above these rules.
     */
    private val zone30 = rule("zone30", 30, OSM_ZONE_CONFIDENCE, OSM_TAG_REFERENCE)
    private val motorway = rule("motorway", 120, OSM_TYPE_CONFIDENCE, LEGAL_REFERENCE)
    private val legalMotorway = rule("highway=motorway", 120, LEGAL_DEFAULT_CONFIDENCE, LEGAL_REFERENCE, SpeedLimitSource.LEGAL_DEFAULT)

    /**
     * Example: " BE:Zone30 " trims and lowercases to "zone30" and yields the 30 km/h rule, while
     * "be:50" yields null.
     */
    override fun osmRule(value: String, segment: RoadSegment): CountrySpeedRule? =
        when (value.trim().lowercase(Locale.ROOT).removePrefix("be:")) {
            "zone30", "30" -> zone30
            "motorway" -> motorway
            else -> null
        }

    override fun legalDefault(segment: RoadSegment): CountrySpeedRule? =
        legalMotorway.takeIf { segment.highway.equals("motorway", ignoreCase = true) }

    private fun rule(
        context: String,
        valueKph: Int,
        confidence: Double,
        legalReference: String,
        source: SpeedLimitSource = SpeedLimitSource.OSM_RULE,
    ) = CountrySpeedRule(
        countryCode = countryCode,
        context = context,
        valueKph = valueKph,
        source = source,
        confidence = confidence,
        legalReference = legalReference,
    )
}
