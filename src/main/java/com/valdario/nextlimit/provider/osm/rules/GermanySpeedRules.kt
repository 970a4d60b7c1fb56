/*
 * Turns German OSM speed-limit type values into fixed speed rules. osmRule normalizes the tag and
 * looks it up in a map built once from three entries. legalDefault supplies nothing.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.RoadSegment

object GermanySpeedRules : CountrySpeedRuleSet {
    override val countryCode = "DE"

    /**
     * Keyed by context; a duplicate context would keep only the last rule.
     */
    private val osmRules = listOf(
        rule("urban", 50, OSM_TYPE_CONFIDENCE),
        rule("rural", 100, OSM_TYPE_CONFIDENCE),
        rule("zone30", 30, OSM_ZONE_CONFIDENCE),
    ).associateBy { it.context }

    /**
     * Example: " DE:Rural " becomes "de:rural", then "rural", and returns the 100 kph rule.
     * Unknown values give null.
     */
    override fun osmRule(value: String, segment: RoadSegment): CountrySpeedRule? {
        val normalized = value.trim().lowercase().removePrefix("de:")
        // A bare "30" value denotes a 30 zone.
        return when (normalized) {
            "30" -> osmRules["zone30"]
            else -> osmRules[normalized]
        }
    }

    override fun legalDefault(segment: RoadSegment): CountrySpeedRule? = null

    /**
     * countryCode is declared before osmRules, so it is already set when this runs.
     */
    private fun rule(context: String, valueKph: Int, confidence: Double) = CountrySpeedRule(
        countryCode = countryCode,
        context = context,
        valueKph = valueKph,
        source = SpeedLimitSource.OSM_RULE,
        confidence = confidence,
        legalReference = LEGAL_REFERENCE,
    )

    private const val OSM_TYPE_CONFIDENCE = 0.82
    private const val OSM_ZONE_CONFIDENCE = 0.90
    private const val LEGAL_REFERENCE = "https://www.gesetze-im-internet.de/stvo_2013/__3.html"
}
