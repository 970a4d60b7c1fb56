/*
 * Picks the speed limit for a road segment by layering live restrictions over permanent map data.
 * resolve first gathers the dynamic restrictions and road works that apply to the segment id,
 * travel direction and current instant; an official or mock one wins outright. Otherwise it takes
 * the static result, which comes from precomputed segment fields, directional or plain maxspeed
 * tags, or country rules. If that result is an explicit OSM number it is returned; otherwise a
 * community-confirmed limit may replace it. Static results are stored in a per-segment cache that
 * clearCache empties.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DynamicRoadDataSource
import com.valdario.nextlimit.core.domain.EmptyDynamicRoadDataSource
import com.valdario.nextlimit.core.model.DynamicRoadDataSource as DynamicDataOrigin
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.core.model.SpeedUnit
import com.valdario.nextlimit.core.model.TravelDirection
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import java.time.Instant
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt

private const val CACHE_LOAD_FACTOR = 0.75f
private const val EXPLICIT_OSM_CONFIDENCE = 0.99
private const val MAXIMUM_CACHE_ENTRIES = 2048
private const val MAXIMUM_SUPPORTED_SPEED_KPH = 250
private const val MINIMUM_SUPPORTED_SPEED_KPH = 5

/**
 * Anchored match for one to three digits, an optional decimal fraction, optional whitespace and an
 * optional unit; "50 mph" gives groups "50" and "mph", while "100" leaves group 2 empty.
 */
private val SPEED_PATTERN = Regex("^([0-9]{1,3}(?:\\.[0-9]+)?)\\s*(mph|km/?h|kph)?$")

/** Tag values that carry no usable numeric limit. */
private val UNKNOWN_MAXSPEED_VALUES = setOf(
    "none",
    "signals",
    "variable",
    "walk",
    "implicit",
    "unposted",
    "unknown",
)

/**
 * A static result from one of these sources keeps resolve from letting a community-confirmed limit
 * replace it.
 */
private val EXPLICIT_OSM_SOURCES = setOf(
    SpeedLimitSource.OSM_DIRECTIONAL,
    SpeedLimitSource.OSM_EXPLICIT,
)

/**
 * Resolves the effective speed limit for a matched road segment.
 *
 * Permanent local knowledge (OSM plus embedded country rules) is cached.
 * Official temporary limits override it; community-confirmed limits only
 * apply when OSM has no explicit tag for the segment.
 */
class SpeedLimitResolver @Inject constructor(
    private val countryRules: CountrySpeedRulesRegistry,
    private val dynamicRoadDataSource: DynamicRoadDataSource =
        EmptyDynamicRoadDataSource,
    private val clock: Clock = Clock(Instant::now),
) {
    // Holds only static results, keyed by ResolutionKey.from(segment), so dynamic data is still
    // read fresh on every resolve call.
    private val cache = ResolutionCache(maximumSize = MAXIMUM_CACHE_ENTRIES)

    /**
     * @param segment road under the vehicle
     * @return best static or dynamic speed-limit result for the current instant
     */
    fun resolve(segment: RoadSegment): SpeedLimitInfo {
        // Dynamic data is evaluated first so that an official limit returns without touching the
        // static cache.
        val dynamic = dynamicLimit(segment)
        dynamic.official?.let { return it }
        val static = resolveStatic(segment)
        // An explicit OSM number outranks community reports, but it does not outrank official
        // ones.
        if (static.source in EXPLICIT_OSM_SOURCES) return static
        // Reached for country-rule, precomputed or unknown static results; a community limit, when
        // present, replaces them.
        return dynamic.community ?: static
    }

    /**
     * Resolution without expiring temporary signage.
     *
     * The permanent portion is cacheable by road segment. Formal limits from
     * OpenStreetMap always take precedence over country-wide defaults.
     */
    fun resolveStatic(segment: RoadSegment): SpeedLimitInfo {
        val key = ResolutionKey.from(segment)
        cache[key]?.let { return it }

        // Precomputed fields are used only when speed, source and confidence are all non-null; if
        // any one is missing, the full tag resolution runs.
        val resolved = staticSpeedLimitInfo(segment) ?: resolveUncached(segment)
        cache[key] = resolved
        return resolved
    }

    private fun staticSpeedLimitInfo(segment: RoadSegment): SpeedLimitInfo? {
        val speed = segment.staticSpeedLimitKph ?: return null
        val source = segment.staticSpeedSource ?: return null
        val confidence = segment.staticSpeedConfidence ?: return null
        return SpeedLimitInfo(
            value = SpeedLimit(speed),
            source = source,
            confidence = confidence,
        )
    }

    /** Clears the cached static resolutions. */
    fun clearCache() {
        cache.clear()
    }

    private fun resolveUncached(segment: RoadSegment): SpeedLimitInfo {
        // Only the tag for the direction the segment is travelled in counts; a blank value is
        // treated as absent and falls through to plain maxspeed.
        val directionalValue = when (segment.direction) {
            OsmWayDirection.FORWARD -> segment.maxspeedForward
            OsmWayDirection.BACKWARD -> segment.maxspeedBackward
        }?.takeIf(String::isNotBlank)
        if (directionalValue != null) {
            return resolveTaggedValue(
                rawValue = directionalValue,
                segment = segment,
                numericSource = SpeedLimitSource.OSM_DIRECTIONAL,
            )
        }

        val explicitValue = segment.maxspeed?.takeIf(String::isNotBlank)
        if (explicitValue != null) {
            return resolveTaggedValue(
                rawValue = explicitValue,
                segment = segment,
                numericSource = SpeedLimitSource.OSM_EXPLICIT,
            )
        }

        // Without rules for the country, zone and type tags cannot be interpreted, so the result
        // is UNKNOWN.
        val rules = countryRules.rules(segment.countryCode)
            ?: return SpeedLimitInfo.UNKNOWN

        // Tags are tried in this order, and the lazy sequence stops at the first one the rules
        // recognise; for example, a recognised zoneMaxspeed means maxspeedType is never looked up.
        val taggedRule = sequenceOf(
            segment.zoneMaxspeed,
            segment.maxspeedType,
            segment.sourceMaxspeed,
        )
            .filterNotNull()
            .mapNotNull { rules.osmRule(it, segment) }
            .firstOrNull()
        if (taggedRule != null) return taggedRule.toSpeedLimitInfo()

        // The country's legal default for the segment is the last resort before UNKNOWN.
        return rules.legalDefault(segment)?.toSpeedLimitInfo()
            ?: SpeedLimitInfo.UNKNOWN
    }

    private fun resolveTaggedValue(
        rawValue: String,
        segment: RoadSegment,
        numericSource: SpeedLimitSource,
    ): SpeedLimitInfo {
        // A numeric tag always gets the fixed EXPLICIT_OSM_CONFIDENCE. Text that does not parse,
        // including an out-of-range number such as "300", is handed to the country rules as a rule
        // name.
        parseSpeedLimit(rawValue)?.let {
            return SpeedLimitInfo(
                value = it,
                source = numericSource,
                confidence = ProviderConfidence(EXPLICIT_OSM_CONFIDENCE),
            )
        }

        return countryRules.rules(segment.countryCode)
            ?.osmRule(rawValue, segment)
            ?.toSpeedLimitInfo()
            ?: SpeedLimitInfo.UNKNOWN
    }

    private fun dynamicLimit(segment: RoadSegment): DynamicLimits {
        val now = clock.now()
        val direction = segment.direction.toTravelDirection()
        // The bundle is read once, so every filter below sees the same snapshot.
        val bundle = dynamicRoadDataSource.current.value

        // Restrictions always contribute their speed. Road works contribute only when they carry a
        // temporary limit and apply to this segment, direction and instant.
        val candidates = bundle.restrictions
            .filter { it.appliesTo(segment.segmentId, direction, now) }
            .map {
                DynamicResolvedLimit(
                    speedLimit = it.speedLimit,
                    source = it.source,
                    confidence = it.confidence,
                    updatedAt = it.updatedAt,
                )
            } + bundle.roadWorks
            .mapNotNull { roadWork ->
                roadWork.temporarySpeedLimit
                    ?.takeIf { roadWork.appliesTo(segment.segmentId, direction, now) }
                    ?.let {
                        DynamicResolvedLimit(
                            speedLimit = it,
                            source = roadWork.source,
                            confidence = roadWork.confidence,
                            updatedAt = roadWork.updatedAt,
                        )
                    }
            }

        // MOCK data is ranked together with OFFICIAL data and is reported as OFFICIAL_TEMPORARY.
        // Origins other than these and COMMUNITY_CONFIRMED are discarded.
        return DynamicLimits(
            official = candidates.best(
                DynamicDataOrigin.OFFICIAL,
                DynamicDataOrigin.MOCK,
            )?.toInfo(SpeedLimitSource.OFFICIAL_TEMPORARY),
            community = candidates.best(DynamicDataOrigin.COMMUNITY_CONFIRMED)
                ?.toInfo(SpeedLimitSource.COMMUNITY_CONFIRMED),
        )
    }

}

private data class DynamicLimits(
    val official: SpeedLimitInfo?,
    val community: SpeedLimitInfo?,
)

private data class DynamicResolvedLimit(
    val speedLimit: SpeedLimit,
    val source: DynamicDataOrigin,
    val confidence: ProviderConfidence,
    val updatedAt: Instant,
) {
    /**
     * updatedAt is used only for ranking and is not carried into the result.
     */
    fun toInfo(source: SpeedLimitSource): SpeedLimitInfo =
        SpeedLimitInfo(value = speedLimit, source = source, confidence = confidence)
}

private fun OsmWayDirection.toTravelDirection(): TravelDirection = when (this) {
    OsmWayDirection.FORWARD -> TravelDirection.FORWARD
    OsmWayDirection.BACKWARD -> TravelDirection.BACKWARD
}

/** Highest confidence first, then the most recently updated record. */
private fun List<DynamicResolvedLimit>.best(vararg sources: DynamicDataOrigin): DynamicResolvedLimit? =
    asSequence()
        .filter { candidate -> candidate.source in sources }
        .sortedWith(
            compareByDescending<DynamicResolvedLimit> { it.confidence.value }
                .thenByDescending { it.updatedAt },
        )
        .firstOrNull()

/**
 * Turns a single maxspeed tag value into a limit, or returns null when the value is a keyword, a
 * list, malformed or outside the supported range.
 */
fun parseSpeedLimit(rawValue: String): SpeedLimit? {
    val normalized = rawValue.trim().lowercase(Locale.ROOT)
    // A semicolon marks several alternative values, and these are not chosen between here.
    if (';' in normalized || normalized in UNKNOWN_MAXSPEED_VALUES) return null
    val match = SPEED_PATTERN.matchEntire(normalized) ?: return null
    val numericValue = match.groupValues[1].toDoubleOrNull() ?: return null
    // Only "mph" selects miles per hour; "kmh", "km/h", "kph" and a missing unit all mean km/h.
    val unit = if (match.groupValues[2] == "mph") {
        SpeedUnit.MILES_PER_HOUR
    } else {
        SpeedUnit.KILOMETERS_PER_HOUR
    }
    // Fractions are rounded first, so "30.5" becomes 31. The range check is applied in km/h, so
    // "4" (4 km/h, below 5) and "251 km/h" (above 250) both yield null.
    return SpeedLimit(numericValue.roundToInt(), unit)
        .takeIf { it.kilometersPerHour in MINIMUM_SUPPORTED_SPEED_KPH..MAXIMUM_SUPPORTED_SPEED_KPH }
}
