/*
 * Turns OSM PBF data into a SQLite road database for offline lookup: the import is configured for
 * speed, the tables are created, and then nodes are stored along with a saturating count of how
 * many ways use each one. For each way, the located nodes are read back with those counts and
 * split into segments at junctions, speed cameras and a size cap. Tag helpers decide whether a way
 * is drivable, which directions it allows, and what its flags and name are. Each segment's
 * bounding box is staged in a plain table, and indexes are built after loading. The bounds become
 * an r-tree only when RTREE_STATEMENTS runs later through another driver.
 */
package com.valdario.nextlimit.provider.osm.storage

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.provider.osm.road.GeoPoint
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import org.openstreetmap.osmosis.core.domain.v0_6.Node
import org.openstreetmap.osmosis.core.domain.v0_6.Way

/**
 * These direction codes are the only two values that the road_segments CHECK on direction accepts.
 */
private const val BACKWARD_DIRECTION = -1
private const val CANCELLATION_CHECK_INTERVAL = 4096
/**
 * Coordinates are stored as integer degrees times ten million, so 52.52 becomes 525200000; even
 * 180 degrees gives 1.8e9, which still fits in an Int.
 */
private const val E7_SCALE = 10_000_000.0
private const val EARTH_RADIUS_METERS = 6_371_000.0
private const val FORWARD_DIRECTION = 1
private const val HIGHWAY_TAG = "highway"
private const val INSERT_BOUNDS_SQL = "INSERT INTO road_segment_bounds VALUES (?, ?, ?, ?, ?)"
/**
 * The node id is bound twice: once as the value and once for the subquery that reads the current
 * count. The first sighting stores 1, the second stores 2, and later sightings stay at 2.
 */
private const val INSERT_NODE_USAGE_SQL =
    "INSERT OR REPLACE INTO node_usage (node_id, use_count) VALUES (?, MIN(2, COALESCE((SELECT use_count FROM node_usage WHERE node_id = ?), 0) + 1))"
/**
 * The thirteen placeholders follow the column list exactly, so bind positions must match this
 * order.
 */
private const val INSERT_SEGMENT_SQL =
    "INSERT INTO road_segments (segment_id, osm_way_id, from_node_id, to_node_id, direction, length_meters, geometry, road_class, speed_limit_kmh, speed_source, speed_confidence, road_flags, road_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
private const val LOG_TAG = "NextLimitOffline"
private const val MAXIMUM_GEOMETRY_POINTS = 4096
private const val MAXIMUM_IN_MEMORY_JUNCTIONS = 4_000_000
/**
 * This stays below SQLite's long-standing default limit of 999 bound variables per statement.
 */
private const val MAXIMUM_QUERY_ARGUMENTS = 900
private const val MAXIMUM_ROAD_NAME_LENGTH = 160
private const val MINIMUM_SEGMENT_LENGTH_METERS = 0.01
private const val MOBILE_SCHEMA_VERSION = 2
private const val MULTI_COUNTRY_CODE = "XX"
private const val OSM_ATTRIBUTION = "\u00a9 OpenStreetMap contributors"
private const val OSM_LICENSE = "ODbL-1.0"
private const val OSM_LICENSE_URL = "https://www.openstreetmap.org/copyright"
/**
 * These are bit flags that roadFlags ORs together, so a one-way roundabout stores 1 | 2 = 3.
 */
private const val ROAD_FLAG_ONEWAY = 1
private const val ROAD_FLAG_ROUNDABOUT = 2
private const val ROAD_FLAG_SPEED_CONTROL_AT_END = 4
private const val SPEED_CAMERA_VALUE = "speed_camera"
/**
 * Code 0 must pair with a NULL limit and a confidence of 0, or the road_segments CHECK rejects the
 * row.
 */
private const val SPEED_SOURCE_UNKNOWN = 0

/** Road classes in database code order, starting at 1. */
internal val ROAD_CLASS_CODES: Map<String, Int> = listOf(
    "motorway", "motorway_link",
    "trunk", "trunk_link", "primary", "primary_link", "secondary", "secondary_link", "tertiary",
    "tertiary_link", "unclassified", "residential", "living_street", "service"
).mapIndexed { index, value -> value to index + 1 }.toMap()

/**
 * Every set is compared against normalized values, meaning trimmed and lowercased.
 */
private val RESTRICTED_ACCESS = setOf("no", "private", "agricultural", "forestry", "emergency", "military")
private val ALLOWED_ACCESS = setOf("yes", "designated", "permissive", "destination", "customers", "delivery")
private val EXCLUDED_SERVICE_TYPES = setOf("parking_aisle", "driveway", "drive-through", "emergency_access")
private val TRUE_ONEWAY = setOf("yes", "1", "true")
private val FALSE_ONEWAY = setOf("no", "0", "false")

/**
 * The pattern accepts 2 to 32 characters: an uppercase letter or digit, then uppercase letters,
 * digits or hyphens. "DE-BY" passes, but "de" or "-DE" fail.
 */
internal val PACKAGE_ID_PATTERN = Regex("^[A-Z0-9][A-Z0-9-]{1,31}$")

/**
 * The road_class range 1 to 14 matches the fourteen entries of ROAD_CLASS_CODES, and the last
 * CHECK makes the speed limit, its source and its confidence all present or all empty together.
 */
private val SCHEMA_STATEMENTS = listOf(
    """CREATE TABLE dataset_metadata (
            schema_version INTEGER NOT NULL, dataset_id TEXT NOT NULL, country_code TEXT NOT NULL,
            region_code TEXT NOT NULL, source_file TEXT NOT NULL, source_timestamp TEXT NOT NULL,
            generated_at TEXT NOT NULL, min_lat_e7 INTEGER NOT NULL, max_lat_e7 INTEGER NOT NULL,
            min_lon_e7 INTEGER NOT NULL, max_lon_e7 INTEGER NOT NULL, segment_count INTEGER NOT NULL,
            osm_attribution TEXT NOT NULL, osm_license TEXT NOT NULL, osm_license_url TEXT NOT NULL)""",
    """CREATE TABLE road_segments (
            row_id INTEGER PRIMARY KEY, segment_id TEXT NOT NULL UNIQUE, osm_way_id INTEGER NOT NULL,
            from_node_id INTEGER NOT NULL, to_node_id INTEGER NOT NULL,
            direction INTEGER NOT NULL CHECK (direction IN (-1, 1)),
            length_meters REAL NOT NULL CHECK (length_meters > 0), geometry BLOB NOT NULL,
            road_class INTEGER NOT NULL CHECK (road_class BETWEEN 1 AND 14),
            speed_limit_kmh INTEGER CHECK (speed_limit_kmh BETWEEN 5 AND 250),
            speed_source INTEGER NOT NULL CHECK (speed_source BETWEEN 0 AND 4),
            speed_confidence INTEGER NOT NULL CHECK (speed_confidence BETWEEN 0 AND 100),
            road_flags INTEGER NOT NULL DEFAULT 0, road_name TEXT,
            CHECK ((speed_limit_kmh IS NULL AND speed_source = 0 AND speed_confidence = 0) OR
            (speed_limit_kmh IS NOT NULL AND speed_source != 0 AND speed_confidence > 0)))""",
    "CREATE TABLE road_segment_bounds (row_id INTEGER PRIMARY KEY, min_lat_e7 INTEGER, max_lat_e7 INTEGER, min_lon_e7 INTEGER, max_lon_e7 INTEGER)"
)

/**
 * android.database.sqlite has no R-tree module, so the bounds are staged in a plain table and the
 * spatial index is built from them through the bundled driver once the import has closed the file.
 */
internal val RTREE_STATEMENTS = listOf(
    """CREATE VIRTUAL TABLE road_segment_rtree USING rtree_i32(
            row_id, min_lat_e7, max_lat_e7, min_lon_e7, max_lon_e7)""",
    "INSERT INTO road_segment_rtree SELECT * FROM road_segment_bounds",
    "DROP TABLE road_segment_bounds"
)

/**
 * These indexes are created only after bulk loading, so the inserts do not have to maintain them
 * row by row.
 */
private val FINAL_INDEX_STATEMENTS = listOf(
    "CREATE INDEX road_segments_from_node_idx ON road_segments(from_node_id)",
    "CREATE INDEX road_segments_to_node_idx ON road_segments(to_node_id)",
    "CREATE INDEX road_segments_way_idx ON road_segments(osm_way_id, direction)"
)

/**
 * The statement must have four placeholders: id, latitude E7, longitude E7 and a 0/1 speed-camera
 * flag. Clearing the bindings first keeps values from the previous node from leaking into this
 * row.
 */
internal fun insertNode(statement: SQLiteStatement, node: Node) {
    statement.clearBindings()
    statement.bindLong(1, node.id)
    statement.bindLong(2, (node.latitude * E7_SCALE).roundToInt().toLong())
    statement.bindLong(3, (node.longitude * E7_SCALE).roundToInt().toLong())
    statement.bindLong(4, if (node.isSpeedControl()) 1L else 0L)
    statement.executeInsert()
}
/**
 * Records each distinct node of a way once in node_usage. The stored count
 * saturates at two; a count above one marks a node shared by several ways.
 */
internal fun recordNodeUsage(statement: SQLiteStatement, way: Way) {
    // A node repeated within one way, as in a closed loop, is counted once here, so the way alone
    // never marks it as shared; splitWay finds such repeats through its local count.
    val uniqueNodeIds = HashSet<Long>(way.wayNodes.size)
    way.wayNodes.forEach { nodeReference ->
        if (uniqueNodeIds.add(nodeReference.nodeId)) {
            statement.clearBindings()
            statement.bindLong(1, nodeReference.nodeId)
            statement.bindLong(2, nodeReference.nodeId)
            statement.executeInsert()
        }
    }
}
/**
 * Loads the sorted identifiers of nodes used by more than one way, refusing
 * to hold more than [MAXIMUM_IN_MEMORY_JUNCTIONS] of them in memory.
 */
internal fun SQLiteDatabase.loadJunctionNodeIds(): LongArray {
    // The junctions are counted first so the array can be sized exactly and the memory cap checked
    // before any ids are read.
    val junctionCount = rawQuery(
        "SELECT COUNT(*) FROM node_usage WHERE use_count > 1",
        null
    ).use { cursor ->
        check(cursor.moveToFirst())
        cursor.getLong(0)
    }
    if (junctionCount > MAXIMUM_IN_MEMORY_JUNCTIONS) {
        throw JunctionIndexTooLargeException(junctionCount)
    }
    // The conversion to Int is exact because the count has just been capped at four million.
    val junctions = LongArray(junctionCount.toInt())
    var index = 0
    // ORDER BY returns the ids in ascending order, so the array can be searched with a binary
    // search.
    rawQuery(
        "SELECT node_id FROM node_usage WHERE use_count > 1 ORDER BY node_id",
        null
    ).use { cursor ->
        while (cursor.moveToNext()) {
            junctions[index] = cursor.getLong(0)
            index++
        }
    }
    // This fails if the row count changed between the two queries.
    check(index == junctions.size)
    return junctions
}

internal fun SQLiteDatabase.locate(
    nodeIds: List<Long>
): List<LocatedNode> {
    val byId = HashMap<Long, LocatedNode>(nodeIds.size)
    // Duplicates are removed so a closed way does not bind the same id twice, and batches of 900
    // keep each IN list under the variable limit.
    nodeIds.distinct().chunked(MAXIMUM_QUERY_ARGUMENTS).forEach { batch ->
        val placeholders = List(batch.size) { "?" }.joinToString()
        // The LEFT JOIN gives nodes without a usage row a count of 0 instead of dropping them.
        val query = "SELECT n.node_id, n.lat_e7, n.lon_e7, COALESCE(u.use_count, 0), n.is_speed_control " +
            "FROM nodes n LEFT JOIN node_usage u ON u.node_id = n.node_id WHERE n.node_id IN (" +
            placeholders + ")"
        rawQuery(query, batch.map(Long::toString).toTypedArray()).use { cursor ->
            while (cursor.moveToNext()) {
                val node = LocatedNode(
                    id = cursor.getLong(0),
                    latitudeE7 = cursor.getInt(1),
                    longitudeE7 = cursor.getInt(2),
                    usageCount = cursor.getInt(3),
                    isSpeedControl = cursor.getInt(4) != 0
                )
                byId[node.id] = node
            }
        }
    }
    // Preserve the way's physical node order; IN (...) does not guarantee it.
    return nodeIds.mapNotNull(byId::get)
}
/**
 * Splits an OSM way at shared junctions, at speed cameras and whenever the
 * geometry reaches [MAXIMUM_GEOMETRY_POINTS].
 */
internal fun splitWay(nodes: List<LocatedNode>): List<List<LocatedNode>> {
    // Fewer than two nodes cannot form a segment.
    if (nodes.size < 2) return emptyList()

    // This counts repeats inside this way alone. A closed way has its first node at both ends, so
    // that node counts 2 and splits the loop even when no other way uses it.
    val localUsage = nodes.groupingBy(LocatedNode::id).eachCount()
    val segments = mutableListOf<List<LocatedNode>>()
    var current = mutableListOf(nodes.first())

    // The index counts from the second node, so the last node has index nodes.size - 2; with five
    // nodes that is 3.
    for ((index, node) in nodes.drop(1).withIndex()) {
        current += node
        val isWayEnd = index == nodes.size - 2
        val sharedJunction = node.usageCount > 1 || localUsage.getValue(node.id) > 1
        // A speed camera becomes a segment endpoint.
        val controlledBoundary = node.isSpeedControl

        // Keep segment geometry bounded.
        val exceedsSafeGeometryLimit = current.size >= MAXIMUM_GEOMETRY_POINTS

        // A boundary node ends the current segment and also starts the next, so consecutive
        // segments share endpoints. For nodes A B C D with C shared, the result is [A, B, C] and
        // [C, D].
        if (isWayEnd || sharedJunction || controlledBoundary || exceedsSafeGeometryLimit) {
            if (current.size >= 2) segments += current
            current = mutableListOf(node)
        }
    }

    return segments
}

/**
 * If a key appears twice, associate keeps the last value.
 */
internal fun Way.tagsMap(): Map<String, String> =
    tags.associate { it.key to it.value }

/** Recognizes camera controls without interpreting unrelated node tags. */
internal fun Node.isSpeedControl(): Boolean =
    tags.any { tag ->
        tag.key == HIGHWAY_TAG && SPEED_CAMERA_VALUE.equals(tag.value, ignoreCase = true)
    }

/**
 * Only highway values listed in ROAD_CLASS_CODES count, and service roads of excluded kinds are
 * dropped.
 */
internal fun isDrivable(tags: Map<String, String>): Boolean {
    val highway = tags[HIGHWAY_TAG]?.normalized() ?: return false
    if (highway !in ROAD_CLASS_CODES) return false
    if (highway == "service" && tags["service"].normalized() in EXCLUDED_SERVICE_TYPES) return false

    // The motorcar tag is checked before motor_vehicle, and the first recognized value decides.
    // With access=no and motorcar=yes, the result is true.
    for (key in listOf("motorcar", "motor_vehicle")) {
        val value = tags[key].normalized()
        if (value in ALLOWED_ACCESS) return true
        if (value in RESTRICTED_ACCESS) return false
    }

    // When no access tag is present, the road counts as drivable.
    return tags["access"].normalized() !in RESTRICTED_ACCESS
}

/**
 * A -1 value means travel only against the node order. An explicit oneway value is checked before
 * the roundabout and motorway defaults, so a roundabout tagged oneway=no allows both directions.
 */
internal fun allowedDirections(tags: Map<String, String>): List<Int> {
    val oneway = tags["oneway"].normalized()

    return when {
        oneway == "-1" -> listOf(-1)
        oneway in TRUE_ONEWAY -> listOf(1)
        oneway in FALSE_ONEWAY -> listOf(1, -1)

        // Roundabouts and motorways default to one-way when the tag is missing.
        tags["junction"].normalized() == "roundabout" || tags[HIGHWAY_TAG].normalized() == "motorway" ->
            listOf(1)

        else -> listOf(1, -1)
    }
}

/**
 * A one-way roundabout with a camera at its end gives 1 | 2 | 4 = 7.
 */
internal fun roadFlags(
    tags: Map<String, String>,
    directions: List<Int>,
    speedControlAtEnd: Boolean = false
): Int {
    var flags = 0
    if (directions.size == 1) flags = flags or ROAD_FLAG_ONEWAY
    if (tags["junction"].normalized() == "roundabout") flags = flags or ROAD_FLAG_ROUNDABOUT
    if (speedControlAtEnd) flags = flags or ROAD_FLAG_SPEED_CONTROL_AT_END
    return flags
}

/**
 * The name tag is preferred over ref, a blank name falls through to ref, and the result is cut to
 * 160 characters.
 */
internal fun roadName(tags: Map<String, String>): String? =
    listOf(tags["name"], tags["ref"])
        .firstNotNullOfOrNull { value -> value?.trim()?.takeIf(String::isNotEmpty) }
        ?.take(MAXIMUM_ROAD_NAME_LENGTH)

/**
 * This expects at least one point; each extreme starts at the opposite Int limit so the first
 * point sets all four. The row id keys the box in road_segment_bounds and, after RTREE_STATEMENTS,
 * in the r-tree.
 */
internal fun insertBounds(statement: SQLiteStatement, rowId: Long, points: List<GeoPoint>) {
    var minimumLatitude = Int.MAX_VALUE
    var maximumLatitude = Int.MIN_VALUE
    var minimumLongitude = Int.MAX_VALUE
    var maximumLongitude = Int.MIN_VALUE

    for (point in points) {
        val latitude = (point.latitude * E7_SCALE).roundToInt()
        val longitude = (point.longitude * E7_SCALE).roundToInt()
        minimumLatitude = minOf(minimumLatitude, latitude)
        maximumLatitude = maxOf(maximumLatitude, latitude)
        minimumLongitude = minOf(minimumLongitude, longitude)
        maximumLongitude = maxOf(maximumLongitude, longitude)
    }

    statement.clearBindings()
    statement.bindLong(1, rowId)
    statement.bindLong(2, minimumLatitude.toLong())
    statement.bindLong(3, maximumLatitude.toLong())
    statement.bindLong(4, minimumLongitude.toLong())
    statement.bindLong(5, maximumLongitude.toLong())
    statement.executeInsert()
}

internal fun configureForImport(database: SQLiteDatabase) {
    database.rawQuery("PRAGMA journal_mode=OFF", null).use { it.moveToFirst() }
    database.execSQL("PRAGMA synchronous=OFF")
    database.execSQL("PRAGMA temp_store=FILE")
    database.rawQuery("PRAGMA locking_mode=EXCLUSIVE", null).use { it.moveToFirst() }
}

/**
 * Plain CREATE TABLE statements fail if the tables already exist, so this needs a fresh database.
 */
internal fun createMobileSchema(database: SQLiteDatabase) {
    SCHEMA_STATEMENTS.forEach(database::execSQL)
}

/**
 * If any index or the ANALYZE step throws, endTransaction runs without the success mark and rolls
 * the whole step back. ANALYZE records statistics that the query planner uses.
 */
internal fun createFinalIndexes(database: SQLiteDatabase) {
    database.beginTransaction()
    try {
        FINAL_INDEX_STATEMENTS.forEach(database::execSQL)
        database.execSQL("ANALYZE")
        database.setTransactionSuccessful()
    } finally {
        database.endTransaction()
    }
}

/**
 * Any source not listed maps to 0, which the schema allows only with a NULL speed limit.
 */
internal fun SpeedLimitSource.databaseCode(): Int =
    when (this) {
        SpeedLimitSource.OSM_EXPLICIT -> 1
        SpeedLimitSource.OSM_DIRECTIONAL -> 2
        SpeedLimitSource.OSM_RULE -> 3
        SpeedLimitSource.LEGAL_DEFAULT -> 4
        else -> 0
    }

/**
 * This is the haversine great-circle distance on a spherical Earth. Points 0.00001 degrees of
 * latitude apart come out at about 1.11 m.
 */
internal fun haversineMeters(first: GeoPoint, second: GeoPoint): Double {
    val firstLatitude = Math.toRadians(first.latitude)
    val secondLatitude = Math.toRadians(second.latitude)
    val latitudeDelta = Math.toRadians(second.latitude - first.latitude)
    val longitudeDelta = Math.toRadians(second.longitude - first.longitude)
    val value = sin(latitudeDelta / 2) * sin(latitudeDelta / 2) +
        cos(firstLatitude) * cos(secondLatitude) *
        sin(longitudeDelta / 2) * sin(longitudeDelta / 2)

    return 2 * EARTH_RADIUS_METERS * atan2(sqrt(value), sqrt(1 - value))
}

/**
 * A missing tag becomes an empty string, which matches none of the value sets.
 */
private fun String?.normalized(): String = this?.trim()?.lowercase(Locale.ROOT).orEmpty()
