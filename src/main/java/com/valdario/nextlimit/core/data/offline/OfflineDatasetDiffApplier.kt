/*
 * Applies a diff stored in a separate SQLite file to an offline road-segment database in place.
 * apply opens both files and checks the patch's diff_metadata and integrity. Then, inside one
 * transaction on the target, it removes deleted segments, upserts changed segments together with
 * their spatial index rows, and swaps in the new metadata row. Deletions run before upserts, so a
 * segment id listed in both tables ends up present. Both databases are closed whether the run
 * succeeds or throws.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import java.io.File
import javax.inject.Inject

/**
 * Applies a SQLite diff package to an offline dataset.
 *
 * The patch can delete segment ids and upsert full road_segments rows; the
 * dataset metadata is then replaced with the patch's target metadata.
 */
class OfflineDatasetDiffApplier @Inject constructor() {
    fun apply(
        target: File,
        patch: File,
        regionId: String,
        fromVersion: String,
        toVersion: String
    ) {
        val db = SQLiteDatabase.openDatabase(target.path, null, SQLiteDatabase.OPEN_READWRITE)
        val patchDb = SQLiteDatabase.openDatabase(patch.path, null, SQLiteDatabase.OPEN_READONLY)
        try {
            // Validation runs before the transaction begins, so a mismatched or damaged patch
            // throws without touching the target.
            validatePatch(patchDb, regionId, fromVersion, toVersion)
            db.beginTransaction()
            try {
                applyDeletions(db, patchDb)
                applyUpserts(db, patchDb)
                replaceMetadata(db, patchDb)
                // This is the only place the transaction is marked successful; if any earlier step
                // throws, endTransaction rolls back every deletion, upsert and metadata change.
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        } finally {
            patchDb.close()
            db.close()
        }
    }

    private fun validatePatch(patch: SQLiteDatabase, regionId: String, fromVersion: String, toVersion: String) {
        val metadata = patch.rawQuery(
            "SELECT format, region_id, from_version, to_version FROM diff_metadata LIMIT 1",
            null
        ).use { cursor ->
            check(cursor.moveToFirst()) { "Missing diff metadata" }
            listOf(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3))
        }
        // Whole lists are compared, so all four values must match exactly, including case; a null
        // column in the patch makes the check fail.
        check(metadata == listOf(DIFF_FORMAT, regionId, fromVersion, toVersion)) { "Diff metadata mismatch" }
        // quick_check(1) yields "ok" when it finds no problem, otherwise the text of the first
        // problem found.
        check(patch.scalar("PRAGMA quick_check(1)") == "ok") { "Invalid diff package" }
    }

    private fun applyDeletions(target: SQLiteDatabase, patch: SQLiteDatabase) {
        patch.rawQuery("SELECT segment_id FROM deleted_segments", null).use { cursor ->
            while (cursor.moveToNext()) {
                val segmentId = cursor.getString(SEGMENT_ID_INDEX)
                // Segment ids absent from the target are skipped, so deleting an already missing
                // segment is harmless.
                val rowId = target.findRowId(segmentId) ?: continue
                // The spatial index entry shares the segment's row_id and is removed along with
                // it.
                target.delete("road_segment_rtree", "row_id = ?", arrayOf(rowId.toString()))
                target.delete("road_segments", "row_id = ?", arrayOf(rowId.toString()))
            }
        }
    }

    private fun applyUpserts(target: SQLiteDatabase, patch: SQLiteDatabase) {
        patch.rawQuery(
            "SELECT $PATCH_SEGMENT_COLUMNS FROM upsert_segments",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val segmentId = cursor.getString(SEGMENT_ID_INDEX)
                // Only the 23 names in ROAD_SEGMENT_COLUMN_NAMES are copied (positions 0 to 22);
                // the bounding box at positions 23 to 26 goes only to road_segment_rtree.
                val values = cursor.toRoadSegmentValues()
                val existingRowId = target.findRowId(segmentId)
                val rowId = if (existingRowId == null) {
                    // The rowid returned by insertOrThrow becomes the key for the new rtree entry.
                    target.insertOrThrow("road_segments", null, values)
                } else {
                    // The update must change exactly one row; any other count throws and the whole
                    // transaction is rolled back.
                    check(target.update("road_segments", values, "row_id = ?", arrayOf(existingRowId.toString())) == 1)
                    existingRowId
                }
                // Rebuild the spatial index entry for this row from the patch's bounding box.
                target.delete("road_segment_rtree", "row_id = ?", arrayOf(rowId.toString()))
                // The bounds are read with getInt, so each e7 coordinate must fit in 32 bits; for
                // example, longitude 180 degrees is 1,800,000,000, which fits.
                target.execSQL(
                    "INSERT INTO road_segment_rtree VALUES (?, ?, ?, ?, ?)",
                    arrayOf(
                        rowId,
                        cursor.getInt(MIN_LATITUDE_INDEX),
                        cursor.getInt(MAX_LATITUDE_INDEX),
                        cursor.getInt(MIN_LONGITUDE_INDEX),
                        cursor.getInt(MAX_LONGITUDE_INDEX)
                    )
                )
            }
        }
    }

    private fun replaceMetadata(target: SQLiteDatabase, patch: SQLiteDatabase) {
        val values = patch.rawQuery(
            "SELECT $METADATA_COLUMNS FROM target_metadata LIMIT 1",
            null
        ).use { cursor ->
            check(cursor.moveToFirst()) { "Missing target metadata" }
            ContentValues().apply {
                METADATA_COLUMN_NAMES.forEachIndexed { index, column ->
                    putFromCursor(column, cursor, index)
                }
            }
        }
        // Clearing the table before the insert leaves exactly one metadata row.
        target.delete("dataset_metadata", null, null)
        target.insertOrThrow("dataset_metadata", null, values)
    }

    private fun Cursor.toRoadSegmentValues(): ContentValues = ContentValues().apply {
        ROAD_SEGMENT_COLUMN_NAMES.forEachIndexed { index, column ->
            putFromCursor(column, this@toRoadSegmentValues, index)
        }
    }

    // Copies the column value keeping its SQLite storage type.
    private fun ContentValues.putFromCursor(name: String, cursor: Cursor, index: Int) {
        // The storage type is kept, so an INTEGER column arrives as a Long rather than as text,
        // and a BLOB stays as bytes.
        when (cursor.getType(index)) {
            Cursor.FIELD_TYPE_NULL -> putNull(name)
            Cursor.FIELD_TYPE_INTEGER -> put(name, cursor.getLong(index))
            Cursor.FIELD_TYPE_FLOAT -> put(name, cursor.getDouble(index))
            Cursor.FIELD_TYPE_BLOB -> put(name, cursor.getBlob(index))
            else -> put(name, cursor.getString(index))
        }
    }

    /**
     * When several rows share a segment_id, LIMIT 1 makes callers act on only one of them; the
     * result is null when none exists.
     */
    private fun SQLiteDatabase.findRowId(segmentId: String): Long? =
        rawQuery("SELECT row_id FROM road_segments WHERE segment_id = ? LIMIT 1", arrayOf(segmentId)).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else null
        }

    /**
     * Returns the first column of the first row as a string, or null when the query yields no
     * rows.
     */
    private fun SQLiteDatabase.scalar(sql: String): String? =
        rawQuery(sql, null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }

    private companion object {
        const val SEGMENT_ID_INDEX = 0
        /**
         * These are positions in PATCH_SEGMENT_COLUMNS and must follow its order; 23 is the first
         * position after the 23 copied segment columns.
         */
        const val MIN_LATITUDE_INDEX = 23
        const val MAX_LATITUDE_INDEX = 24
        const val MIN_LONGITUDE_INDEX = 25
        const val MAX_LONGITUDE_INDEX = 26
        const val DIFF_FORMAT = "nextlimit-sqlite-diff-v1"
        const val METADATA_COLUMNS =
            "schema_version, dataset_id, country_code, region_code, source_file, source_timestamp, generated_at, " +
                "min_lat_e7, max_lat_e7, min_lon_e7, max_lon_e7, segment_count, " +
                "osm_attribution, osm_license, osm_license_url"
        const val PATCH_SEGMENT_COLUMNS =
            "segment_id, osm_way_id, from_node_id, to_node_id, direction, " +
                "length_meters, geometry, highway, maxspeed, maxspeed_forward, maxspeed_backward, oneway, " +
                "junction, access, motor_vehicle, motorcar, surface, lanes, ref, name, " +
                "zone_maxspeed, source_maxspeed, maxspeed_type, " +
                "min_lat_e7, max_lat_e7, min_lon_e7, max_lon_e7"
        /**
         * Values are taken by position, so this order must match the first 23 names of
         * PATCH_SEGMENT_COLUMNS.
         */
        val ROAD_SEGMENT_COLUMN_NAMES = listOf(
            "segment_id", "osm_way_id", "from_node_id", "to_node_id", "direction",
            "length_meters", "geometry", "highway", "maxspeed", "maxspeed_forward", "maxspeed_backward",
            "oneway", "junction", "access", "motor_vehicle", "motorcar", "surface", "lanes",
            "ref", "name", "zone_maxspeed", "source_maxspeed", "maxspeed_type"
        )
        /**
         * Matched to METADATA_COLUMNS by position, so both lists must keep the same names in the
         * same order.
         */
        val METADATA_COLUMN_NAMES = listOf(
            "schema_version", "dataset_id", "country_code", "region_code", "source_file", "source_timestamp",
            "generated_at", "min_lat_e7", "max_lat_e7", "min_lon_e7", "max_lon_e7", "segment_count",
            "osm_attribution", "osm_license", "osm_license_url"
        )
    }
}
