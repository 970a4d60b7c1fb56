/*
 * Fetches one region's dynamic road dataset and checks that it belongs to that region. It then
 * stores it through the repository and publishes progress and outcome as a state flow. The mutex
 * lets only one sync run at a time, so a second caller waits for the first to finish. Errors
 * thrown while fetching, checking or storing are caught and returned in the Result instead of
 * being thrown, and they are also recorded in the state.
 */
package com.valdario.nextlimit.core.data.road

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DynamicDataSyncState
import com.valdario.nextlimit.core.domain.DynamicRoadDataRepository
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer
import com.valdario.nextlimit.core.model.DynamicRoadDataBundle
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class DefaultDynamicRoadDataSynchronizer @Inject constructor(
    private val remoteSource: DynamicRoadDataRemoteSource,
    private val repository: DynamicRoadDataRepository,
    private val clock: Clock,
) : DynamicRoadDataSynchronizer {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(DynamicDataSyncState())

    override val state: StateFlow<DynamicDataSyncState> = mutableState.asStateFlow()

    override suspend fun sync(regionId: String): Result<DynamicRoadDataBundle> = mutex.withLock {
        // Marks the sync as running and clears the previous error, while copy keeps the previous
        // version and last sync time visible during the fetch.
        mutableState.value = mutableState.value.copy(regionId = regionId, isSyncing = true, lastError = null)
        val result = runCatching {
            val bundle = remoteSource.fetch(regionId)
            // A failed require throws an IllegalArgumentException that runCatching catches, so a
            // bundle for another region never reaches repository.replace.
            require(bundle.regionId == regionId) { "Dynamic dataset region mismatch" }
            repository.replace(bundle)
            bundle
        }
        // On success the whole state is rebuilt, so any earlier error is dropped. On failure the
        // older version and sync time stay, and lastError holds the exception's simple class name,
        // such as IllegalArgumentException for a region mismatch, or "sync_error" when the class
        // has no simple name.
        result.onSuccess { bundle ->
            mutableState.value = DynamicDataSyncState(
                regionId = regionId,
                version = bundle.version,
                lastSyncAt = clock.now(),
                isSyncing = false,
            )
        }.onFailure { error ->
            mutableState.value = mutableState.value.copy(
                isSyncing = false,
                lastError = error::class.simpleName ?: "sync_error",
            )
        }
        result
    }
}
