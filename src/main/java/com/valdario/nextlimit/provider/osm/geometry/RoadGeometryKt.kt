/*
 * Spherical geometry helpers that relate a GPS point to a road polyline. haversineMeters and
 * bearingDegrees give the great-circle distance and initial bearing between two points.
 * projectOnPolyline walks consecutive pieces, projects the point onto each with projectOnLine in a
 * flat local frame, and keeps the closest. It reports the distance along the whole polyline and
 * the bearing of the winning piece. directionMatch and proximityScore turn a bearing difference
 * and a distance into scores between 0 and 1.
 */
@file:JvmName("RoadGeometryKt")

package com.valdario.nextlimit.provider.osm.geometry

import com.valdario.nextlimit.provider.osm.road.GeoPoint
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

private const val EARTH_RADIUS_METERS = 6_371_000.0

private const val MINIMUM_DISTANCE_SCALE_METERS = 8.0

private const val NEUTRAL_DIRECTION_SCORE = 0.5

private const val HALF_CIRCLE_DEGREES = 180.0

private const val FULL_CIRCLE_DEGREES = 360.0

fun haversineMeters(
    first: GeoPoint,
    second: GeoPoint,
): Double {
    val firstLatitude = first.latitude.toRadians()
    val secondLatitude = second.latitude.toRadians()

    val latitudeDelta = (second.latitude - first.latitude).toRadians()

    val longitudeDelta = (second.longitude - first.longitude).toRadians()

    val haversine = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
        cos(firstLatitude) * cos(secondLatitude) *
        (sin(longitudeDelta / 2) * sin(longitudeDelta / 2))

    val arc = 2 * atan2(
        sqrt(haversine),
        sqrt(1 - haversine),
    )

    return EARTH_RADIUS_METERS * arc
}

fun bearingDegrees(
    from: GeoPoint,
    to: GeoPoint,
): Double {
    val fromLatitude = from.latitude.toRadians()
    val toLatitude = to.latitude.toRadians()
    val longitudeDelta = (to.longitude - from.longitude).toRadians()

    val y = sin(longitudeDelta) * cos(toLatitude)

    val x = cos(fromLatitude) * sin(toLatitude) -
        sin(fromLatitude) * cos(toLatitude) * cos(longitudeDelta)

    // atan2 returns -180..180 degrees. Adding 360 and taking the remainder maps this to 0 up to
    // 360, so -90 becomes 270.
    return (atan2(y, x).toDegrees() + FULL_CIRCLE_DEGREES) % FULL_CIRCLE_DEGREES
}

fun angularDifferenceDegrees(
    first: Double,
    second: Double,
): Double {
    // For example, 350 and 10 give a raw difference of 340, and the result is min(340, 20) = 20.
    // The result always lies within 0..180.
    val rawDifference = abs(first - second) % FULL_CIRCLE_DEGREES

    return minOf(
        rawDifference,
        FULL_CIRCLE_DEGREES - rawDifference,
    )
}

fun projectOnPolyline(
    point: GeoPoint,
    geometry: List<GeoPoint>,
): RoadProjection? {
    // Returns null for fewer than two points, or when every point coincides so the total length is
    // 0.
    if (geometry.size < 2) return null

    val distances = geometry
        .zipWithNext { first, second -> haversineMeters(first, second) }

    val segmentLengthMeters = distances.sum()

    if (segmentLengthMeters <= 0.0) return null

    var cumulativeDistanceMeters = 0.0
    var best: RoadProjection? = null

    // Keep the closest projection over all non-degenerate pieces of the polyline.
    geometry.zipWithNext().forEachIndexed { index, (start, end) ->
        val localDistanceMeters = distances[index]

        // A zero-length piece is skipped but still adds its length, so cumulativeDistanceMeters
        // stays in step with index.
        if (localDistanceMeters <= 0.0) {
            cumulativeDistanceMeters += localDistanceMeters
            return@forEachIndexed
        }

        val localProjection = projectOnLine(
            point = point,
            start = start,
            end = end,
        )

        val projection = RoadProjection(
            distanceFromRoadMeters = localProjection.distanceMeters,
            distanceAlongSegmentMeters =
                cumulativeDistanceMeters +
                    localProjection.fraction * localDistanceMeters,
            fractionAlongSegment =
                (
                    cumulativeDistanceMeters +
                        localProjection.fraction * localDistanceMeters
                    ) / segmentLengthMeters,
            segmentBearingDegrees = bearingDegrees(
                from = start,
                to = end,
            ),
        )

        val currentBest = best

        // The comparison is strict, so when two pieces are equally close the earlier one wins.
        if (
            currentBest == null ||
            projection.distanceFromRoadMeters < currentBest.distanceFromRoadMeters
        ) {
            best = projection
        }

        cumulativeDistanceMeters += localDistanceMeters
    }

    return best
}

fun directionMatch(
    observedBearingDegrees: Double?,
    segmentBearingDegrees: Double,
): Double {
    if (observedBearingDegrees == null) {
        return NEUTRAL_DIRECTION_SCORE
    }

    val difference = angularDifferenceDegrees(
        first = observedBearingDegrees,
        second = segmentBearingDegrees,
    )

    // A difference of 0° scores 1 and 60° scores 0.5. Anything of 90° or more is clamped to 0,
    // while a missing bearing scores the neutral 0.5.
    return cos(difference.toRadians()).coerceIn(0.0, 1.0)
}

fun proximityScore(
    distanceMeters: Double,
    accuracyMeters: Double,
): Double {
    // Accuracy below 8 m is raised to 8. For example, a point 8 m off with scale 8 scores exp(-1),
    // about 0.37.
    val scale = max(
        MINIMUM_DISTANCE_SCALE_METERS,
        accuracyMeters,
    )

    return exp(-distanceMeters / scale).coerceIn(0.0, 1.0)
}

// Projects the point onto the line in a flat local frame centred on the point itself.
private fun projectOnLine(
    point: GeoPoint,
    start: GeoPoint,
    end: GeoPoint,
): LocalProjection {
    // The origin is the point itself, so the point sits at (0,0). The distance is then just the
    // length of the vector to the nearest point.
    val originLatitude = point.latitude.toRadians()

    // Converts a coordinate to meters east and north of the point, with the longitude difference
    // scaled by the cosine of the point's latitude.
    fun project(position: GeoPoint): Pair<Double, Double> {
        val x = (
            (position.longitude - point.longitude).toRadians() *
                cos(originLatitude) *
                EARTH_RADIUS_METERS
            )

        val y = (
            (position.latitude - point.latitude).toRadians() *
                EARTH_RADIUS_METERS
            )

        return x to y
    }

    val (startX, startY) = project(start)
    val (endX, endY) = project(end)

    val deltaX = endX - startX
    val deltaY = endY - startY

    val lengthSquared = deltaX * deltaX + deltaY * deltaY

    // The fraction is the dot product of (origin minus start) with the direction, divided by the
    // squared length, then clamped onto the piece. For example, start (-10,0) and end (10,0) give
    // -(-10*20)/400 = 0.5, so the nearest point is (0,0).
    val fraction = if (lengthSquared == 0.0) {
        0.0
    } else {
        (
            -(startX * deltaX + startY * deltaY) /
                lengthSquared
            ).coerceIn(0.0, 1.0)
    }

    val nearestX = startX + fraction * deltaX
    val nearestY = startY + fraction * deltaY

    return LocalProjection(
        distanceMeters = sqrt(
            nearestX * nearestX + nearestY * nearestY,
        ),
        fraction = fraction,
    )
}

private fun Double.toRadians(): Double =
    this * PI / HALF_CIRCLE_DEGREES

private fun Double.toDegrees(): Double =
    this * HALF_CIRCLE_DEGREES / PI
