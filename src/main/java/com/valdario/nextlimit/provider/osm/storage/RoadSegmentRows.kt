/*
 * Turns rows of an on-device SQLite road dataset into RoadSegment objects, for two schema layouts.
 * The schema_version from readMetadata chooses both the column list a query selects
 * (segmentColumns) and the row mapper that toRoadSegment uses. A query must therefore be decoded
 * with the same metadata that built it. A row whose geometry or road class can't be decoded
 * becomes null, so the rest of the read still succeeds.
 */
package com.valdario.nextlimit.provider.osm.storage

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import java.io.File
import java.io.IOException

private const val BUNDLED_DATASET_ASSET_DIRECTORY = "osm"
private const val CACHE_LOAD_FACTOR = 0.75f
private const val DATASET_RELATIVE_DIRECTORY = "osm/datasets"
private const val E7_SCALE = 10_000_000.0
private const val MAXIMUM_GRAPH_RESULTS = 64
private const val MAXIMUM_OUTGOING_CACHE_SIZE = 512
private const val MAXIMUM_SEARCH_RADIUS_METERS = 500.0
private const val MAXIMUM_SEGMENT_CACHE_SIZE = 1024
private const val METERS_PER_LATITUDE_DEGREE = 111_320.0
private const val MINIMUM_LONGITUDE_SCALE = 0.1
private const val MINIMUM_SEARCH_RADIUS_METERS = 10.0
private const val MOBILE_SCHEMA_VERSION = 2
private const val ROAD_FLAG_SPEED_CONTROL_AT_END = 4
/**
 * This column order fixes the indices in toLegacyRoadSegment: 7 is the geometry blob, 8 is highway
 * read as non-null text, and 9 to 23 are read as nullable strings.
 */
private const val SEGMENT_COLUMNS_V1 =
    "s.row_id, s.segment_id, s.osm_way_id, s.from_node_id, s.to_node_id, s.direction, s.length_meters, s.geometry, s.highway, s.maxspeed, s.maxspeed_forward, s.maxspeed_backward, s.oneway, s.junction, s.access, s.motor_vehicle, s.motorcar, s.surface, s.lanes, s.ref, s.name, s.zone_maxspeed, s.source_maxspeed, s.maxspeed_type"
/**
 * The order must match toMobileRoadSegment: 8 is the road class code, 9 the km/h limit, 10 the
 * source code, 11 the confidence percentage, 12 the flag bits and 13 the name.
 */
private const val SEGMENT_COLUMNS_V2 =
    "s.row_id, s.segment_id, s.osm_way_id, s.from_node_id, s.to_node_id, s.direction, s.length_meters, s.geometry, s.road_class, s.speed_limit_kmh, s.speed_source, s.speed_confidence, s.road_flags, s.road_name"
private const val SINGLE_RESULT_LIMIT = 1
private const val SQLITE_FILE_SUFFIX = ".sqlite"

/**
 * A stored speed_source code outside 1 to 4 maps to null.
 */
private val STATIC_SPEED_SOURCES = mapOf(
    1 to SpeedLimitSource.OSM_EXPLICIT,
    2 to SpeedLimitSource.OSM_DIRECTIONAL,
    3 to SpeedLimitSource.OSM_RULE,
    4 to SpeedLimitSource.LEGAL_DEFAULT
)

// Road class codes stored in the mobile schema are 1-based indices into this list.
private val ROAD_CLASS_NAMES = listOf(
    "motorway",
    "motorway_link",
    "trunk",
    "trunk_link",
    "primary",
    "primary_link",
    "secondary",
    "secondary_link",
    "tertiary",
    "tertiary_link",
    "unclassified",
    "residential",
    "living_street",
    "service"
).mapIndexed { index, name -> (index + 1) to name }.toMap()

internal val SUPPORTED_SCHEMA_VERSIONS = setOf(1, MOBILE_SCHEMA_VERSION)

/**
 * Holds at most maximumSize entries and evicts the least recently used one whenever a set goes
 * past that size.
 */
internal class BoundedCache<K, V>(
    private val maximumSize: Int
) {
    // The true flag makes the map access-ordered, so each get or set moves its key to the end and
    // firstOrNull returns the least recently used entry.
    private val values = LinkedHashMap<K, V>(maximumSize, CACHE_LOAD_FACTOR, true)

    operator fun get(key: K): V? = values[key]

    operator fun set(key: K, value: V) {
        values[key] = value
        while (values.size > maximumSize) {
            val oldestKey = values.entries.firstOrNull()?.key ?: return
            values.remove(oldestKey)
        }
    }

    fun clear() {
        values.clear()
    }
}

internal data class DatasetHandle(
    val database: SQLiteConnection,
    val metadata: DatasetMetadata
)

internal data class DatasetMetadata(
    val schemaVersion: Int,
    val countryCode: String,
    val minLatitudeE7: Int,
    val maxLatitudeE7: Int,
    val minLongitudeE7: Int,
    val maxLongitudeE7: Int
) {
    /**
     * Any version other than 2 uses the legacy column list, which matches the mapper that
     * toRoadSegment picks.
     */
    val segmentColumns: String
        get() = if (schemaVersion == MOBILE_SCHEMA_VERSION) SEGMENT_COLUMNS_V2 else SEGMENT_COLUMNS_V1

    /**
     * The boxes intersect inclusively in 1e-7 degree units, so datasets that only touch at an edge
     * count as overlapping. For example, a dataset with a maximum latitude of 460000000 overlaps a
     * search box whose minimum latitude is 460000000.
     */
    fun overlaps(bounds: SearchBounds): Boolean =
        minLatitudeE7 <= bounds.maxLatitudeE7 &&
            maxLatitudeE7 >= bounds.minLatitudeE7 &&
            minLongitudeE7 <= bounds.maxLongitudeE7 &&
            maxLongitudeE7 >= bounds.minLongitudeE7
}

/**
 * Only the first metadata row is read, and an empty table yields null.
 */
internal fun SQLiteConnection.readMetadata(): DatasetMetadata? =
    prepare(
        "SELECT schema_version, country_code, min_lat_e7, max_lat_e7, min_lon_e7, max_lon_e7 FROM dataset_metadata LIMIT 1"
    ).use { statement ->
        if (!statement.step()) {
            null
        } else {
            DatasetMetadata(
                statement.getInt(0),
                statement.getText(1),
                statement.getInt(2),
                statement.getInt(3),
                statement.getInt(4),
                statement.getInt(5)
            )
        }
    }

/**
 * Any sqlite_master entry with this name matches, including an index or view. step returns true
 * exactly when such a row exists.
 */
internal fun SQLiteConnection.hasTable(name: String): Boolean =
    prepare("SELECT 1 FROM sqlite_master WHERE name = ? LIMIT 1").use { statement ->
        statement.bindText(1, name)
        statement.step()
    }

internal fun SQLiteStatement.toRoadSegment(metadata: DatasetMetadata): RoadSegment? =
    if (metadata.schemaVersion == MOBILE_SCHEMA_VERSION) {
        toMobileRoadSegment(metadata.countryCode)
    } else {
        toLegacyRoadSegment(metadata.countryCode)
    }

/**
 * A positive direction value maps to FORWARD, and zero or a negative value maps to BACKWARD. An
 * IllegalArgumentException from GeometryCodec.decode turns the row into null.
 */
private fun SQLiteStatement.toLegacyRoadSegment(countryCode: String): RoadSegment? =
    try {
        RoadSegment(
            getLong(0),
            getText(1),
            getLong(2),
            getLong(3),
            getLong(4),
            if (getInt(5) > 0) OsmWayDirection.FORWARD else OsmWayDirection.BACKWARD,
            getDouble(6),
            GeometryCodec.decode(getBlob(7)),
            countryCode,
            getText(8),
            nullableString(9),
            nullableString(10),
            nullableString(11),
            nullableString(12),
            nullableString(13),
            nullableString(14),
            nullableString(15),
            nullableString(16),
            nullableString(17),
            nullableString(18),
            nullableString(19),
            nullableString(20),
            nullableString(21),
            nullableString(22),
            nullableString(23)
        )
    } catch (exception: IllegalArgumentException) {
        null
    }

private fun SQLiteStatement.toMobileRoadSegment(countryCode: String): RoadSegment? {
    return try {
        // The source and confidence are decoded only when a limit is present, so a row with no
        // limit has null for all three.
        val speedLimitKph = nullableInt(9)
        // An unknown road class code returns null from the whole function. A stored confidence of
        // 85 becomes 0.85, and flags of 5 give true because 5 and 4 is 4.
        RoadSegment(
            getLong(0),
            getText(1),
            getLong(2),
            getLong(3),
            getLong(4),
            if (getInt(5) > 0) OsmWayDirection.FORWARD else OsmWayDirection.BACKWARD,
            getDouble(6),
            GeometryCodec.decode(getBlob(7)),
            countryCode,
            roadClassName(getInt(8)) ?: return null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            nullableString(13),
            null,
            null,
            null,
            speedLimitKph,
            speedLimitKph?.let { staticSpeedSource(getInt(10)) },
            // Confidence is stored as a percentage.
            speedLimitKph?.let { ProviderConfidence(getInt(11) / 100.0) },
            (getInt(12) and ROAD_FLAG_SPEED_CONTROL_AT_END) != 0
        )
    } catch (exception: IllegalArgumentException) {
        null
    }
}

private fun SQLiteStatement.nullableString(index: Int): String? =
    if (isNull(index)) null else getText(index)

private fun SQLiteStatement.nullableInt(index: Int): Int? =
    if (isNull(index)) null else getInt(index)

private fun staticSpeedSource(value: Int): SpeedLimitSource? = STATIC_SPEED_SOURCES[value]

/**
 * Codes 1 to 14 resolve to a name, and 0, negative or larger codes give null.
 */
private fun roadClassName(value: Int): String? = ROAD_CLASS_NAMES[value]

/**
 * If resolving the canonical path throws IOException, the absolute path is returned instead, with
 * symlinks left unresolved.
 */
internal val File.canonicalPathSafely: String
    get() = try {
        canonicalPath
    } catch (exception: IOException) {
        absolutePath
    }
