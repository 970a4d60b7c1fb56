/*
 * Turns a JSON fixture string into an ordered list of fake location events using Gson's tree API.
 * parse checks the root object and schemaVersion, then maps each element of the events array
 * through parseEvent. parseEvent reads offsetMillis and type and hands position or failure entries
 * to parseLocation or parseFailure. A position's timestamp is baseTimestamp plus its offset. Gson
 * syntax errors, number format errors and out-of-range instants are rethrown as
 * IllegalArgumentException, with messages that name the field or the event index.
 */
package com.valdario.nextlimit.core.data.location

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.DateTimeException
import java.time.Instant

object FakeLocationFixtureParser {
    /**
     * Only fixtures declaring exactly this version are accepted; any other value fails before the
     * events are read.
     */
    private const val SUPPORTED_SCHEMA_VERSION = 1

    /**
     * Matched exactly, case included, against each event's "type" field.
     */
    private const val TYPE_POSITION = "position"
    private const val TYPE_UNAVAILABLE = "unavailable"
    private const val TYPE_FAILURE = "failure"

    /**
     * Matched exactly against the "error" field of failure events.
     */
    private const val ERROR_PERMISSION_DENIED = "permission_denied"
    private const val ERROR_LOCATION_UNAVAILABLE = "location_unavailable"
    private const val ERROR_UNEXPECTED = "unexpected"

    /**
     * Events keep their array order, and an empty events array yields an empty list; baseTimestamp
     * affects only Position events.
     */
    fun parse(
        json: String,
        baseTimestamp: Instant,
    ): List<FakeLocationEvent> {
        val root = parseRootObject(json)

        val schemaVersion = requiredInt(root, "schemaVersion")

        require(schemaVersion == SUPPORTED_SCHEMA_VERSION) {
            "Unsupported location fixture schemaVersion: $schemaVersion"
        }

        val events = requiredArray(root, "events")

        // The index feeds messages such as "events[2] must be an object", so a bad entry can be
        // located.
        return events.mapIndexed { index, element ->
            val obj = element.asObject("events[$index]")
            parseEvent(obj, baseTimestamp, index)
        }
    }

    private fun parseEvent(
        obj: JsonObject,
        baseTimestamp: Instant,
        index: Int,
    ): FakeLocationEvent {
        val offsetMillis = requiredLong(obj, "offsetMillis")

        // Checked before the type is read, so a negative offset gets an indexed message here
        // rather than the unindexed one from the event's init block.
        require(offsetMillis >= 0) {
            "events[$index].offsetMillis must not be negative"
        }

        // A numeric type such as 1 is read as the text "1" and ends in the unsupported branch
        // below.
        val type = requiredString(obj, "type")

        return when (type) {
            TYPE_POSITION -> {
                FakeLocationEvent.Position(
                    offsetMillis = offsetMillis,
                    location = parseLocation(
                        obj = obj,
                        timestamp = baseTimestamp.plusMillisSafely(offsetMillis),
                        index = index,
                    ),
                )
            }

            TYPE_FAILURE -> {
                FakeLocationEvent.Failure(
                    offsetMillis = offsetMillis,
                    error = parseFailure(obj, index),
                )
            }

            TYPE_UNAVAILABLE -> {
                FakeLocationEvent.Unavailable(
                    offsetMillis = offsetMillis,
                )
            }

            else -> {
                throw IllegalArgumentException("events[$index].type is not supported")
            }
        }
    }

    /**
     * Latitude, longitude and accuracy must be numbers. Speed and bearing must be present but may
     * be null. Any IllegalArgumentException raised while reading or building the location is
     * wrapped with the event index, keeping the original as the cause.
     */
    private fun parseLocation(
        obj: JsonObject,
        timestamp: Instant,
        index: Int,
    ): VehicleLocation {
        return try {
            VehicleLocation(
                latitude = requiredDouble(obj, "latitude"),
                longitude = requiredDouble(obj, "longitude"),
                accuracyMeters = requiredDouble(obj, "accuracyMeters"),
                speedMetersPerSecond = nullableDouble(obj, "speedMetersPerSecond"),
                bearingDegrees = nullableDouble(obj, "bearingDegrees"),
                timestamp = timestamp,
            )
        } catch (error: IllegalArgumentException) {
            throw IllegalArgumentException(
                "events[$index] contains an invalid position",
                error,
            )
        }
    }

    /**
     * Only "unexpected" needs the extra "context" string; the other two codes map to fixed errors.
     */
    private fun parseFailure(
        obj: JsonObject,
        index: Int,
    ): DomainError {
        return when (requiredString(obj, "error")) {
            ERROR_PERMISSION_DENIED -> {
                DomainError.PermissionDenied
            }

            ERROR_LOCATION_UNAVAILABLE -> {
                DomainError.LocationUnavailable
            }

            ERROR_UNEXPECTED -> {
                DomainError.Unexpected(
                    context = requiredString(obj, "context"),
                )
            }

            else -> {
                throw IllegalArgumentException(
                    "events[$index].error is not supported",
                )
            }
        }
    }

    /**
     * Malformed JSON is wrapped, and valid JSON whose root is not an object, such as a top-level
     * array, fails in asObject.
     */
    private fun parseRootObject(json: String): JsonObject {
        val root = try {
            JsonParser.parseString(json)
        } catch (error: JsonParseException) {
            throw IllegalArgumentException("Invalid location fixture JSON", error)
        }

        return root.asObject("root")
    }

    private fun requiredArray(
        obj: JsonObject,
        name: String,
    ): JsonArray {
        // An explicit JSON null is not a Kotlin null here, so it reaches the array check and fails
        // there.
        val value = obj.get(name) ?: throw IllegalArgumentException(
            "$name is required",
        )

        require(value.isJsonArray) {
            "$name must be an array"
        }

        return value.asJsonArray
    }

    /**
     * These required readers fail in primitive() when the key is missing, null, an object or an
     * array. A non-numeric text fails in runCatchingValue.
     */
    private fun requiredString(
        obj: JsonObject,
        name: String,
    ): String {
        return obj.primitive(name).runCatchingValue(name) { it.asString }
    }

    private fun requiredInt(
        obj: JsonObject,
        name: String,
    ): Int {
        return obj.primitive(name).runCatchingValue(name) { it.asInt }
    }

    private fun requiredLong(
        obj: JsonObject,
        name: String,
    ): Long {
        return obj.primitive(name).runCatchingValue(name) { it.asLong }
    }

    private fun requiredDouble(
        obj: JsonObject,
        name: String,
    ): Double {
        return obj.primitive(name).runCatchingValue(name) { it.asDouble }
    }

    /**
     * Unlike the required readers, an explicit null is accepted. A missing key is still an error,
     * so "bearingDegrees": null gives null while omitting the key throws.
     */
    private fun nullableDouble(
        obj: JsonObject,
        name: String,
    ): Double? {
        val value = obj.get(name) ?: throw IllegalArgumentException(
            "$name is required",
        )

        if (value.isJsonNull) {
            return null
        }

        require(value.isJsonPrimitive) {
            "$name must be a number or null"
        }

        // A value such as "fast" or true fails to parse as a double and is reported as an invalid
        // value.
        return value.asJsonPrimitive.runCatchingValue(name) {
            it.asDouble
        }
    }

    /**
     * JsonNull is not a primitive, so a null value and a missing key both produce this message.
     */
    private fun JsonObject.primitive(name: String): JsonPrimitive {
        return get(name)
            ?.takeIf { it.isJsonPrimitive }
            ?.asJsonPrimitive
            ?: throw IllegalArgumentException("$name must be a primitive value")
    }

    /**
     * Only NumberFormatException is converted; any other exception from block passes through
     * unchanged.
     */
    private fun <T> JsonPrimitive.runCatchingValue(
        name: String,
        block: (JsonPrimitive) -> T,
    ): T {
        return try {
            block(this)
        } catch (error: NumberFormatException) {
            throw IllegalArgumentException("$name has an invalid value", error)
        }
    }

    /**
     * The path text appears only in the failure message.
     */
    private fun JsonElement.asObject(path: String): JsonObject {
        require(isJsonObject) {
            "$path must be an object"
        }

        return asJsonObject
    }

    /**
     * Instant.plusMillis throws DateTimeException when the result falls outside Instant's range,
     * and that is reported as a fixture error.
     */
    private fun Instant.plusMillisSafely(offsetMillis: Long): Instant {
        return try {
            plusMillis(offsetMillis)
        } catch (error: DateTimeException) {
            throw IllegalArgumentException(
                "Fixture timestamp is outside the supported range",
                error,
            )
        }
    }
}
