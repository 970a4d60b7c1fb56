/*
 * Converts an offline package install request to and from WorkManager input Data, and builds the
 * foreground notification for a download. toWorkData and toInstallRequest share the private keys
 * below, so the two must change together. Enum values are stored as their names, and the country
 * code list is stored as one comma-joined string.
 */
package com.valdario.nextlimit.core.data.offline

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import androidx.core.app.NotificationCompat
import androidx.work.Data
import androidx.work.ForegroundInfo
import com.valdario.nextlimit.core.data.R
import com.valdario.nextlimit.core.model.OfflinePackageCompression
import com.valdario.nextlimit.core.model.OfflinePackageFormat
import java.time.Instant
import java.util.Locale

private const val OFFLINE_DOWNLOAD_CHANNEL_ID = "nextlimit_offline_downloads"
/**
 * Notification ids are this base plus the package id hash masked to its low 12 bits, so they fall
 * in 4000..8095. For example, a hash of 0x12345 masks to 0x345 (837), which gives 4837.
 */
private const val OFFLINE_DOWNLOAD_NOTIFICATION_BASE_ID = 4_000
private const val OFFLINE_DOWNLOAD_NOTIFICATION_ID_MASK = 0x0FFF
private const val KEY_PACKAGE_ID = "package_id"
private const val KEY_PACKAGE_NAME = "package_name"
private const val KEY_ISO_COUNTRY_CODES = "iso_country_codes"
private const val KEY_FILE_NAME = "file_name"
private const val KEY_CHECKSUM_FILE_NAME = "checksum_file_name"
private const val KEY_PACKAGE_URL = "package_url"
private const val KEY_CHECKSUM_URL = "checksum_url"
private const val KEY_EXPECTED_SIZE = "expected_size"
private const val KEY_EXPECTED_INSTALLED_SIZE = "expected_installed_size"
private const val KEY_EXPECTED_SCHEMA_VERSION = "expected_schema_version"
private const val KEY_PACKAGE_FORMAT = "package_format"
private const val KEY_PACKAGE_COMPRESSION = "package_compression"
private const val KEY_GENERATED_AT = "generated_at"
private const val KEY_VERSION = "version"

/**
 * generatedAt is written through toString, and toInstallRequest reads it back with Instant.parse.
 * Absent optional fields are written as null.
 */
fun OfflineInstallRequest.toWorkData(): Data {
    return Data.Builder()
        .put(KEY_PACKAGE_ID, packageId)
        .put(KEY_PACKAGE_NAME, packageName)
        .put(KEY_ISO_COUNTRY_CODES, isoCountryCodes.joinToString(","))
        .put(KEY_FILE_NAME, fileName)
        .put(KEY_CHECKSUM_FILE_NAME, checksumFileName)
        .put(KEY_PACKAGE_URL, packageUrl)
        .put(KEY_CHECKSUM_URL, checksumUrl)
        .put(KEY_EXPECTED_SIZE, expectedSizeBytes)
        .put(KEY_EXPECTED_INSTALLED_SIZE, expectedInstalledSizeBytes)
        .put(KEY_EXPECTED_SCHEMA_VERSION, expectedSchemaVersion)
        .put(KEY_PACKAGE_FORMAT, format.name)
        .put(KEY_PACKAGE_COMPRESSION, compression.name)
        .put(KEY_GENERATED_AT, generatedAt?.toString())
        .put(KEY_VERSION, version)
        .build()
}

/**
 * Returns null when a required field is missing or invalid. The early returns inside the let
 * blocks are non-local, so they leave this whole function.
 */
fun Data.toInstallRequest(): OfflineInstallRequest? {
    val packageId = getString(KEY_PACKAGE_ID) ?: return null
    val packageName = getString(KEY_PACKAGE_NAME) ?: return null
    // A missing key gives an empty list, and empty entries are dropped: "AT,,DE" becomes [AT, DE].
    val isoCountryCodes = getString(KEY_ISO_COUNTRY_CODES)
        ?.split(',')
        ?.filter(String::isNotBlank)
        .orEmpty()
    val fileName = getString(KEY_FILE_NAME) ?: return null
    val checksumFileName = getString(KEY_CHECKSUM_FILE_NAME) ?: return null
    val packageUrl = getString(KEY_PACKAGE_URL) ?: return null
    val checksumUrl = getString(KEY_CHECKSUM_URL) ?: return null
    // The -1 default marks a missing key, and zero sizes are rejected as well. The optional
    // installed size and schema version below follow the same rule but become null instead of
    // failing.
    val expectedSizeBytes = getLong(KEY_EXPECTED_SIZE, -1L).takeIf { it > 0 } ?: return null
    // A stored but unknown format name fails the decode. With no stored format, a file name ending
    // in .osm.pbf in any case is taken as OSM_PBF, and any other name fails.
    val packageFormat = getString(KEY_PACKAGE_FORMAT)?.let {
        runCatching { OfflinePackageFormat.valueOf(it) }.getOrNull() ?: return null
    } ?: if (fileName.lowercase(Locale.ROOT).endsWith(".osm.pbf")) {
        OfflinePackageFormat.OSM_PBF
    } else {
        return null
    }
    // An unknown compression name fails the decode, and a missing one defaults to NONE only for
    // OSM_PBF.
    val packageCompression = getString(KEY_PACKAGE_COMPRESSION)?.let {
        runCatching { OfflinePackageCompression.valueOf(it) }.getOrNull() ?: return null
    } ?: if (packageFormat == OfflinePackageFormat.OSM_PBF) {
        OfflinePackageCompression.NONE
    } else {
        return null
    }
    return OfflineInstallRequest(
        packageId = packageId,
        packageName = packageName,
        isoCountryCodes = isoCountryCodes,
        fileName = fileName,
        checksumFileName = checksumFileName,
        packageUrl = packageUrl,
        checksumUrl = checksumUrl,
        expectedSizeBytes = expectedSizeBytes,
        expectedInstalledSizeBytes = getLong(KEY_EXPECTED_INSTALLED_SIZE, -1L).takeIf { it > 0 },
        expectedSchemaVersion = getInt(KEY_EXPECTED_SCHEMA_VERSION, -1).takeIf { it > 0 },
        format = packageFormat,
        compression = packageCompression,
        generatedAt = getString(KEY_GENERATED_AT)?.let(Instant::parse),
        version = getString(KEY_VERSION),
    )
}

internal fun OfflineInstallRequest.foregroundInfo(context: Context): ForegroundInfo {
    val notificationManager = context.getSystemService(NotificationManager::class.java)!!
    // This runs on every call. Registering a channel id that already exists does not add a second
    // channel.
    notificationManager.createNotificationChannel(
        NotificationChannel(
            OFFLINE_DOWNLOAD_CHANNEL_ID,
            context.getString(R.string.offline_download_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ),
    )
    val notification = NotificationCompat.Builder(context, OFFLINE_DOWNLOAD_CHANNEL_ID)
        .setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle(context.getString(R.string.offline_download_notification_title))
        .setContentText(context.getString(R.string.offline_download_notification_text, packageName))
        .setProgress(0, 0, true)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .build()
    // A given package id always maps to the same id, so repeated calls for one package update a
    // single notification.
    return ForegroundInfo(
        OFFLINE_DOWNLOAD_NOTIFICATION_BASE_ID + (packageId.hashCode() and OFFLINE_DOWNLOAD_NOTIFICATION_ID_MASK),
        notification,
        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
    )
}
