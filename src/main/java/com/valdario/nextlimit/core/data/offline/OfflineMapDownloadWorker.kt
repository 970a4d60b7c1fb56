/*
 * Runs one offline map package install as a background job and mirrors every installer progress
 * event into two places: WorkManager progress data and the persisted per-package state in
 * stateStore. doWork decodes the request and promotes itself to the foreground. It marks the
 * package DOWNLOADING, then lets installer.install drive callbacks through downloading, verifying,
 * installing and indexing. On success it records INSTALLED and schedules dynamic road data sync;
 * on failure it writes QUEUED with a retry or FAILED with an error code. Each state update copies
 * the previous state and clears the progress fields that don't belong to the current phase.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.valdario.nextlimit.core.domain.DynamicRoadDataSyncScheduler
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import java.util.concurrent.CancellationException

/**
 * The constructor takes extra dependencies beyond Context and WorkerParameters, so WorkManager's
 * default reflection-based factory cannot build this worker; a custom WorkerFactory must supply
 * them.
 */
class OfflineMapDownloadWorker(
    context: Context,
    parameters: WorkerParameters,
    private val installer: OfflineDatasetInstaller,
    private val stateStore: OfflineMapStateStore,
    private val dynamicSyncScheduler: DynamicRoadDataSyncScheduler,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        // When the input data yields no request there is no packageId, so the job fails without
        // writing any state.
        val request = inputData.toInstallRequest() ?: return Result.failure()
        // This runs before the try block, so an exception here leaves doWork directly and is not
        // mapped to FAILED or UNKNOWN.
        setForeground(request.foregroundInfo(applicationContext))
        // Clears the error and per-phase percentages left by an earlier attempt. downloadedBytes
        // is not reset, so a retried job shows the old count until the first Downloading event
        // arrives.
        stateStore.update(request.packageId) {
            it.copy(
                lifecycle = OfflineMapLifecycle.DOWNLOADING,
                availableVersion = request.releaseId,
                totalBytes = request.expectedSizeBytes,
                installationProgressPercent = null,
                indexingProgressPercent = null,
                indexingStage = null,
                error = null,
            )
        }

        try {
            // The installer calls this lambda for each phase, and every branch publishes the same
            // phase twice: through setProgress for WorkInfo observers and through stateStore for
            // the saved package state.
            installer.install(request) { progress ->
                when (progress) {
                    is OfflineInstallProgress.Downloading -> {
                        setProgress(workDataOf("progress_phase" to "download", "progress_bytes" to progress.downloadedBytes))
                        stateStore.update(request.packageId) {
                            it.copy(
                                lifecycle = OfflineMapLifecycle.DOWNLOADING,
                                downloadedBytes = progress.downloadedBytes,
                                totalBytes = progress.totalBytes,
                                installationProgressPercent = null,
                                indexingProgressPercent = null,
                                indexingStage = null,
                            )
                        }
                    }
                    // Matched by equality, so Verifying is a singleton. Download is complete at
                    // this point, so downloaded and total bytes are pinned to the expected size.
                    OfflineInstallProgress.Verifying -> {
                        setProgress(workDataOf("progress_phase" to "verify"))
                        stateStore.update(request.packageId) {
                            it.copy(
                                lifecycle = OfflineMapLifecycle.VERIFYING,
                                downloadedBytes = request.expectedSizeBytes,
                                totalBytes = request.expectedSizeBytes,
                                installationProgressPercent = null,
                                indexingProgressPercent = null,
                                indexingStage = null,
                            )
                        }
                    }
                    is OfflineInstallProgress.Installing -> {
                        setProgress(
                            workDataOf(
                                "progress_phase" to "install",
                                "installation_percent" to progress.progressPercent,
                            ),
                        )
                        stateStore.update(request.packageId) {
                            it.copy(
                                lifecycle = OfflineMapLifecycle.INSTALLING,
                                downloadedBytes = request.expectedSizeBytes,
                                totalBytes = request.expectedSizeBytes,
                                installationProgressPercent = progress.progressPercent,
                                indexingProgressPercent = null,
                                indexingStage = null,
                            )
                        }
                    }
                    is OfflineInstallProgress.Indexing -> {
                        // The stage is passed by its enum name because WorkManager Data only holds
                        // primitives, strings and their arrays.
                        setProgress(
                            workDataOf(
                                "progress_phase" to "index",
                                "indexing_percent" to progress.progress.percent,
                                "indexing_stage" to progress.progress.stage.name,
                            ),
                        )
                        stateStore.update(request.packageId) {
                            it.copy(
                                lifecycle = OfflineMapLifecycle.INDEXING,
                                downloadedBytes = request.expectedSizeBytes,
                                totalBytes = request.expectedSizeBytes,
                                installationProgressPercent = null,
                                indexingProgressPercent = progress.progress.percent,
                                indexingStage = progress.progress.stage,
                            )
                        }
                    }
                }
            }
            // Reached only when install returns without throwing. The installed and available
            // versions are both set to releaseId, so the package no longer shows a pending update.
            stateStore.update(request.packageId) {
                it.copy(
                    lifecycle = OfflineMapLifecycle.INSTALLED,
                    installedVersion = request.releaseId,
                    availableVersion = request.releaseId,
                    downloadedBytes = request.expectedSizeBytes,
                    totalBytes = request.expectedSizeBytes,
                    installationProgressPercent = null,
                    indexingProgressPercent = null,
                    indexingStage = null,
                    error = null,
                )
            }
            // Scheduled only after INSTALLED has been written.
            dynamicSyncScheduler.schedule(request.packageId)
            return Result.success()
        } catch (cancelled: CancellationException) {
            // Rethrown so that a stopped or cancelled worker is never recorded as FAILED. Kotlin
            // coroutines' CancellationException is this same JVM type.
            throw cancelled
        } catch (error: OfflineInstallException) {
            // Network failures are re-queued until the attempt limit is reached.
            if (error.error == OfflineMapError.NETWORK && runAttemptCount < MAXIMUM_NETWORK_RETRIES) {
                stateStore.update(request.packageId) {
                    it.copy(lifecycle = OfflineMapLifecycle.QUEUED, installationProgressPercent = null, indexingProgressPercent = null, indexingStage = null, error = OfflineMapError.NETWORK)
                }
                // WorkManager reschedules the job under its backoff policy, and the package waits
                // as QUEUED with the NETWORK error visible.
                return Result.retry()
            }
            // This covers non-network errors and network errors after the retries are used up.
            // Progress fields keep whatever values the last phase left.
            stateStore.update(request.packageId) {
                it.copy(lifecycle = OfflineMapLifecycle.FAILED, error = error.error)
            }
            return Result.failure(workDataOf("error" to error.error.name))
        } catch (error: Exception) {
            stateStore.update(request.packageId) {
                it.copy(lifecycle = OfflineMapLifecycle.FAILED, error = OfflineMapError.UNKNOWN)
            }
            return Result.failure(workDataOf("error" to "UNKNOWN"))
        }
    }

    private companion object {
        /**
         * Compared against runAttemptCount, so it bounds the total number of runs for a package at
         * four when each run fails on the network.
         */
        const val MAXIMUM_NETWORK_RETRIES = 3
    }
}
