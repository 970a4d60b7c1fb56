/*
 * Decides whether a dataset file on disk can be used for an expected region and schema. validate
 * opens a read-only connection, reads the metadata row, looks up required tables and indexes in
 * sqlite_master, checks them through OfflineDatasetValidationProbe, then runs one sample join. Any
 * miss or SQLException yields false.
 */
package com.valdario.nextlimit.core.data.offline

import android.database.SQLException
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File
import javax.inject.Inject

/**
 * Fetches one segment joined to its spatial index row; preparing it fails if any named column or
 * table is absent.
 */
private const val READABLE_ROAD_GRAPH_SAMPLE_SQL =
    "SELECT s.segment_id, s.from_node_id, s.to_node_id, s.direction, s.length_meters, s.geometry, s.road_class, s.speed_limit_kmh, s.speed_source, s.speed_confidence, s.road_flags, r.min_lat_e7, r.max_lat_e7, r.min_lon_e7, r.max_lon_e7 FROM road_segments s JOIN road_segment_rtree r ON r.row_id = s.row_id LIMIT 1"

class OfflineDatasetValidator @Inject constructor() {
    private val driver = BundledSQLiteDriver()

    fun validate(
        file: File,
        expectedRegion: String,
        expectedSchemaVersion: Int,
    ): Boolean {
        // Missing, directory or empty files fail before any open attempt.
        if (!file.isFile || file.length() == 0L) return false
        val database = try {
            // Read-only, serialized (full mutex) connection.
            driver.open(file.path, 65537)
        } catch (_: SQLException) {
            return false
        }

        try {
            // An empty metadata table returns false from validate directly; the finally block
            // still closes the connection.
            val metadata = database.prepare(
                "SELECT schema_version, region_code, segment_count FROM dataset_metadata LIMIT 1",
            ).use { statement ->
                if (!statement.step()) return false
                Triple(
                    statement.getLong(0).toInt(),
                    statement.getText(1),
                    statement.getLong(2),
                )
            }

            val probe = OfflineDatasetValidationProbe(
                schemaVersion = metadata.first,
                regionCode = metadata.second,
                segmentCount = metadata.third,
                hasRoadSegments = database.hasObject("table", "road_segments"),
                hasSpatialIndex = database.hasObject("table", "road_segment_rtree"),
                hasFromNodeIndex = database.hasObject("index", "road_segments_from_node_idx"),
                hasToNodeIndex = database.hasObject("index", "road_segments_to_node_idx"),
                hasWayIndex = database.hasObject("index", "road_segments_way_idx"),
            )
            // The sample query runs only after the probe passes, because && short-circuits.
            return probe.isValidFor(
                expectedRegion = expectedRegion,
                expectedSchemaVersion = expectedSchemaVersion,
            ) &&
                database.hasReadableRoadGraphSample()
        } catch (_: SQLException) {
            // Errors raised while preparing or stepping, such as a missing column, count as an
            // invalid dataset.
            return false
        } finally {
            database.close()
        }
    }

    private fun SQLiteConnection.hasObject(
        type: String,
        name: String,
    ): Boolean {
        return prepare(
            "SELECT 1 FROM sqlite_master WHERE type = ? AND name = ? LIMIT 1",
        ).use { statement ->
            statement.bindText(1, type)
            statement.bindText(2, name)
            // step is true only when sqlite_master holds a row with both the given type and name.
            statement.step()
        }
    }

    private fun SQLiteConnection.hasReadableRoadGraphSample(): Boolean {
        return prepare(
            READABLE_ROAD_GRAPH_SAMPLE_SQL,
        ).use { statement ->
            statement.step()
        }
    }
}
