/*
 * Converts an OpenStreetMap PBF extract into a SQLite road-segment database by parsing the source
 * file twice. The first pass builds a node lookup and counts how many drivable ways use each node.
 * It writes a sorted binary location file plus a SQLite usage table, and falls back to a single
 * SQLite index when that build throws OptimizedNodeIndexUnavailableException. The second pass
 * locates each drivable way's nodes, splits the way into parts, resolves speed limits, and writes
 * segments, R-tree bounds and metadata in one transaction. Byte counts from both passes reach the
 * caller through a tracker and a conflated channel, and scratch files are removed however the
 * import ends.
 */
package com.valdario.nextlimit.provider.osm.storage

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.util.Log
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.OfflineDatasetImportProgress
import com.valdario.nextlimit.core.domain.OfflineDatasetImportRequest
import com.valdario.nextlimit.core.domain.OfflineDatasetImportResult
import com.valdario.nextlimit.core.domain.OfflineDatasetImporter
import com.valdario.nextlimit.provider.osm.road.GeoPoint
import com.valdario.nextlimit.provider.osm.road.OsmWayDirection
import com.valdario.nextlimit.provider.osm.road.RoadSegment
import com.valdario.nextlimit.provider.osm.rules.SpeedLimitResolver

import crosby.binary.file.BlockInputStream
import crosby.binary.osmosis.OsmosisBinaryParser

import java.io.File
import java.io.IOException
import java.time.Instant

import javax.inject.Inject

import kotlin.coroutines.CoroutineContext
import kotlin.math.roundToInt

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.openstreetmap.osmosis.core.OsmosisRuntimeException
import org.openstreetmap.osmosis.core.container.v0_6.EntityContainer
import org.openstreetmap.osmosis.core.domain.v0_6.Node
import org.openstreetmap.osmosis.core.domain.v0_6.Way
import org.openstreetmap.osmosis.core.domain.v0_6.WayNode
import org.openstreetmap.osmosis.core.task.v0_6.Sink

/**
 * Holds no per-import state in its own fields; the only shared dependency that keeps data between
 * imports is speedLimitResolver, whose cache is cleared at the end of each import.
 */
class PbfOfflineDatasetImporter @Inject constructor(
    private val dispatchers: DispatcherProvider,
    private val clock: Clock,
    private val speedLimitResolver: SpeedLimitResolver
) : OfflineDatasetImporter {

    /**
     * Runs on dispatchers.io; the inner coroutineScope makes the progress reporter a child, so a
     * failure in it cancels the import and vice versa.
     */
    override suspend fun import(
        request: OfflineDatasetImportRequest,
        onProgress: suspend (OfflineDatasetImportProgress) -> Unit
    ): OfflineDatasetImportResult = withContext(dispatchers.io) {
        coroutineScope {
            val source = File(request.sourceFilePath)
            val target = File(request.targetFilePath)
            // Throws IllegalArgumentException for a missing or empty source before any file is
            // deleted or created.
            require(source.isFile && source.length() > 0L)
            // packageId becomes part of scratch file names beside the target, so it is checked
            // against PACKAGE_ID_PATTERN first.
            require(PACKAGE_ID_PATTERN.matches(request.packageId))
            target.parentFile?.mkdirs()
            // Stale files are removed because the schemas below use plain CREATE TABLE, which
            // would fail on a table left by an earlier run.
            target.delete()
            // When target has no parent directory, File(null, name) resolves the scratch file
            // against the working directory.
            val nodeIndexFile = File(target.parentFile, "${request.packageId}.node-index.sqlite")
            nodeIndexFile.delete()
            val nodeLocationsFile = File(target.parentFile, "${request.packageId}.node-locations.bin")
            nodeLocationsFile.delete()

            // CONFLATED keeps only the newest update, so trySend never suspends or blocks the
            // parser; a slow onProgress simply skips intermediate values.
            val progressChannel = Channel<OfflineDatasetImportProgress>(Channel.CONFLATED)
            // Loops until progressChannel is closed in the finally block below.
            val progressReporter = launch {
                for (progress in progressChannel) {
                    onProgress(progress)
                }
            }
            // The result of trySend is ignored, so updates sent after the channel closes are
            // silently dropped.
            val tracker = ImportProgressTracker(source.length()) { progress ->
                progressChannel.trySend(progress)
            }
            // Nullable so the finally block closes the lookup only if the first pass produced one.
            var nodeLookup: NodeLookup? = null
            try {
                Log.i("NextLimitOffline", "event=pbf_import_start package=${request.packageId} bytes=${source.length()}")
                tracker.start()
                // Pass one: coroutineContext is handed down so the non-suspending parser callbacks
                // can still check for cancellation.
                nodeLookup = buildNodeLookup(
                    source = source,
                    nodeIndexFile = nodeIndexFile,
                    nodeLocationsFile = nodeLocationsFile,
                    context = coroutineContext,
                    onBytesRead = tracker::nodeBytesRead
                )
                // Switches the tracker to the second pass, which re-reads the same source bytes.
                tracker.startRoads()
                buildDataset(
                    source = source,
                    nodeLookup = checkNotNull(nodeLookup),
                    target = target,
                    request = request,
                    context = coroutineContext,
                    onBytesRead = tracker::roadBytesRead,
                    onFinalizing = tracker::finalizing
                )
                tracker.complete()
                Log.i("NextLimitOffline", "event=pbf_import_complete package=${request.packageId} bytes=${target.length()}")
                OfflineDatasetImportResult(target.length(), 2)
            } catch (error: Exception) {
                // Partial output is deleted on any Exception, including cancellation, before it is
                // rethrown.
                target.delete()
                throw error
            } finally {
                // Closing first lets the reporter's loop end after delivering the last buffered
                // update; without it, the join below would wait forever.
                progressChannel.close()
                // The lookup is closed before its backing files are deleted.
                nodeLookup?.close()
                nodeIndexFile.delete()
                nodeLocationsFile.delete()
                speedLimitResolver.clearCache()
                progressReporter.join()
            }
        }
    }

    /**
     * Only OptimizedNodeIndexUnavailableException triggers the fallback; any other exception
     * propagates. The fallback parses the whole source again from the start.
     */
    private fun buildNodeLookup(
        source: File,
        nodeIndexFile: File,
        nodeLocationsFile: File,
        context: CoroutineContext,
        onBytesRead: (Long) -> Unit
    ): NodeLookup {
        return try {
            buildSortedNodeLookup(source, nodeIndexFile, nodeLocationsFile, context, onBytesRead)
        } catch (error: OptimizedNodeIndexUnavailableException) {
            Log.w("NextLimitOffline", "event=node_index_fallback reason=${error.javaClass.simpleName}", error)
            // Both scratch files are cleared because the fallback recreates tables in
            // nodeIndexFile and would fail on leftovers.
            nodeIndexFile.delete()
            nodeLocationsFile.delete()
            buildSqliteNodeLookup(source, nodeIndexFile, context, onBytesRead)
        }
    }

    /**
     * nodeUsageFile only holds per-node way counts; coordinates go to the binary file, and
     * speed-control node ids are kept in memory.
     */
    private fun buildSortedNodeLookup(
        source: File,
        nodeUsageFile: File,
        nodeLocationsFile: File,
        context: CoroutineContext,
        onBytesRead: (Long) -> Unit
    ): NodeLookup {
        val usageDatabase = SQLiteDatabase.openOrCreateDatabase(nodeUsageFile, null)
        val nodeWriter = SortedNodeLocationIndexWriter(nodeLocationsFile)
        val explicitJunctionNodes = mutableSetOf<Long>()
        try {
            configureForImport(usageDatabase)
            // WITHOUT ROWID keys the table directly on node_id, so each usage upsert is a single
            // primary-key lookup.
            usageDatabase.execSQL(
                "CREATE TABLE node_usage (" +
                    "node_id INTEGER PRIMARY KEY, " +
                    "use_count INTEGER NOT NULL" +
                    ") WITHOUT ROWID"
            )
            // Counts drivable ways per node, capped at 2 (enough to detect junctions).
            val usageInsert = usageDatabase.compileStatement(
                "INSERT OR REPLACE INTO node_usage (node_id, use_count) " +
                    "VALUES (?, MIN(2, COALESCE((" +
                    "SELECT use_count FROM node_usage WHERE node_id = ?" +
                    "), 0) + 1))"
            )
            // The whole pass runs in one transaction, so rows are not committed one by one. An
            // exception skips setTransactionSuccessful and rolls the transaction back. The usage
            // upsert gives, for one node, 0+1=1 on the first way, 2 on the second and MIN(2, 3)=2
            // on the third.
            usageDatabase.beginTransaction()
            try {
                // Coordinates are scaled to integers, for example 52.5200066 × 1e7 rounds to
                // 525200066. Longitudes up to ±180 give at most ±1800000000, which fits in Int.
                readPbf(
                    source = source,
                    context = context,
                    onBytesRead = onBytesRead,
                    onNode = { node ->
                        nodeWriter.append(
                            nodeId = node.id,
                            latitudeE7 = (node.latitude * 1e7).roundToInt(),
                            longitudeE7 = (node.longitude * 1e7).roundToInt()
                        )
                        if (node.isSpeedControl()) explicitJunctionNodes += node.id
                    },
                    onWay = { way ->
                        if (isDrivable(way.tagsMap())) {
                            // Only drivable ways count toward junction detection; other ways leave
                            // node_usage unchanged.
                            recordNodeUsage(usageInsert, way)
                        }
                    }
                )
                usageDatabase.setTransactionSuccessful()
            } finally {
                usageDatabase.endTransaction()
                usageInsert.close()
            }

            // The writer is finished only after the whole pass, and its descriptor supplies the
            // record count used by the index and the log line.
            val descriptor = nodeWriter.finish()
            // Merges ids loaded from the usage table with speed-control nodes, removes duplicates
            // and sorts ascending, so {7, 3} plus {3, 9} becomes [3, 7, 9].
            val junctionNodeIds = (
                usageDatabase.loadJunctionNodeIds().asSequence() +
                    explicitJunctionNodes.asSequence()
                ).distinct().sorted().toList().toLongArray()
            // Speed-control ids are also kept on their own, sorted, apart from the merged junction
            // list.
            val speedControlNodeIds = explicitJunctionNodes.sorted().toLongArray()
            Log.i(
                "NextLimitOffline",
                "event=node_index_ready mode=sorted_binary " +
                    "nodes=${descriptor.recordCount} junctions=${junctionNodeIds.size} " +
                    "bytes=${nodeLocationsFile.length()}"
            )
            // The returned lookup reads nodeLocationsFile alone; usageDatabase is no longer needed
            // once the junction ids have been loaded.
            return SortedNodeLookup(
                locations = SortedNodeLocationIndex(nodeLocationsFile, descriptor),
                junctionNodeIds = junctionNodeIds,
                speedControlNodeIds = speedControlNodeIds
            )
        } finally {
            // close runs on both paths, after finish when the build succeeds.
            nodeWriter.close()
            usageDatabase.close()
        }
    }

    /**
     * Keeps coordinates, the speed-control flag and usage counts in one SQLite file, with the same
     * capped usage upsert as the sorted path.
     */
    private fun buildSqliteNodeLookup(
        source: File,
        nodeIndexFile: File,
        context: CoroutineContext,
        onBytesRead: (Long) -> Unit
    ): NodeLookup {
        val database = SQLiteDatabase.openOrCreateDatabase(nodeIndexFile, null)
        try {
            configureForImport(database)
            database.execSQL(
                "CREATE TABLE nodes (" +
                    "node_id INTEGER PRIMARY KEY, " +
                    "lat_e7 INTEGER NOT NULL, " +
                    "lon_e7 INTEGER NOT NULL, " +
                    "is_speed_control INTEGER NOT NULL" +
                    ") WITHOUT ROWID"
            )
            database.execSQL(
                "CREATE TABLE node_usage (" +
                    "node_id INTEGER PRIMARY KEY, " +
                    "use_count INTEGER NOT NULL" +
                    ") WITHOUT ROWID"
            )
            // This is a plain INSERT, so a node id that repeats in the source violates the primary
            // key and aborts the pass.
            val nodeInsert = database.compileStatement("INSERT INTO nodes VALUES (?, ?, ?, ?)")
            val usageInsert = database.compileStatement(
                "INSERT OR REPLACE INTO node_usage (node_id, use_count) " +
                    "VALUES (?, MIN(2, COALESCE((" +
                    "SELECT use_count FROM node_usage WHERE node_id = ?" +
                    "), 0) + 1))"
            )
            database.beginTransaction()
            try {
                readPbf(
                    source = source,
                    context = context,
                    onBytesRead = onBytesRead,
                    onNode = { node -> insertNode(nodeInsert, node) },
                    onWay = { way ->
                        if (isDrivable(way.tagsMap())) recordNodeUsage(usageInsert, way)
                    }
                )
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                nodeInsert.close()
                usageInsert.close()
            }
        } catch (error: Throwable) {
            database.close()
            throw error
        }
        database.close()
        Log.i("NextLimitOffline", "event=node_index_ready mode=sqlite bytes=${nodeIndexFile.length()}")
        return SQLiteNodeLookup(nodeIndexFile)
    }

    /**
     * Pass two: streams the source again, skips nodes, and writes one row per allowed direction of
     * every usable way part.
     */
    private fun buildDataset(
        source: File,
        nodeLookup: NodeLookup,
        target: File,
        request: OfflineDatasetImportRequest,
        context: CoroutineContext,
        onBytesRead: (Long) -> Unit,
        onFinalizing: () -> Unit
    ) {
        val database = SQLiteDatabase.openOrCreateDatabase(target, null)
        try {
            configureForImport(database)
            createMobileSchema(database)
            val segmentInsert = database.compileStatement(
                "INSERT INTO road_segments (" +
                    "segment_id, osm_way_id, from_node_id, to_node_id, direction, length_meters, " +
                    "geometry, road_class, speed_limit_kmh, speed_source, speed_confidence, road_flags, road_name" +
                    ") VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
            )
            val rtreeInsert = database.compileStatement("INSERT INTO road_segment_bounds VALUES (?, ?, ?, ?, ?)")
            val statistics = ImportStatistics()
            // Falls back to "XX" when the request lists zero or several country codes.
            val countryCode = request.isoCountryCodes.singleOrNull() ?: "XX"

            database.beginTransaction()
            try {
                readPbf(
                    source = source,
                    context = context,
                    onBytesRead = onBytesRead,
                    onWay = { way ->
                        val tags = way.tagsMap()
                        if (!isDrivable(tags) || way.wayNodes.size < 2) return@readPbf
                        val located = nodeLookup.locate(way.wayNodes.map(WayNode::getNodeId))
                        if (located.size != way.wayNodes.size) return@readPbf

                        splitWay(located).forEachIndexed { partIndex, part ->
                            insertDirectedParts(
                                segmentInsert = segmentInsert,
                                rtreeInsert = rtreeInsert,
                                wayId = way.id,
                                partIndex = partIndex,
                                nodes = part,
                                tags = tags,
                                countryCode = countryCode,
                                statistics = statistics
                            )
                        }
                    }
                )
                // An IllegalStateException here leaves the transaction unsuccessful, so it rolls
                // back, and import then deletes the target.
                check(statistics.segmentCount > 0L) { "PBF contains no usable road segment" }
                insertMetadata(database, request, countryCode, statistics)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
                segmentInsert.close()
                rtreeInsert.close()
            }
            // Final indexes are built after the bulk insert has been committed and the tracker has
            // been told about the finalizing step.
            onFinalizing()
            createFinalIndexes(database)
        } catch (error: Throwable) {
            database.close()
            throw error
        }
        database.close()
        // The R-tree statements run through the bundled driver on a fresh connection, opened only
        // after the platform connection is closed; use closes it even if a statement throws.
        BundledSQLiteDriver().open(target.path).use { connection -> RTREE_STATEMENTS.forEach(connection::execSQL) }
    }

    /**
     * Measures a part once along its forward node order, then writes one segment and one bounds
     * row for each allowed direction.
     */
    private fun insertDirectedParts(
        segmentInsert: SQLiteStatement,
        rtreeInsert: SQLiteStatement,
        wayId: Long,
        partIndex: Int,
        nodes: List<LocatedNode>,
        tags: Map<String, String>,
        countryCode: String,
        statistics: ImportStatistics
    ) {
        val forwardGeometry = ArrayList<GeoPoint>(nodes.size)
        var length = 0.0
        for (node in nodes) {
            val point = GeoPoint(node.latitude, node.longitude)
            forwardGeometry.lastOrNull()?.let { previous ->
                length += haversineMeters(previous, point)
            }
            forwardGeometry += point
        }
        // Parts of 0.01 m or less, such as those made only of repeated coordinates, produce no
        // rows.
        if (length <= 0.01) return

        val directions = allowedDirections(tags)
        for (direction in directions) {
            // Only direction code 1 counts as forward; any other code from allowedDirections is
            // written as backward with reversed geometry.
            val forward = direction == 1
            val geometry = if (forward) forwardGeometry else forwardGeometry.asReversed()
            val fromNodeId = if (forward) nodes.first().id else nodes.last().id
            val toNodeId = if (forward) nodes.last().id else nodes.first().id
            // For example, way 42, part 0, backward gives "42:0:b", so each way, part and
            // direction gets its own id.
            val segmentId = "$wayId:$partIndex:${if (forward) "f" else "b"}"
            // Built only as input for resolveStatic; it is never stored.
            val tempSegment = RoadSegment(
                rowId = 1L,
                segmentId = segmentId,
                wayId = wayId,
                fromNodeId = fromNodeId,
                toNodeId = toNodeId,
                direction = if (forward) OsmWayDirection.FORWARD else OsmWayDirection.BACKWARD,
                lengthMeters = length,
                geometry = geometry,
                countryCode = countryCode,
                highway = tags.getValue("highway"),
                maxspeed = tags["maxspeed"],
                maxspeedForward = tags["maxspeed:forward"],
                maxspeedBackward = tags["maxspeed:backward"],
                oneway = tags["oneway"],
                junction = tags["junction"],
                access = tags["access"],
                motorVehicle = tags["motor_vehicle"],
                motorcar = tags["motorcar"],
                surface = tags["surface"],
                lanes = tags["lanes"],
                reference = tags["ref"],
                name = tags["name"],
                zoneMaxspeed = tags["zone:maxspeed"],
                sourceMaxspeed = tags["source:maxspeed"],
                maxspeedType = tags["maxspeed:type"]
            )
            val resolved = speedLimitResolver.resolveStatic(tempSegment)
            // Bindings are cleared so no value from the previous row carries into this one.
            segmentInsert.clearBindings()
            segmentInsert.bindString(1, segmentId)
            segmentInsert.bindLong(2, wayId)
            segmentInsert.bindLong(3, fromNodeId)
            segmentInsert.bindLong(4, toNodeId)
            segmentInsert.bindLong(5, direction.toLong())
            segmentInsert.bindDouble(6, length)
            segmentInsert.bindBlob(7, GeometryCodec.encode(geometry))
            // getValue throws if the highway tag is absent or has no entry in ROAD_CLASS_CODES,
            // and that failure aborts the import.
            segmentInsert.bindLong(8, ROAD_CLASS_CODES.getValue(tags.getValue("highway")).toLong())
            val speedKph = resolved.value?.kilometersPerHour
            // An unresolved limit stores NULL speed with source and confidence 0, so a stored 0
            // for these appears only together with a null speed.
            if (speedKph == null) {
                segmentInsert.bindNull(9)
                segmentInsert.bindLong(10, 0L)
                segmentInsert.bindLong(11, 0L)
            } else {
                segmentInsert.bindLong(9, speedKph.toLong())
                segmentInsert.bindLong(10, resolved.source.databaseCode().toLong())
                // A confidence of 0.874 becomes 87; 0.004 rounds to 0 and is raised to 1, keeping
                // resolved rows within 1 to 100.
                val confidence = (resolved.confidence.value * 100.0).roundToInt()
                    .coerceIn(1, 100)
                segmentInsert.bindLong(11, confidence.toLong())
            }
            // The speed-control flag comes from the node where travel along this segment ends: the
            // last node going forward, the first going backward.
            segmentInsert.bindLong(12, roadFlags(tags, directions, if (forward) nodes.last().isSpeedControl else nodes.first().isSpeedControl).toLong())
            val roadName = roadName(tags)
            if (roadName == null) segmentInsert.bindNull(13) else segmentInsert.bindString(13, roadName)
            // The returned rowid ties the R-tree row to this segment.
            val rowId = segmentInsert.executeInsert()
            insertBounds(rtreeInsert, rowId, geometry)
            // statistics receives each written geometry and feeds the bounds and segment count
            // read by insertMetadata and by the check in buildDataset.
            statistics.include(geometry)
        }
    }

    private fun insertMetadata(
        database: SQLiteDatabase,
        request: OfflineDatasetImportRequest,
        countryCode: String,
        statistics: ImportStatistics
    ) {
        // A null generatedAt becomes Instant.EPOCH, so with no version the dataset_id reads like
        // "region-1970-01-01T00:00:00Z".
        val sourceTimestamp = request.generatedAt ?: Instant.EPOCH
        val metadata = ContentValues().apply {
            put("schema_version", 2)
            put("dataset_id", "${request.packageId}-${request.version ?: sourceTimestamp}")
            put("country_code", countryCode)
            put("region_code", request.packageId)
            put("source_file", request.sourceFileName)
            put("source_timestamp", sourceTimestamp.toString())
            put("generated_at", clock.now().toString())
            put("min_lat_e7", statistics.minimumLatitudeE7)
            put("max_lat_e7", statistics.maximumLatitudeE7)
            put("min_lon_e7", statistics.minimumLongitudeE7)
            put("max_lon_e7", statistics.maximumLongitudeE7)
            put("segment_count", statistics.segmentCount)
            put("osm_attribution", "© OpenStreetMap contributors")
            put("osm_license", "ODbL-1.0")
            put("osm_license_url", "https://www.openstreetmap.org/copyright")
        }
        // insertOrThrow raises on an SQL error, and check also rejects a non-positive row id.
        check(database.insertOrThrow("dataset_metadata", null, metadata) > 0L)
    }

    /**
     * Adapts the Osmosis parser's push callbacks to two lambdas; both default to doing nothing, so
     * a caller handles only nodes, only ways or both.
     */
    private fun readPbf(
        source: File,
        context: CoroutineContext,
        onBytesRead: (Long) -> Unit,
        onNode: (Node) -> Unit = {},
        onWay: (Way) -> Unit = {}
    ) {
        var processedEntities = 0
        val sink = object : Sink {
            override fun initialize(metaData: Map<String, Any?>) = Unit
            override fun process(entityContainer: EntityContainer) {
                processedEntities += 1
                // The callbacks cannot suspend, so cancellation is checked every 4096 entities.
                // ensureActive throws CancellationException out through the parser.
                if (processedEntities % 4096 == 0) context.ensureActive()
                when (val entity = entityContainer.entity) {
                    is Node -> onNode(entity)
                    is Way -> onWay(entity)
                    else -> Unit
                }
            }

            override fun complete() = Unit
            override fun close() = Unit
        }
        val parser = OsmosisBinaryParser().apply { setSink(sink) }
        // The sink is initialized by hand with an empty metadata map before the stream starts.
        sink.initialize(LinkedHashMap())
        try {
            // ProgressInputStream reports bytes consumed against source.length(), and use closes
            // the stream even when parsing throws.
            BlockInputStream(ProgressInputStream(source.inputStream(), source.length(), onBytesRead), parser).use { stream ->
                stream.process()
            }
        } catch (error: IOException) {
            // Only IOException is wrapped; runtime exceptions from the callbacks, including
            // cancellation, pass through unchanged.
            throw OsmosisRuntimeException("Unable to process PBF stream", error)
        } finally {
            sink.close()
        }
        // A final check catches a cancellation that arrived after the last multiple of 4096
        // entities.
        context.ensureActive()
    }

}
