/*
 * Normalizes a French OSM maxspeed type value and looks it up among eight rules keyed by context,
 * ranging from 20 km/h zones to 130 km/h motorways. It also supplies legal defaults for motorway
 * and living_street segments. Rules are built by rule(), which stamps "FR" and uses OSM_RULE as
 * the source; the two legal defaults override that with LEGAL_DEFAULT.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import java.util.Locale

internal object FranceSpeedRules : CountrySpeedRuleSet {
    override val countryCode: String = "FR"

    private const val OSM_RULE_REFERENCE = "https://www.legifrance.gouv.fr/codes/article_lc/LEGIARTI000045650507"
    private const val URBAN_LEGAL_REFERENCE = "https://www.legifrance.gouv.fr/codes/article_lc/LEGIARTI000028436430"
    private const val OUT_OF_TOWN_LEGAL_REFERENCE = "https://www.legifrance.gouv.fr/codes/article_lc/LEGIARTI000042240048"
    /**
     * Zone tags score 0.90, type tags 0.82, rural 0.68 and legal defaults 0.55.
     */
    private const val OSM_TYPE_CONFIDENCE = 0.82
    private const val OSM_RURAL_CONFIDENCE = 0.68
    private const val OSM_ZONE_CONFIDENCE = 0.90
    private const val LEGAL_DEFAULT_CONFIDENCE = 0.55

    /**
     * The map is keyed by context, so osmRule's normalized string must match a context exactly.
     * Because rule() reads countryCode, countryCode must stay declared above this map.
     */
    private val osmRules =
        listOf(
            rule("zone30", 30, OSM_ZONE_CONFIDENCE, OSM_RULE_REFERENCE),
            rule("30", 30, OSM_ZONE_CONFIDENCE, OSM_RULE_REFERENCE),
            rule("zone20", 20, OSM_ZONE_CONFIDENCE, OSM_RULE_REFERENCE),
            rule("20", 20, OSM_ZONE_CONFIDENCE, OSM_RULE_REFERENCE),
            rule("living_street", 20, OSM_TYPE_CONFIDENCE, OSM_RULE_REFERENCE),
            rule("urban", 50, OSM_TYPE_CONFIDENCE, URBAN_LEGAL_REFERENCE),
            rule("motorway", 130, OSM_TYPE_CONFIDENCE, OUT_OF_TOWN_LEGAL_REFERENCE),
            rule("rural", 80, OSM_RURAL_CONFIDENCE, OUT_OF_TOWN_LEGAL_REFERENCE),
        ).associateBy { it.context }

    private val legalMotorway =
        rule(
            context = "highway=motorway",
            valueKph = 130,
            confidence = LEGAL_DEFAULT_CONFIDENCE,
            legalReference = OUT_OF_TOWN_LEGAL_REFERENCE,
            source = SpeedLimitSource.LEGAL_DEFAULT,
        )

    private val legalLivingStreet =
        rule(
            context = "highway=living_street",
            valueKph = 20,
            confidence = LEGAL_DEFAULT_CONFIDENCE,
            legalReference = OSM_RULE_REFERENCE,
            source = SpeedLimitSource.LEGAL_DEFAULT,
        )

    /**
     * Example: "FR:zone30" becomes "fr:zone30", then "zone30", then "30"; the raw value contains
     * "zone", so the key is "zone30". "fr:30" keeps the key "30", "fr:rural" gives the 80 km/h
     * rule, and any value that does not match returns null.
     */
    override fun osmRule(
        value: String,
        segment: RoadSegment,
    ): CountrySpeedRule? =
        value
            .trim()
            .lowercase(Locale.ROOT)
            .removePrefix("fr:")
            .removePrefix("zone")
            .let { context ->
                // "30"/"20" map back to their zone rule when the raw value mentions a zone
                when (context) {
                    "30" -> if (value.lowercase(Locale.ROOT).contains("zone")) "zone30" else "30"
                    "20" -> if (value.lowercase(Locale.ROOT).contains("zone")) "zone20" else "20"
                    else -> context
                }
            }
            .let { osmRules[it] }

    /**
     * Only motorway (130 km/h) and living_street (20 km/h) get a legal default; every other
     * highway class returns null.
     */
    override fun legalDefault(segment: RoadSegment): CountrySpeedRule? =
        when (segment.highway.lowercase(Locale.ROOT)) {
            "motorway" -> legalMotorway
            "living_street" -> legalLivingStreet
            else -> null
        }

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
