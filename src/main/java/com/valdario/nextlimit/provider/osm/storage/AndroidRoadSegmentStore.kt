/*
 * Provides road segments from read-only SQLite datasets found under osm/datasets in the app's
 * internal and external files directories, after copying bundled .sqlite assets into the internal
 * one. open() must run first: it fills the list of dataset handles, each pairing an open database
 * with its metadata, and reports availability. Before that, queries return empty lists or null.
 * All reads go through querySegments, which also fills the segment cache that segment() consults.
 * close() closes every database and clears both caches.
 */
package com.valdario.nextlimit.provider.osm.storage

import android.content.Context
import android.database.SQLException
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.use

@Singleton
class AndroidRoadSegmentStore @Inject constructor(
    @param:ApplicationContext private val context: Context,
) : RoadSegmentStore {
    /**
     * One driver opens every dataset file.
     */
    private val driver = BundledSQLiteDriver()
    /**
     * Filled only by open(); an empty list makes every query method return empty or null.
     */
    private val handles = mutableListOf<DatasetHandle>()

    // Bounded caches for single segments and for the outgoing segments of routing nodes
    private val segmentCache = BoundedCache<String, RoadSegment>(1024)
    /**
     * Empty results are cached too, so a node with no outgoing segments is not queried again until
     * close() clears the cache.
     */
    private val outgoingCache = BoundedCache<Long, List<RoadSegment>>(512)

    override fun open(): SpeedLimitAvailability {
        // Once any dataset is loaded, later calls return READY without rescanning; a call that
        // loaded none scans again.
        if (handles.isNotEmpty()) return SpeedLimitAvailability.READY
        installBundledDatasets()
        var invalidFound = false
        // The internal directory is read before the external one, with files sorted by name in
        // each; a file whose canonicalPathSafely matches an earlier file is skipped.
        datasetDirectories()
            .flatMap(::sqliteFiles)
            .distinctBy { it.canonicalPathSafely }
            .forEach { file ->
                val handle = openDataset(file)
                if (handle == null) invalidFound = true else handles += handle
            }
        // Any valid dataset wins: one valid file plus one broken file gives READY, only broken
        // files give INVALID_DATASET, and no files give NO_DATASET.
        return when {
            handles.isNotEmpty() -> SpeedLimitAvailability.READY
            invalidFound -> SpeedLimitAvailability.INVALID_DATASET
            else -> SpeedLimitAvailability.NO_DATASET
        }
    }

    override fun nearbySegments(latitude: Double, longitude: Double, radiusMeters: Double, limit: Int): List<RoadSegment> {
        if (handles.isEmpty() || limit <= 0) return emptyList()
        val bounds = SearchBounds.around(latitude, longitude, radiusMeters)
        // The sequence is lazy, so with limit 5 a first dataset yielding 5 distinct segments means
        // later datasets are never queried; duplicates keep the first dataset's copy.
        return handles
            .asSequence()
            .filter { it.metadata.overlaps(bounds) }
            .flatMap { queryNearby(it, bounds, limit).asSequence() }
            .distinctBy { it.segmentId }
            .take(limit)
            .toList()
    }

    override fun outgoingSegments(nodeId: Long): List<RoadSegment> {
        // Cache lookup
        outgoingCache.get(nodeId)?.let { return it }

        // Cache Miss: Query SQLite
        val result = handles
            .flatMap { querySegments(it, "s.from_node_id = ?", arrayOf(nodeId.toString())) }
            .distinctBy { it.segmentId }

        // Save to cache
        outgoingCache.set(nodeId, result)

        return result
    }

    override fun segment(segmentId: String): RoadSegment? {
        // Cache lookup
        segmentCache.get(segmentId)?.let { return it }

        // Cache Miss: Query SQLite
        val result = handles.firstNotNullOfOrNull { handle ->
            querySegments(handle, "s.segment_id = ?", arrayOf(segmentId), limit = 1).firstOrNull()
        }

        // Save to cache if found
        result?.let { segmentCache.set(segmentId, it) }

        return result
    }

    override fun close() {
        handles.forEach { it.database.close() }
        handles.clear()
        segmentCache.clear() // Clean up cache
        outgoingCache.clear()
    }

    /**
     * A stored box overlaps the search bounds when its minimum is at most the bounds' maximum and
     * its maximum is at least the bounds' minimum on both axes; arguments follow the placeholder
     * order.
     */
    private fun queryNearby(handle: DatasetHandle, bounds: SearchBounds, limit: Int): List<RoadSegment> =
        querySegments(
            handle,
            "r.min_lat_e7 <= ? AND r.max_lat_e7 >= ? AND r.min_lon_e7 <= ? AND r.max_lon_e7 >= ?",
            arrayOf(
                bounds.maxLatitudeE7.toString(),
                bounds.minLatitudeE7.toString(),
                bounds.maxLongitudeE7.toString(),
                bounds.minLongitudeE7.toString(),
            ),
            limit = limit,
            joinRtree = true,
        )

    private fun querySegments(
        handle: DatasetHandle,
        where: String,
        arguments: Array<String>,
        limit: Int = 64,
        joinRtree: Boolean = false,
    ): List<RoadSegment> {
        val source = if (joinRtree) {
            "road_segments s JOIN road_segment_rtree r ON r.row_id = s.row_id"
        } else {
            "road_segments s"
        }
        // The select list and toRoadSegment both use this handle's metadata, so columns and
        // decoding stay in step.
        val sql = "SELECT ${handle.metadata.segmentColumns} FROM $source WHERE $where LIMIT $limit"
        return try {
            handle.database.prepare(sql).use { statement ->
                arguments.forEachIndexed { index, value -> statement.bindText(index + 1, value) }
                buildList {
                    while (statement.step()) {
                        // Rows that toRoadSegment maps to null are skipped.
                        statement.toRoadSegment(handle.metadata)?.let {
                            add(it)
                            // Populate the segment cache with every segment read
                            segmentCache.set(it.segmentId, it)
                        }
                    }
                }
            }
        } catch (_: SQLException) {
            // An SQL error empties only this dataset's result, so the other datasets still answer.
            emptyList()
        }
    }

    private fun openDataset(file: File): DatasetHandle? {
        val database = try {
            // SQLITE_OPEN_READONLY | SQLITE_OPEN_FULLMUTEX
            driver.open(file.path, 0x00010001)
        } catch (_: SQLException) {
            return null
        }

        return try {
            // A failed check throws IllegalStateException, caught below, which closes the database
            // so a rejected file leaves no open handle.
            val metadata = database.readMetadata() ?: error("missing metadata")
            check(metadata.schemaVersion in SUPPORTED_SCHEMA_VERSIONS)
            check(metadata.countryCode.isNotBlank())
            check(database.hasTable("road_segments"))
            check(database.hasTable("road_segment_rtree"))
            // An rtree with no rows rejects the dataset.
            database.prepare("SELECT row_id FROM road_segment_rtree LIMIT 1").use { check(it.step()) }
            DatasetHandle(database, metadata)
        } catch (_: IllegalStateException) {
            database.close()
            null
        } catch (_: SQLException) {
            database.close()
            null
        }
    }

    /** Copies bundled .sqlite assets from osm/ into the internal dataset directory when they are missing there. */
    private fun installBundledDatasets() {
        // The directory is created so the copy below has somewhere to write.
        val directory = internalDatasetDirectory().apply { mkdirs() }
        val assetNames = try {
            context.assets.list("osm").orEmpty()
        } catch (_: IOException) {
            emptyArray()
        }
        assetNames
            .filter { it.endsWith(".sqlite") }
            .forEach { assetName ->
                val destination = File(directory, assetName)
                // An existing file is never overwritten.
                if (!destination.exists()) copyAssetAtomically(assetName, destination)
            }
    }

    private fun copyAssetAtomically(assetName: String, destination: File) {
        // Copying to a .staging name and then renaming keeps a partial copy from carrying the
        // .sqlite suffix that sqliteFiles looks for.
        val temporary = File(destination.parentFile, "${destination.name}.staging")
        try {
            context.assets.open("osm/$assetName").use { input ->
                temporary.outputStream().use { input.copyTo(it) }
            }
            if (!temporary.renameTo(destination)) temporary.delete()
        } catch (_: IOException) {
            temporary.delete()
        }
    }

    private fun datasetDirectories(): List<File> = buildList {
        add(internalDatasetDirectory())
        // getExternalFilesDir can return null, and then only the internal directory is scanned.
        context.getExternalFilesDir(null)?.let { add(File(it, "osm/datasets")) }
    }

    private fun internalDatasetDirectory(): File = File(context.filesDir, "osm/datasets")

    /**
     * listFiles returns null for a missing directory, which gives an empty list.
     */
    private fun sqliteFiles(directory: File): List<File> =
        directory.listFiles { file -> file.isFile && file.name.endsWith(".sqlite") }
            ?.sortedBy(File::getName)
            .orEmpty()
}
