/*
 * Stores one JSON bundle per region in the app's files directory and publishes the most recently
 * loaded or written bundle through `current`. Both `load` and `replace` run on the IO dispatcher
 * inside one shared mutex, so reads and writes never overlap and `current` reflects whichever call
 * finished last. `replace` writes to a staging file first and then moves it over the region's
 * file.
 */
package com.valdario.nextlimit.core.data.road

import android.content.Context
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository
import com.valdario.nextlimit.core.model.DynamicRoadDataBundle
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
class FileDynamicRoadDataRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val dispatchers: DispatcherProvider
) : DynamicRoadDataRepository {
    private val directory = File(context.filesDir, DYNAMIC_DATA_DIRECTORY)
    private val mutex = Mutex()
    /**
     * Starts as EMPTY and changes only when a `load` or `replace` completes.
     */
    private val mutableCurrent = MutableStateFlow(DynamicRoadDataBundle.EMPTY)

    override val current: StateFlow<DynamicRoadDataBundle> = mutableCurrent.asStateFlow()

    override suspend fun load(regionId: String): DynamicRoadDataBundle = withContext(dispatchers.io) {
        mutex.withLock {
            val file = dataFile(regionId)
            // A missing file and a file that cannot be read or parsed both give EMPTY. A region id
            // that fails validation still throws from `dataFile`.
            val loaded = if (!file.isFile) {
                DynamicRoadDataBundle.EMPTY
            } else {
                runCatching {
                    dynamicRoadDataGson.fromJson(
                        file.readText(),
                        DynamicRoadDataBundle::class.java
                    )
                }.getOrDefault(DynamicRoadDataBundle.EMPTY)
            }
            // EMPTY is published as well, so loading a region with no data clears the previous
            // region's bundle from `current`.
            mutableCurrent.value = loaded
            loaded
        }
    }

    override suspend fun replace(bundle: DynamicRoadDataBundle) = withContext(dispatchers.io) {
        mutex.withLock {
            // Creates the directory on the first write; `load` does not need it, because a missing
            // file already yields EMPTY.
            directory.mkdirs()
            val destination = dataFile(bundle.regionId)
            // The staging file sits next to the target, for example "<id>.json.staging". This
            // keeps the move within one directory, so the target is only replaced by a fully
            // written file.
            val staging = File(directory, "${destination.name}.staging")
            staging.outputStream().buffered().use { output ->
                output.write(dynamicRoadDataGson.toJson(bundle).toByteArray())
            }
            moveAtomically(staging, destination)
            // Published only after the move succeeds; if writing or moving throws, `current` keeps
            // its old value.
            mutableCurrent.value = bundle
        }
    }

    private fun dataFile(regionId: String): File {
        // An id that does not match REGION_ID_PATTERN throws IllegalArgumentException before it
        // becomes part of a file name.
        require(REGION_ID_PATTERN.matches(regionId)) { "Invalid region id" }
        return File(directory, "$regionId.json")
    }

    private fun moveAtomically(source: File, destination: File) {
        try {
            // If the file system refuses an atomic move, the fallback still replaces the target,
            // but without the atomic guarantee.
            Files.move(
                source.toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(source.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

}

private const val DYNAMIC_DATA_DIRECTORY = "road-data/dynamic"
