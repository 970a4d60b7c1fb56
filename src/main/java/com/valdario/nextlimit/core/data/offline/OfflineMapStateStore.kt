/*
 * Keeps each region's offline map status in memory as a StateFlow and saves it to a JSON list
 * under the app's files directory. Both load and update read the file once, lazily, while holding
 * the mutex on the IO dispatcher. update then applies the caller's transform, stamps the region id
 * and the time, and writes the whole map to disk before publishing the new map, so collectors
 * never see a change whose write threw.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.valdario.nextlimit.core.data.road.dynamicRoadDataGson
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.OfflineMapStatus
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

@Singleton
class OfflineMapStateStore @Inject constructor(
    @ApplicationContext context: Context,
    private val dispatchers: DispatcherProvider,
    private val clock: Clock,
) {
    private val stateFile = File(context.filesDir, STATE_FILE)
    private val mutex = Mutex()
    private val mutableStatuses = MutableStateFlow<Map<String, OfflineMapStatus>>(emptyMap())
    /**
     * Only read or written while holding the mutex. Once set, later calls skip the file and trust
     * the in-memory map.
     */
    private var loaded = false

    val statuses: StateFlow<Map<String, OfflineMapStatus>> = mutableStatuses.asStateFlow()

    suspend fun load() {
        withContext(dispatchers.io) {
            mutex.withLock {
                if (!loaded) {
                    mutableStatuses.value = readStatuses()
                    loaded = true
                }
            }
        }
    }

    suspend fun update(
        regionId: String,
        transform: (OfflineMapStatus) -> OfflineMapStatus,
    ): OfflineMapStatus = withContext(dispatchers.io) {
        mutex.withLock {
            if (!loaded) {
                mutableStatuses.value = readStatuses()
                loaded = true
            }
            // A region with no stored entry starts from OfflineMapStatus(regionId), so update also
            // creates new entries.
            val current = mutableStatuses.value[regionId] ?: OfflineMapStatus(regionId)
            // The copy overrides whatever the transform set for regionId and updatedAt. This keeps
            // the stored id equal to the map key and keeps the timestamp under the store's
            // control.
            val updated = transform(current).copy(
                regionId = regionId,
                updatedAt = clock.now(),
            )
            val next = mutableStatuses.value + (regionId to updated)
            // Writing before assigning means a failed write throws out of update and leaves the
            // flow on the previous map.
            writeStatuses(next)
            mutableStatuses.value = next
            updated
        }
    }

    private fun readStatuses(): Map<String, OfflineMapStatus> {
        // A missing file is treated as having no statuses yet.
        if (!stateFile.isFile) return emptyMap()
        val type = object : TypeToken<List<OfflineMapStatus>>() {}.type
        // Any failure while reading or decoding the file also produces an empty map instead of an
        // error, and the next successful update then overwrites the file.
        return runCatching {
            dynamicRoadDataGson.fromJson<List<OfflineMapStatus>>(stateFile.readText(), type)
                .map(::validatedStatus)
                .associateBy { it.regionId }
        }.getOrElse { emptyMap() }
    }

    private fun writeStatuses(statuses: Map<String, OfflineMapStatus>) {
        stateFile.parentFile?.mkdirs()
        // Written to a staging file first, then moved over the state file.
        val staging = File(stateFile.parentFile, "${stateFile.name}.staging")
        // Sorting by regionId makes the same map always serialize to the same text.
        staging.writeText(dynamicRoadDataGson.toJson(statuses.values.sortedBy { it.regionId }))
        try {
            Files.move(
                staging.toPath(),
                stateFile.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(staging.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Passes each decoded field through the primary constructor, so whatever that constructor
     * enforces also applies to data read from disk.
     */
    private fun validatedStatus(value: OfflineMapStatus): OfflineMapStatus =
        OfflineMapStatus(
            regionId = value.regionId,
            lifecycle = value.lifecycle,
            installedVersion = value.installedVersion,
            availableVersion = value.availableVersion,
            downloadedBytes = value.downloadedBytes,
            totalBytes = value.totalBytes,
            installationProgressPercent = value.installationProgressPercent,
            indexingProgressPercent = value.indexingProgressPercent,
            indexingStage = value.indexingStage,
            error = value.error,
            updatedAt = value.updatedAt,
        )

    private companion object {
        // The path is relative to filesDir. writeStatuses creates the osm directory with mkdirs if
        // it is missing.
        const val STATE_FILE = "osm/offline-state.json"
    }
}
