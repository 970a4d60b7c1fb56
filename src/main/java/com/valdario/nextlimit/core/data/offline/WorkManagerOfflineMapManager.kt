/*
 * Drives offline map packages through catalog refresh, update checks and background downloads
 * queued with WorkManager. Statuses live in OfflineMapStateStore and the catalog in
 * OfflineCatalogRepository; this class only writes lifecycle changes and enqueues or cancels work.
 * The download worker receives everything it needs through the work input data built from the
 * chosen package. Each region has one unique work name, so download, pause, cancel and delete all
 * act on the same WorkManager entry.
 */
package com.valdario.nextlimit.core.data.offline

import android.util.Log
import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.core.model.OfflineMapStatus
import com.valdario.nextlimit.core.model.OfflinePackage
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import com.valdario.nextlimit.core.model.isUpdateFor
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

@Singleton
class WorkManagerOfflineMapManager @Inject constructor(
    private val workManager: WorkManager,
    private val catalogRepository: OfflineCatalogRepository,
    private val stateStore: OfflineMapStateStore,
    private val installer: OfflineDatasetInstaller,
    private val preferencesRepository: UserPreferencesRepository,
    private val dynamicSyncScheduler: DynamicRoadDataSyncScheduler
) : OfflineMapManager {

    override val catalog: StateFlow<OfflineCatalog> = catalogRepository.catalog
    override val statuses: StateFlow<Map<String, OfflineMapStatus>> = stateStore.statuses

    /**
     * Stored statuses load before the refresh so that reconcileInstalled updates loaded entries
     * instead of being overwritten by a later load.
     */
    override suspend fun refreshCatalog(): Result<OfflineCatalog> = runCatching {
        stateStore.load()
        val refreshed = catalogRepository.refresh()
        reconcileInstalled(refreshed)
        refreshed
    }

    override suspend fun checkForUpdates(): Result<Unit> = runCatching {
        refreshCatalog().getOrThrow()
        // Keyed by package id so each installed status finds its on-disk metadata in one lookup.
        val installedById = installer.installedMetadata().associateBy { it.id }
        statuses.value.values
            .filter { it.installedVersion != null }
            .forEach { status ->
                val available = catalog.value.packages.firstOrNull { it.id == status.regionId } ?: return@forEach
                val installed = installedById[status.regionId]
                // If the installer has no metadata for a region that still has an
                // installedVersion, any difference between the release ids counts as an update.
                val hasUpdate = installed?.let { available.isUpdateFor(it) } ?: (status.installedVersion != available.releaseId)
                stateStore.update(status.regionId) {
                    // A queued, running or paused download keeps its lifecycle, so an update check
                    // cannot pull it back to INSTALLED.
                    if (it.lifecycle in ACTIVE_DOWNLOAD_LIFECYCLES) return@update it
                    it.copy(
                        lifecycle = if (hasUpdate) OfflineMapLifecycle.UPDATE_AVAILABLE else OfflineMapLifecycle.INSTALLED,
                        availableVersion = available.releaseId,
                        error = null
                    )
                }
            }
    }

    override suspend fun download(regionId: String): Result<Unit> = runCatching {
        ensureCatalog()
        val selected = catalogRepository.resolvePackage(regionId)
        val request = selected.installRequest()
        Log.i(
            LOG_TAG,
            "event=package_selected package=$regionId format=${request.format.name} schema=${request.expectedSchemaVersion ?: 0} " +
                "download=${request.packageUrl} checksum=${request.checksumUrl}"
        )
        // The status becomes QUEUED with progress reset before the work is enqueued, so the UI
        // shows the new request even while the enqueue is still pending.
        stateStore.update(regionId) {
            it.copy(
                lifecycle = OfflineMapLifecycle.QUEUED,
                availableVersion = selected.releaseId,
                downloadedBytes = 0L,
                totalBytes = request.expectedSizeBytes,
                error = null
            )
        }
        // Only the first emitted preferences are read, so a later change of network policy applies
        // from the next download call.
        val preferences = preferencesRepository.preferences.first()
        val work = OneTimeWorkRequest.Builder(OfflineMapDownloadWorker::class.java)
            .setInputData(request.toWorkData())
            .setConstraints(preferences.offlineUpdateNetworkPolicy.toConstraints())
            .setBackoffCriteria(
                BackoffPolicy.EXPONENTIAL,
                MINIMUM_BACKOFF_MINUTES,
                TimeUnit.MINUTES
            )
            .build()
        // REPLACE cancels any work already running under this region's name, so calling download
        // twice restarts the job rather than running two.
        workManager
            .enqueueUniqueWork(workName(regionId), ExistingWorkPolicy.REPLACE, work)
            .result
            .await()
    }

    /**
     * Unlike cancel, pause leaves partial files in place and records PAUSED.
     */
    override suspend fun pause(regionId: String): Result<Unit> = runCatching {
        workManager.cancelUniqueWork(workName(regionId)).result.await()
        stateStore.update(regionId) { it.copy(lifecycle = OfflineMapLifecycle.PAUSED, error = null) }
    }

    /**
     * Resume enqueues a fresh download, which resets the stored byte progress to zero.
     */
    override suspend fun resume(regionId: String): Result<Unit> = download(regionId)

    override suspend fun cancel(regionId: String): Result<Unit> = runCatching {
        workManager.cancelUniqueWork(workName(regionId)).result.await()
        installer.discardPartial(regionId)
        stateStore.update(regionId) {
            // A region with an earlier installed version goes back to INSTALLED, and one without
            // goes back to NOT_INSTALLED.
            it.copy(
                lifecycle = if (it.installedVersion == null) OfflineMapLifecycle.NOT_INSTALLED else OfflineMapLifecycle.INSTALLED,
                downloadedBytes = 0L,
                totalBytes = null,
                error = null
            )
        }
    }

    override suspend fun delete(regionId: String): Result<Unit> = runCatching {
        workManager.cancelUniqueWork(workName(regionId)).result.await()
        installer.delete(regionId)
        dynamicSyncScheduler.cancel(regionId)
        // The status is replaced by a default OfflineMapStatus, which drops the installed and
        // available versions as well.
        stateStore.update(regionId) { OfflineMapStatus(regionId = regionId) }
    }

    private suspend fun ensureCatalog() {
        // A catalog that has any packages is reused as it is; a refresh happens only when it is
        // empty.
        if (catalog.value.packages.isEmpty()) {
            refreshCatalog().getOrThrow()
        }
    }

    /**
     * The installer's on-disk metadata decides which regions count as installed, and their
     * statuses are rewritten from it.
     */
    private suspend fun reconcileInstalled(catalog: OfflineCatalog) {
        installer.installedMetadata().forEach { metadata ->
            val available = catalog.packages.firstOrNull { it.id == metadata.id }
            stateStore.update(metadata.id) { current ->
                if (current.lifecycle in ACTIVE_DOWNLOAD_LIFECYCLES) return@update current
                current.copy(
                    lifecycle = if (available?.isUpdateFor(metadata) == true) {
                        OfflineMapLifecycle.UPDATE_AVAILABLE
                    } else {
                        OfflineMapLifecycle.INSTALLED
                    },
                    installedVersion = metadata.releaseId,
                    availableVersion = available?.releaseId,
                    error = null
                )
            }
        }
    }

    private fun OfflinePackage.installRequest(): OfflineInstallRequest = OfflineInstallRequest(
        packageId = id,
        packageName = name,
        isoCountryCodes = iso3166_1,
        fileName = file,
        checksumFileName = checksumFile,
        packageUrl = catalogRepository.packageUrl(this),
        checksumUrl = catalogRepository.checksumUrl(this),
        expectedSizeBytes = size,
        expectedInstalledSizeBytes = installedSize,
        expectedSchemaVersion = schemaVersion,
        format = format,
        compression = compression,
        generatedAt = generatedAt,
        version = version
    )

    /**
     * WIFI_ONLY needs an unmetered network, while every other policy accepts any connection; all
     * downloads also wait until storage is not low.
     */
    private fun OfflineUpdateNetworkPolicy.toConstraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(
            if (this == OfflineUpdateNetworkPolicy.WIFI_ONLY) NetworkType.UNMETERED else NetworkType.CONNECTED
        )
        .setRequiresStorageNotLow(true)
        .build()

    /**
     * Region "abc" maps to the unique work name "offline-map-abc", which is shared by every
     * enqueue and cancel call.
     */
    private fun workName(regionId: String): String = "offline-map-$regionId"

    private companion object {
        const val LOG_TAG = "NextLimitOffline"
        /**
         * This value is the first retry delay for exponential backoff, and WorkManager roughly
         * doubles it on each retry, giving 10, 20, 40 minutes.
         */
        const val MINIMUM_BACKOFF_MINUTES = 10L
        /**
         * PAUSED is included so that catalog reconciliation and update checks leave a paused
         * download untouched.
         */
        val ACTIVE_DOWNLOAD_LIFECYCLES = setOf(
            OfflineMapLifecycle.QUEUED,
            OfflineMapLifecycle.DOWNLOADING,
            OfflineMapLifecycle.VERIFYING,
            OfflineMapLifecycle.INSTALLING,
            OfflineMapLifecycle.INDEXING,
            OfflineMapLifecycle.PAUSED
        )
    }
}
