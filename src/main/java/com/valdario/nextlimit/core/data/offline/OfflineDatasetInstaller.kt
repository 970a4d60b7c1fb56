/*
 * Downloads an offline dataset package into a resumable partial file, checks its size, transport
 * header and SHA-256 checksum, then turns it into a candidate SQLite file, either by importing OSM
 * PBF data or by extracting a gzipped prebuilt database. After the validator accepts the
 * candidate, metadata is written to a staging file and both are handed to switchDatasetAtomically
 * along with the active and rollback paths, and then the activation notifier is told. All files
 * are keyed by package id under three app-private directories, and delete, discardPartial and
 * installedMetadata work on that same layout.
 */
package com.valdario.nextlimit.core.data.offline

import android.content.Context
import android.database.sqlite.SQLiteException
import android.util.Log
import com.valdario.nextlimit.core.data.road.dynamicRoadDataGson
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.OfflineDatasetActivationNotifier
import com.valdario.nextlimit.core.domain.OfflineDatasetImportRequest
import com.valdario.nextlimit.core.domain.OfflineDatasetImportResult
import com.valdario.nextlimit.core.domain.OfflineDatasetImporter
import com.valdario.nextlimit.core.model.OfflineInstalledMetadata
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflinePackageFormat
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext

/**
 * As a singleton, one instance owns the dataset, temporary and metadata directories for the whole
 * app.
 */
@Singleton
class OfflineDatasetInstaller @Inject constructor(
    @ApplicationContext context: Context,
    private val packageSource: DatasetPackageSource,
    private val importer: OfflineDatasetImporter,
    internal val activationNotifier: OfflineDatasetActivationNotifier,
    private val validator: OfflineDatasetValidator,
    private val dispatchers: DispatcherProvider,
    private val clock: Clock
) {
    private val datasetDirectory = File(context.filesDir, DATASET_DIRECTORY)
    internal val temporaryDirectory = File(context.filesDir, TEMPORARY_DIRECTORY)
    private val metadataDirectory = File(context.filesDir, METADATA_DIRECTORY)

    suspend fun install(
        request: OfflineInstallRequest,
        onProgress: suspend (OfflineInstallProgress) -> Unit
    ): Int = withContext(dispatchers.io) {
        datasetDirectory.mkdirs()
        temporaryDirectory.mkdirs()
        metadataDirectory.mkdirs()
        val partial = partialFile(request)
        val candidate = candidateFile(request.packageId)
        // Leftover candidate and staged metadata from an earlier failed run are removed first, so
        // stale files are never validated or switched in.
        candidate.delete()
        val stagedMetadata = metadataStagingFile(request.packageId)
        stagedMetadata.delete()
        try {
            // The offset is used here only to size the storage check. For example, with 100 MB
            // expected and 40 MB already on disk, 60 MB counts as still to download.
            val downloadOffset = resumeOffset(partial, request.expectedSizeBytes)
            ensureWorkingStorage(request, request.expectedSizeBytes - downloadOffset)
            packageSource.download(
                request.packageUrl,
                partial,
                request.expectedSizeBytes
            ) { downloadedBytes ->
                onProgress(OfflineInstallProgress.Downloading(downloadedBytes, request.expectedSizeBytes))
            }
            // A short or overlong file is reported as NETWORK. That error is recoverable, so the
            // partial survives for a later resume.
            val downloadedBytes = partial.length()
            if (downloadedBytes != request.expectedSizeBytes) {
                throw OfflineInstallException(OfflineMapError.NETWORK)
            }
            onProgress(OfflineInstallProgress.Verifying)
            // The header check runs before the checksum fetch. Failing it gives INVALID_DATASET,
            // which is not recoverable, so the catch below deletes the partial.
            if (!partial.hasExpectedTransportHeader(request)) {
                throw OfflineInstallException(OfflineMapError.INVALID_DATASET)
            }
            val expectedChecksum = packageSource.fetchChecksum(request.checksumUrl, request.fileName)
            val actualChecksum = partial.sha256()
            Log.i(
                "NextLimitOffline",
                "event=checksum package=${request.packageId} expected=$expectedChecksum " +
                    "actual=$actualChecksum"
            )
            // The comparison ignores case, so upper- and lower-case hex digests both match.
            if (!actualChecksum.equals(expectedChecksum, ignoreCase = true)) {
                partial.delete()
                throw OfflineInstallException(OfflineMapError.CHECKSUM_MISMATCH)
            }
            // This runs again after the download with nothing left to fetch, so it requires only
            // the working space plus the reserve.
            ensureWorkingStorage(request, remainingDownloadBytes = 0L)
            val importResult = materializeCandidate(request, partial, candidate, onProgress)
            // The schema version comes from the import result, so the validator checks the schema
            // that was actually produced.
            if (!validator.validate(candidate, request.packageId, importResult.schemaVersion)) {
                throw OfflineInstallException(OfflineMapError.INVALID_DATASET)
            }
            // Only the SQLite path reports 100 here. The PBF path reports its progress through
            // Indexing events instead.
            if (request.format == OfflinePackageFormat.NEXTLIMIT_SQLITE) {
                onProgress(OfflineInstallProgress.Installing(100))
            }
            val metadata = OfflineInstalledMetadata(
                id = request.packageId,
                name = request.packageName,
                iso3166_1 = request.isoCountryCodes,
                file = request.fileName,
                size = request.expectedSizeBytes,
                generatedAt = request.generatedAt,
                version = request.version,
                installedAt = clock.now(),
                checksumSha256 = actualChecksum,
                indexedSizeBytes = importResult.indexedSizeBytes,
                schemaVersion = importResult.schemaVersion
            )
            // Metadata is staged next to the final metadata file before the switch, so it can be
            // moved in together with the dataset.
            writeMetadataStaging(stagedMetadata, metadata)
            switchDatasetAtomically(
                active = activeFile(request.packageId),
                rollback = rollbackFile(request.packageId),
                candidate = candidate,
                metadata = metadataFile(request.packageId),
                metadataStaging = stagedMetadata,
                packageId = request.packageId
            )
            // The partial is removed only after the switch has returned without throwing.
            partial.delete()
            // A reload failure is logged and not rethrown, so the install still counts as done.
            runCatching { activationNotifier.datasetsChanged() }.onFailure { error ->
                Log.w(
                    "NextLimitOffline",
                    "event=dataset_reload package=${request.packageId} result=failed",
                    error
                )
            }
            Log.i(
                "NextLimitOffline",
                "event=installation package=${request.packageId} result=installed"
            )
        } catch (error: CancellationException) {
            // Cancellation must be rethrown unchanged. This catch has to come first because
            // CancellationException is a subclass of IllegalStateException and would otherwise be
            // reported as INVALID_DATASET.
            throw error
        } catch (error: OfflineInstallException) {
            // Keep partials after network or storage failures so a later retry can
            // resume the download instead of starting over.
            if (error.error !in RECOVERABLE_PARTIAL_ERRORS) {
                partial.delete()
            }
            throw error
        } catch (error: IOException) {
            // A raw IOException from the download or checksum fetch becomes NETWORK without
            // deleting the partial, so a later retry can resume.
            throw OfflineInstallException(OfflineMapError.NETWORK, error)
        } catch (
            @Suppress("TooGenericExceptionCaught")
            error: SQLiteException
        ) {
            // These specific catches must stay ahead of the RuntimeException catch, because each
            // of these types is a RuntimeException subclass.
            throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
        } catch (error: IllegalArgumentException) {
            throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
        } catch (error: IllegalStateException) {
            throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
        } catch (error: SecurityException) {
            throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
        } catch (error: RuntimeException) {
            // Any other runtime failure discards the partial download and is
            // reported as a typed install failure.
            partial.delete()
            throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
        } finally {
            // Runs on every exit path, so no candidate or staging file outlives a single install
            // call.
            candidate.delete()
            stagedMetadata.delete()
        }
    }

    /**
     * Matches partials of any release key and file name for this package, because partial names
     * start with the package id and a dot.
     */
    suspend fun discardPartial(packageId: String) {
        withContext(dispatchers.io) {
            temporaryDirectory
                .listFiles { file ->
                    file.name.startsWith("$packageId.") && file.name.endsWith(PARTIAL_SUFFIX)
                }
                ?.forEach { it.delete() }
        }
    }

    /**
     * Deleting already-missing files does not throw, so removing a package that is not installed
     * still succeeds. Any exception, including one from the notifier, is returned as a failure.
     */
    suspend fun delete(packageId: String): Result<Unit> = withContext(dispatchers.io) {
        runCatching {
            activeFile(packageId).delete()
            rollbackFile(packageId).delete()
            candidateFile(packageId).delete()
            metadataPackageDirectory(packageId).deleteRecursively()
            activationNotifier.datasetsChanged()
        }
    }

    /**
     * A missing metadata directory yields an empty list. Unreadable metadata is dropped, and so is
     * any package whose active SQLite file is gone.
     */
    suspend fun installedMetadata(): List<OfflineInstalledMetadata> =
        withContext(dispatchers.io) {
            val directories = metadataDirectory.listFiles { file -> file.isDirectory } ?: emptyArray()
            directories
                .mapNotNull { directory -> readMetadata(File(directory, METADATA_FILE)) }
                .filter { metadata -> activeFile(metadata.id).isFile }
        }

    private fun metadataFile(packageId: String): File =
        File(metadataPackageDirectory(packageId), METADATA_FILE)

    private fun metadataStagingFile(packageId: String): File =
        File(metadataPackageDirectory(packageId), "$METADATA_FILE.staging")

    /**
     * Both branches write the candidate file and return its size and schema version for validation
     * and metadata.
     */
    private suspend fun materializeCandidate(
        request: OfflineInstallRequest,
        partial: File,
        candidate: File,
        onProgress: suspend (OfflineInstallProgress) -> Unit
    ): OfflineDatasetImportResult = when (request.format) {
        OfflinePackageFormat.OSM_PBF -> importer.import(
            OfflineDatasetImportRequest(
                packageId = request.packageId,
                isoCountryCodes = request.isoCountryCodes,
                sourceFileName = request.fileName,
                sourceFilePath = partial.path,
                targetFilePath = candidate.path,
                generatedAt = request.generatedAt,
                version = request.version
            )
        ) { progress ->
            onProgress(OfflineInstallProgress.Indexing(progress))
        }
        OfflinePackageFormat.NEXTLIMIT_SQLITE -> {
            // A missing installed size throws IllegalArgumentException here, which install reports
            // as INVALID_DATASET.
            val installedSize = requireNotNull(request.expectedInstalledSizeBytes)
            onProgress(OfflineInstallProgress.Installing(progressPercent = 0))
            try {
                // Percent is written bytes times 95 divided by installed size, with the bytes
                // clamped to the size. For example, 100 MB written of 200 MB gives 47, and the
                // value never exceeds 95.
                extractGzipDataset(
                    source = partial,
                    target = candidate,
                    expectedSizeBytes = installedSize,
                    onProgress = { writtenBytes ->
                        // Extraction covers the progress range up to the validation step.
                        val percent = if (installedSize > 0L) {
                            (writtenBytes.coerceIn(0L, installedSize) *
                                INSTALLATION_EXTRACTION_PERCENT / installedSize).toInt()
                        } else {
                            // A zero installed size would divide by zero, so progress stays at 0.
                            0
                        }
                        onProgress(OfflineInstallProgress.Installing(percent))
                    }
                )
            } catch (error: IOException) {
                // A read or write failure during extraction counts as a bad package, not a network
                // error, so install deletes the partial.
                throw OfflineInstallException(OfflineMapError.INVALID_DATASET, error)
            }
            if (!candidate.hasSqliteHeader()) {
                throw OfflineInstallException(OfflineMapError.INVALID_DATASET)
            }
            // This step is reported only after the SQLite header check passes. Install reports 100
            // later, once the validator accepts the file.
            onProgress(OfflineInstallProgress.Installing(INSTALLATION_VALIDATION_PERCENT))
            OfflineDatasetImportResult(
                indexedSizeBytes = candidate.length(),
                schemaVersion = requireNotNull(request.expectedSchemaVersion)
            )
        }
    }

    /**
     * Only the dataset directory's usable space is checked. For PBF, 100 MB of download with 60 MB
     * still remaining needs 300 + 60 + 32 = 392 MB. For SQLite, the installed size replaces the
     * tripled download size.
     */
    private fun ensureWorkingStorage(
        request: OfflineInstallRequest,
        remainingDownloadBytes: Long
    ) {
        val workingSpace = when (request.format) {
            OfflinePackageFormat.OSM_PBF ->
                request.expectedSizeBytes.saturatedMultiply(IMPORT_WORKING_SPACE_MULTIPLIER)
            OfflinePackageFormat.NEXTLIMIT_SQLITE -> requireNotNull(request.expectedInstalledSizeBytes)
        }
        val requiredBytes = workingSpace
            .saturatedAdd(remainingDownloadBytes)
            .saturatedAdd(INSTALL_STORAGE_RESERVE_BYTES)
        if (datasetDirectory.usableSpace < requiredBytes) {
            throw OfflineInstallException(OfflineMapError.INSUFFICIENT_STORAGE)
        }
    }

    /**
     * Returns null for a missing file, a parse failure or a rebuild that throws.
     */
    private fun readMetadata(file: File): OfflineInstalledMetadata? {
        if (!file.isFile) return null
        return runCatching {
            val raw = dynamicRoadDataGson.fromJson(
                file.readText(),
                OfflineInstalledMetadata::class.java
            )
            // Gson skips the constructor; rebuilding the metadata runs its null checks.
            OfflineInstalledMetadata(
                raw.id,
                raw.name,
                raw.iso3166_1,
                raw.file,
                raw.size,
                raw.generatedAt,
                raw.version,
                raw.installedAt,
                raw.checksumSha256,
                raw.indexedSizeBytes,
                raw.schemaVersion
            )
        }.getOrNull()
    }

    private fun writeMetadataStaging(target: File, metadata: OfflineInstalledMetadata) {
        target.parentFile?.mkdirs()
        target.writeText(dynamicRoadDataGson.toJson(metadata))
    }

    /**
     * The release key is part of the name, so a partial from another release is never resumed for
     * this one.
     */
    private fun partialFile(request: OfflineInstallRequest): File =
        File(
            temporaryDirectory,
            "${request.packageId}.${request.partialReleaseKey}.${request.fileName}$PARTIAL_SUFFIX"
        )

    internal fun activeFile(packageId: String): File =
        File(datasetDirectory, "$packageId.sqlite")

    internal fun rollbackFile(packageId: String): File =
        File(datasetDirectory, "$packageId.rollback")

    internal fun candidateFile(packageId: String): File =
        File(datasetDirectory, "$packageId.candidate")

    internal fun metadataPackageDirectory(packageId: String): File =
        File(metadataDirectory, packageId)

    private companion object {
        // Only these errors keep the partial file, because the same download can be resumed after
        // them.
        val RECOVERABLE_PARTIAL_ERRORS = setOf(
            OfflineMapError.NETWORK,
            OfflineMapError.INSUFFICIENT_STORAGE
        )
        const val DATASET_DIRECTORY = "osm/datasets"
        const val TEMPORARY_DIRECTORY = "osm/offline/temp"
        const val METADATA_DIRECTORY = "osm/offline/installed"
        const val PARTIAL_SUFFIX = ".part"
        const val METADATA_FILE = "metadata.json"
        // PBF import is allowed three times the download size as working space.
        const val IMPORT_WORKING_SPACE_MULTIPLIER = 3L
        // The reserve of 32 MiB is added to every storage requirement.
        const val INSTALL_STORAGE_RESERVE_BYTES = 32L * 1024L * 1024L
        // Extraction fills 0 to 95 percent, the header check reports 97 and install reports 100
        // after validation.
        const val INSTALLATION_EXTRACTION_PERCENT = 95
        const val INSTALLATION_VALIDATION_PERCENT = 97
    }
}
