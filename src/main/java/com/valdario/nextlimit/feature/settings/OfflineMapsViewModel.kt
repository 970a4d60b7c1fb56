/*
 * Backs the offline maps settings screen by merging the region catalog, per-region statuses, user
 * preferences and a loading/error pair into one UI state, and by passing user actions to the
 * offline map manager, the preference store and two schedulers. Region actions go through
 * runOperation, which raises loading, records whether the result failed, then clears loading. The
 * init block loads the catalog once and keeps the update scheduler matched to preference changes.
 */
package com.valdario.nextlimit.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.OfflineUpdateScheduler
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class OfflineMapsViewModel @Inject constructor(
    private val manager: OfflineMapManager,
    private val preferencesRepository: UserPreferencesRepository,
    private val updateScheduler: OfflineUpdateScheduler,
    private val dynamicSyncScheduler: DynamicRoadDataSyncScheduler,
) : ViewModel() {
    /**
     * Starts true, so the first combined state shows loading before the initial refresh finishes.
     */
    private val loading = MutableStateFlow(true)
    private val error = MutableStateFlow(false)

    /**
     * An emission from any source rebuilds the whole state. Upstream stays collected for five
     * seconds after the last subscriber leaves, and subscribers see the default
     * OfflineMapsUiState() until every source has emitted.
     */
    val uiState: StateFlow<OfflineMapsUiState> = combine(
        manager.catalog,
        manager.statuses,
        preferencesRepository.preferences,
        combine(loading, error) { a, b -> a to b },
    ) { catalog, statuses, preferences, operationState ->
        offlineMapsUiState(
            catalog,
            statuses,
            preferences,
            operationState.first,
            operationState.second,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(STOP_TIMEOUT_MILLIS),
        initialValue = OfflineMapsUiState(),
    )

    init {
        refresh()
        // Keep the background update schedule in line with the user's offline update settings.
        viewModelScope.launch {
            preferencesRepository.preferences
                .map { it.offlineAutomaticUpdatesEnabled to it.offlineUpdateNetworkPolicy }
                .distinctUntilChanged()
                .collect { (enabled, policy) ->
                    updateScheduler.reconcile(enabled, policy)
                }
        }
    }

    fun refresh() {
        // Only success or failure matters, so the catalog value is mapped to Unit to fit
        // runOperation.
        runOperation { manager.refreshCatalog().map { Unit } }
    }

    fun download(regionId: String) = runOperation { manager.download(regionId) }

    fun pause(regionId: String) = runOperation { manager.pause(regionId) }

    fun resume(regionId: String) = runOperation { manager.resume(regionId) }

    fun cancel(regionId: String) = runOperation { manager.cancel(regionId) }

    fun delete(regionId: String) = runOperation { manager.delete(regionId) }

    /**
     * Skips runOperation, so loading and error are left unchanged.
     */
    fun syncDynamicData(regionId: String) {
        dynamicSyncScheduler.syncNow(regionId)
    }

    fun setAutomaticUpdates(enabled: Boolean) {
        viewModelScope.launch {
            // The scheduler is not called here; the init collector sees this change and
            // reconciles.
            preferencesRepository.update { it.copy(offlineAutomaticUpdatesEnabled = enabled) }
        }
    }

    fun setNetworkPolicy(policy: OfflineUpdateNetworkPolicy) {
        viewModelScope.launch {
            preferencesRepository.update { it.copy(offlineUpdateNetworkPolicy = policy) }
        }
    }

    /**
     * Overlapping calls share one loading/error pair: the first to finish clears loading, and
     * error keeps the outcome of the last one to finish.
     */
    private fun runOperation(operation: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            loading.value = true
            error.value = operation().isFailure
            loading.value = false
        }
    }

    private companion object {
        const val STOP_TIMEOUT_MILLIS = 5_000L
    }
}
