/*
 * Turns an imported GPS trace into a list of timed fake position events, starting at a given base
 * instant. GPX track points and GeoJSON line strings are first read into raw points. normalize
 * then gives each point a strictly increasing offset and fills in any missing speed and bearing
 * from a neighbouring point. JSON with a top-level schemaVersion key is passed whole to
 * FakeLocationFixtureParser and skips normalize. Every result must hold between one and 100,000
 * events.
 */
package com.valdario.nextlimit.core.data.location

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valdario.nextlimit.core.model.VehicleLocation
import java.io.StringReader
import java.time.Instant
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import org.w3c.dom.Element
import org.xml.sax.InputSource

object GpsTraceParser {

    fun parse(document: ImportedTraceDocument, baseTimestamp: Instant): ParsedGpsTrace {
        val content = document.content.trim()
        require(content.isNotEmpty()) { "Trace is empty" }

        // XML is chosen by either a .gpx name or content that starts with "<", so a file named
        // trace.json whose text starts with "<gpx" is still read as GPX.
        val events = when {
            document.fileName.endsWith(".gpx", ignoreCase = true) ||
                content.startsWith("<") -> parseGpx(content).normalize(baseTimestamp)

            else -> parseJson(content, baseTimestamp)
        }

        require(events.isNotEmpty()) { "Trace contains no position" }
        // The size limit is checked only after the whole list is built, and it applies to both the
        // normalized path and the fixture path.
        require(events.size <= MAXIMUM_EVENTS) { "Trace contains too many events" }

        return ParsedGpsTrace(fileName = document.fileName, events = events)
    }

    private fun parseJson(content: String, baseTimestamp: Instant): List<FakeLocationEvent> {
        // asJsonObject throws if the top-level JSON value is not an object, so a bare array is
        // rejected here.
        val root = JsonParser.parseString(content).asJsonObject
        return if (root.has("schemaVersion")) {
            FakeLocationFixtureParser.parse(content, baseTimestamp)
        } else {
            parseGeoJson(root).normalize(baseTimestamp)
        }
    }

    private fun parseGpx(content: String): List<RawTracePoint> {
        val factory = DocumentBuilderFactory.newInstance()
        // Namespace awareness is required for the wildcard getElementsByTagNameNS lookups below,
        // and the doctype feature makes any document containing a DOCTYPE declaration fail to
        // parse.
        factory.isNamespaceAware = true
        factory.isXIncludeAware = false
        factory.isExpandEntityReferences = false
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)

        val document = factory.newDocumentBuilder()
            .parse(InputSource(StringReader(content)))
        // Only trkpt elements are read, in any namespace, so waypoints and route points add no
        // events.
        val points = document.getElementsByTagNameNS("*", "trkpt")

        return buildList(points.length) {
            for (index in 0 until points.length) {
                val element = points.item(index) as? Element ?: continue
                add(
                    RawTracePoint(
                        latitude = element.getAttribute("lat").toDouble(),
                        longitude = element.getAttribute("lon").toDouble(),
                        timestamp = element.childText("time")?.let(Instant::parse),
                        // Without an explicit accuracy, estimate it from the horizontal dilution of precision.
                        accuracyMeters = element.childText("accuracy")?.toDoubleOrNull()
                            ?: element.childText("hdop")?.toDoubleOrNull()?.times(HDOP_TO_METERS),
                        speedMetersPerSecond = element.childText("speed")?.toDoubleOrNull(),
                        bearingDegrees = (element.childText("course") ?: element.childText("bearing"))
                            ?.toDoubleOrNull(),
                    ),
                )
            }
        }
    }

    private fun parseGeoJson(root: JsonObject): List<RawTracePoint> {
        val (geometry, properties) = lineGeometryAndProperties(root)
        // Only a LineString geometry is accepted; a MultiLineString or Point is rejected with
        // IllegalArgumentException.
        require(geometry.string("type") == "LineString") { "GeoJSON geometry must be a LineString" }
        val coordinates = geometry.getAsJsonArray("coordinates")
            ?: error("GeoJSON coordinates are required")
        // Property arrays line up with the coordinates by index, "timestamps" wins over
        // "coordTimes", and a shorter array just yields null for the later points.
        val timestamps = properties?.array("timestamps") ?: properties?.array("coordTimes")
        val speeds = properties?.array("speeds")
        val bearings = properties?.array("bearings")
        val accuracies = properties?.array("accuracies")

        return coordinates.mapIndexed { index, element ->
            val coordinate = element.asJsonArray
            // GeoJSON stores [longitude, latitude], so index 1 is the latitude; any third value
            // such as altitude is ignored.
            require(coordinate.size() >= 2) { "Invalid GeoJSON coordinate" }
            RawTracePoint(
                latitude = coordinate[1].asDouble,
                longitude = coordinate[0].asDouble,
                timestamp = timestamps?.value(index)?.let(Instant::parse),
                accuracyMeters = accuracies?.number(index),
                speedMetersPerSecond = speeds?.number(index),
                bearingDegrees = bearings?.number(index),
            )
        }
    }

    private fun List<RawTracePoint>.normalize(baseTimestamp: Instant): List<FakeLocationEvent> {
        require(isNotEmpty()) { "Trace contains no position" }
        // Offsets are measured from the first point that has a timestamp, so the first point
        // always requests offset 0, whether from its own timestamp or as index 0 × 1000.
        val firstTimestamp = firstNotNullOfOrNull { it.timestamp }
        // The seed of -1000 puts the first floor at -999, which keeps that first 0. Later points
        // are raised to previous + 1, so timestamps 0, 2000 and 1500 ms give offsets 0, 2000 and
        // 2001.
        var previousOffset = -1_000L
        return mapIndexed { index, point ->
            val requestedOffset = point.timestamp
                ?.let { timestamp -> firstTimestamp?.let { timestamp.toEpochMilli() - it.toEpochMilli() } }
                ?: (index * DEFAULT_POINT_INTERVAL_MILLIS)
            // Offsets must be strictly increasing.
            val offset = requestedOffset.coerceAtLeast(previousOffset + MINIMUM_POINT_INTERVAL_MILLIS)
            val previous = getOrNull(index - 1)
            val next = getOrNull(index + 1)
            // Speed and bearing come from the next point, or from the previous point for the last
            // one; a single-point trace leaves both null unless the point supplies them.
            val referencePoint = next ?: previous
            // The delta uses the raw timestamps, not the adjusted offsets. It falls back to 1000
            // ms if either point lacks a timestamp and is clamped to at least 1 ms, so the
            // division never divides by zero; for example, 10 m over 2000 ms gives 5 m/s.
            val deltaMilliseconds = when {
                next != null -> timeDeltaTo(point, next, DEFAULT_POINT_INTERVAL_MILLIS)
                previous != null -> timeDeltaTo(previous, point, DEFAULT_POINT_INTERVAL_MILLIS)
                else -> DEFAULT_POINT_INTERVAL_MILLIS
            }
            val derivedSpeed = referencePoint?.let {
                haversineMeters(point.latitude, point.longitude, it.latitude, it.longitude) /
                    (deltaMilliseconds / MILLIS_PER_SECOND)
            }
            val derivedBearing = referencePoint?.let {
                // The bearing always points from the earlier point to the later one, so the last
                // point reuses the direction of travel from its predecessor.
                if (next != null) {
                    bearingDegrees(point.latitude, point.longitude, it.latitude, it.longitude)
                } else {
                    bearingDegrees(it.latitude, it.longitude, point.latitude, point.longitude)
                }
            }
            previousOffset = offset

            // Values the source supplies take priority over derived ones, a supplied bearing is
            // wrapped into [0, 360), and accuracy defaults to 8 m.
            FakeLocationEvent.Position(
                offsetMillis = offset,
                location = VehicleLocation(
                    latitude = point.latitude,
                    longitude = point.longitude,
                    accuracyMeters = point.accuracyMeters ?: DEFAULT_ACCURACY_METERS,
                    speedMetersPerSecond = point.speedMetersPerSecond ?: derivedSpeed,
                    bearingDegrees = point.bearingDegrees?.normalizedBearing() ?: derivedBearing,
                    timestamp = baseTimestamp.plusMillis(offset),
                ),
            )
        }
    }

    /**
     * getElementsByTagNameNS searches all descendants, not only direct children, and the first
     * match wins; a blank value becomes null.
     */
    private fun Element.childText(localName: String): String? = getElementsByTagNameNS("*", localName)
        .takeIf { it.length > 0 }
        ?.item(0)
        ?.textContent
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

    /**
     * For a FeatureCollection only the first feature is used and the rest are ignored; a bare
     * LineString has no properties, so every optional field is then derived or defaulted.
     */
    private fun lineGeometryAndProperties(root: JsonObject): Pair<JsonObject, JsonObject?> = when (root.string("type")) {
        "FeatureCollection" -> {
            val feature = root.getAsJsonArray("features")?.firstOrNull()?.asJsonObject
                ?: error("GeoJSON FeatureCollection is empty")
            feature.getAsJsonObject("geometry") to feature.getAsJsonObject("properties")
        }

        "Feature" -> root.getAsJsonObject("geometry") to root.getAsJsonObject("properties")
        "LineString" -> root to null
        else -> error("Unsupported GeoJSON type")
    }

    /**
     * Both a missing key and a JSON null give null; a non-primitive value makes asString throw.
     */
    private fun JsonObject.string(name: String): String? {
        val value = get(name) ?: return null
        return if (value.isJsonNull) null else value.asString
    }

    private fun JsonObject.array(name: String): JsonArray? = get(name)?.takeIf { it.isJsonArray }?.asJsonArray

    private fun JsonArray.value(index: Int): String? {
        val value = getOrNull(index) ?: return null
        return if (value.isJsonNull) null else value.asString
    }

    private fun JsonArray.number(index: Int): Double? {
        val value = getOrNull(index) ?: return null
        return if (value.isJsonNull) null else value.asDouble
    }

    /**
     * The bounds check lets property arrays that are shorter than the coordinates return null
     * instead of throwing.
     */
    private fun JsonArray.getOrNull(index: Int): JsonElement? = if (index in 0 until size()) {
        get(index)
    } else {
        null
    }

    private fun timeDeltaTo(
        point: RawTracePoint,
        other: RawTracePoint,
        fallbackMilliseconds: Long,
    ): Long {
        val start = point.timestamp
        val end = other.timestamp
        return if (start == null || end == null) {
            fallbackMilliseconds
        } else {
            (end.toEpochMilli() - start.toEpochMilli()).coerceAtLeast(MINIMUM_POINT_INTERVAL_MILLIS)
        }
    }

    /**
     * The double modulo wraps negative and oversized values, so -90 becomes 270 and 450 becomes
     * 90.
     */
    private fun Double.normalizedBearing(): Double = ((this % FULL_CIRCLE_DEGREES) + FULL_CIRCLE_DEGREES) %
        FULL_CIRCLE_DEGREES
}

private const val DEFAULT_ACCURACY_METERS = 8.0

private const val DEFAULT_POINT_INTERVAL_MILLIS = 1_000L

private const val MINIMUM_POINT_INTERVAL_MILLIS = 1L

private const val MAXIMUM_EVENTS = 100_000

/**
 * The horizontal dilution value is multiplied by this to estimate accuracy, so an hdop of 2 gives
 * 10 m.
 */
private const val HDOP_TO_METERS = 5.0

private const val EARTH_RADIUS_METERS = 6_371_000.0

private const val MILLIS_PER_SECOND = 1_000.0

private const val FULL_CIRCLE_DEGREES = 360.0

/**
 * Great-circle distance on a sphere of radius 6,371 km; 0.001° of latitude works out to about 111
 * m.
 */
private fun haversineMeters(
    firstLatitude: Double,
    firstLongitude: Double,
    secondLatitude: Double,
    secondLongitude: Double,
): Double {
    val latitudeDelta = Math.toRadians(secondLatitude - firstLatitude)
    val longitudeDelta = Math.toRadians(secondLongitude - firstLongitude)
    val firstLatitudeRadians = Math.toRadians(firstLatitude)
    val secondLatitudeRadians = Math.toRadians(secondLatitude)
    val a = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
        cos(firstLatitudeRadians) * cos(secondLatitudeRadians) *
        sin(longitudeDelta / 2) * sin(longitudeDelta / 2)
    return EARTH_RADIUS_METERS * 2 * atan2(sqrt(a), sqrt(1 - a))
}

/**
 * Initial bearing from the first point toward the second, clockwise from north. Moving due east
 * along the equator gives y = sin(Δλ) and x = 0, so the result is 90°.
 */
private fun bearingDegrees(
    firstLatitude: Double,
    firstLongitude: Double,
    secondLatitude: Double,
    secondLongitude: Double,
): Double {
    val firstLatitudeRadians = Math.toRadians(firstLatitude)
    val secondLatitudeRadians = Math.toRadians(secondLatitude)
    val longitudeDelta = Math.toRadians(secondLongitude - firstLongitude)
    val y = sin(longitudeDelta) * cos(secondLatitudeRadians)
    val x = cos(firstLatitudeRadians) * sin(secondLatitudeRadians) -
        sin(firstLatitudeRadians) * cos(secondLatitudeRadians) * cos(longitudeDelta)
    // atan2 returns a value in -180..180, so adding 360 and taking the remainder maps it into [0,
    // 360).
    return (Math.toDegrees(atan2(y, x)) + FULL_CIRCLE_DEGREES) % FULL_CIRCLE_DEGREES
}
