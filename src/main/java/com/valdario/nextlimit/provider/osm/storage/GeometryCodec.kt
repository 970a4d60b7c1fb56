/*
 * Converts a road polyline to a compact byte blob and back. The blob is a big-endian 32-bit point
 * count followed by two scaled 32-bit integers, latitude then longitude, for each point. encode
 * and decode reverse each other up to rounding. Both accept only 2 to 4096 points, and require
 * throws IllegalArgumentException for anything else.
 */
package com.valdario.nextlimit.provider.osm.storage

import com.valdario.nextlimit.provider.osm.road.GeoPoint
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

internal object GeometryCodec {
    /**
     * Decodes big-endian signed 32-bit coordinates with 1e-7 degree precision.
     */
    fun decode(value: ByteArray): List<GeoPoint> {
        require(value.size >= BYTES_PER_INTEGER)

        val buffer = ByteBuffer.wrap(value).order(ByteOrder.BIG_ENDIAN)
        val pointCount = buffer.int
        require(pointCount in MINIMUM_POINT_COUNT..MAXIMUM_POINT_COUNT)
        // The bytes after the count must be exactly 8 per point, so 3 points need 4 + 24 = 28
        // bytes and any extra or short blob is rejected.
        require(buffer.remaining() == pointCount * BYTES_PER_POINT)

        return List(pointCount) {
            GeoPoint(
                latitude = buffer.int / COORDINATE_SCALE,
                longitude = buffer.int / COORDINATE_SCALE
            )
        }
    }

    fun encode(points: List<GeoPoint>): ByteArray {
        require(points.size in MINIMUM_POINT_COUNT..MAXIMUM_POINT_COUNT)

        val buffer = ByteBuffer
            .allocate(BYTES_PER_INTEGER + (points.size * BYTES_PER_POINT))
            .order(ByteOrder.BIG_ENDIAN)

        buffer.putInt(points.size)
        points.forEach { point ->
            buffer.putInt((point.latitude * COORDINATE_SCALE).roundToInt())
            buffer.putInt((point.longitude * COORDINATE_SCALE).roundToInt())
        }

        return buffer.array()
    }
}

private const val BYTES_PER_INTEGER = 4
private const val BYTES_PER_POINT = BYTES_PER_INTEGER * 2
private const val MINIMUM_POINT_COUNT = 2
private const val MAXIMUM_POINT_COUNT = 4096
private const val COORDINATE_SCALE = 10_000_000.0
