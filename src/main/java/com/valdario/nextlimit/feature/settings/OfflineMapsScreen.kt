/*
 * Turns the offline map catalog, per-region statuses and user preferences into a screen state,
 * then renders it as a settings list with update preferences, an optional error row and one card
 * per region. offlineMapsUiState is a plain function of its arguments: it merges catalog packages
 * with orphaned installed regions and orders them. OfflineMapsRoute collects the view model's
 * state and passes each user action back as a view model method, with region cards adding the
 * region id to their callback. Each card picks its status text, progress bar and buttons from the
 * region's lifecycle, using the progress and byte-formatting helpers at the end.
 */
package com.valdario.nextlimit.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.valdario.nextlimit.core.designsystem.NextLimitSpacing
import com.valdario.nextlimit.core.designsystem.NextLimitTypography
import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflineIndexingStage
import com.valdario.nextlimit.core.model.OfflineMapError
import com.valdario.nextlimit.core.model.OfflineMapLifecycle
import com.valdario.nextlimit.core.model.OfflineMapStatus
import com.valdario.nextlimit.core.model.OfflinePackage
import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.feature.settings.R

import java.util.Locale

import kotlin.collections.associateBy
import kotlin.collections.map
import kotlin.collections.filter

/**
 * Builds the screen state from the catalog, the per-region statuses and the user preferences.
 * Every catalog package id gets one row. Installed regions that are missing from the catalog get a row
 * too, named by their id.
 */
fun offlineMapsUiState(
    catalog: OfflineCatalog,
    statuses: Map<String, OfflineMapStatus>,
    preferences: UserPreferences,
    loading: Boolean,
    error: Boolean,
    displayLocale: Locale = Locale.getDefault(),
    currentCountryCode: String = displayLocale.country,
): OfflineMapsUiState {
    // associateBy keeps the last package for a repeated id, so duplicate catalog entries collapse
    // into one row; the map also serves the legacy filter and the country sort below.
    val packagesById = catalog.packages.associateBy { it.id }
    // Iterates the deduplicated map values, so the row order here is catalog order of first
    // appearance, which the sort below replaces.
    val available = packagesById.values.map { offlinePackage ->
        val status = statuses[offlinePackage.id] ?: OfflineMapStatus(offlinePackage.id)
        // A package with no status entry gets a status built from its id alone, so its lifecycle,
        // byte counts and progress come from that type's defaults.
        OfflineRegionUiState(
            offlinePackage.id,
            localizedPackageName(offlinePackage, displayLocale),
            offlinePackage.releaseId,
            status.installedVersion,
            offlinePackage.size,
            offlinePackage.size,
            status.lifecycle,
            status.downloadedBytes,
            status.totalBytes,
            status.installationProgressPercent,
            status.indexingProgressPercent,
            status.indexingStage,
            status.error,
        )
    }
    // Installed regions that are no longer part of the catalog.
    val legacyInstalled = statuses.values
        .filter { status -> status.installedVersion != null && !packagesById.containsKey(status.regionId) }
        .map { status ->
            OfflineRegionUiState(
                status.regionId,
                status.regionId,
                null,
                status.installedVersion,
                status.totalBytes,
                null,
                OfflineMapLifecycle.INSTALLED,
                status.downloadedBytes,
                status.totalBytes,
                null,
                null,
                null,
                null,
            )
        }
    // Upper-casing with Locale.ROOT keeps the comparison independent of the display locale, e.g.
    // "de" becomes "DE" to match catalog codes such as "DE".
    val normalizedCountryCode = currentCountryCode.uppercase(Locale.ROOT)
    // Regions covering the current country come first, then alphabetical order.
    val regions = (available + legacyInstalled).sortedWith(
        compareBy<OfflineRegionUiState> { region ->
            val codes = packagesById[region.id]?.iso3166_1.orEmpty()
            // Sorting on a Boolean puts false first, so a package whose codes contain the country
            // (false) precedes all others. Legacy rows have no package, get an empty list and
            // therefore always sort after matching regions. Example: with "DE", a package coded
            // ["DE","AT"] sorts before one coded ["FR"].
            codes.isEmpty() || !codes.contains(normalizedCountryCode)
        }.thenBy { region -> region.name.lowercase(displayLocale) },
    )
    // Only the two update preferences are copied from UserPreferences; loading and error pass
    // through unchanged.
    return OfflineMapsUiState(
        regions,
        preferences.offlineAutomaticUpdatesEnabled,
        preferences.offlineUpdateNetworkPolicy,
        loading,
        error,
    )
}

/**
 * Connects the screen to a Hilt-provided view model; the caller only supplies back navigation and
 * an optional modifier.
 */
@Composable
fun OfflineMapsRoute(
    onBackClick: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: OfflineMapsViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED, so the
    // screen recomposes from the latest state only while visible.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    OfflineMapsScreen(
        uiState = uiState,
        onBackClick = onBackClick,
        onRefresh = viewModel::refresh,
        onDownload = viewModel::download,
        onPause = viewModel::pause,
        onResume = viewModel::resume,
        onCancel = viewModel::cancel,
        onDelete = viewModel::delete,
        onSyncDynamicData = viewModel::syncDynamicData,
        onAutomaticUpdatesChanged = viewModel::setAutomaticUpdates,
        onNetworkPolicyChanged = viewModel::setNetworkPolicy,
        modifier = modifier,
    )
}

/**
 * Stateless screen: everything it shows comes from uiState and every interaction goes out through
 * a callback, so it can be previewed or tested with a hand-built state.
 */
@Composable
fun OfflineMapsScreen(
    uiState: OfflineMapsUiState,
    onBackClick: () -> Unit,
    onRefresh: () -> Unit,
    onDownload: (String) -> Unit,
    onPause: (String) -> Unit,
    onResume: (String) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSyncDynamicData: (String) -> Unit,
    onAutomaticUpdatesChanged: (Boolean) -> Unit,
    onNetworkPolicyChanged: (OfflineUpdateNetworkPolicy) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The safeDrawing insets keep the list clear of system bars and cutouts, and the content
    // padding and item spacing come from the design system's spacing scale.
    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(NextLimitSpacing.space24),
        verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space16),
    ) {
        // Header and description share one lazy item, so they always scroll together.
        item {
            SettingsScreenHeader(
                title = stringResource(R.string.offline_maps_title),
                onBackClick = onBackClick,
            )
            Text(
                text = stringResource(R.string.offline_maps_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.body,
            )
        }

        item {
            UpdatePreferences(
                enabled = uiState.automaticUpdatesEnabled,
                policy = uiState.networkPolicy,
                onEnabledChanged = onAutomaticUpdatesChanged,
                onPolicyChanged = onNetworkPolicyChanged,
            )
        }

        // The error row is emitted only while the state flags an error, and its retry button calls
        // the same refresh callback the view model exposes.
        if (uiState.error) {
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
                ) {
                    Text(
                        text = stringResource(R.string.offline_maps_error),
                        color = MaterialTheme.colorScheme.error,
                    )
                    OutlinedButton(onClick = onRefresh) {
                        Text(stringResource(R.string.offline_maps_retry))
                    }
                }
            }
        }

        // Lazy list keys must be unique. Catalog ids are deduplicated by associateBy and legacy
        // rows exclude any id present in the catalog, so the two groups never share an id.
        items(uiState.regions, key = { it.id }) { region ->
            OfflineRegionCard(
                region = region,
                onDownload = { onDownload(region.id) },
                onPause = { onPause(region.id) },
                onResume = { onResume(region.id) },
                onCancel = { onCancel(region.id) },
                onDelete = { onDelete(region.id) },
                onSyncDynamicData = { onSyncDynamicData(region.id) },
            )
        }

        // The attribution caption is the last item, below every region card.
        item {
            Text(
                text = stringResource(R.string.offline_maps_attribution),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption,
            )
        }
    }
}

/**
 * Controls for automatic updates: a switch for the on/off flag and two chips acting as a single
 * choice of network policy, each calling back with the new value rather than changing any state
 * locally.
 */
@Composable
private fun UpdatePreferences(
    enabled: Boolean,
    policy: OfflineUpdateNetworkPolicy,
    onEnabledChanged: (Boolean) -> Unit,
    onPolicyChanged: (OfflineUpdateNetworkPolicy) -> Unit,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(NextLimitSpacing.space16),
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space12),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = stringResource(R.string.offline_maps_auto_update),
                        style = NextLimitTypography.body,
                    )
                    Text(
                        text = stringResource(R.string.offline_maps_auto_update_description),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = NextLimitTypography.caption,
                    )
                }
                Switch(
                    checked = enabled,
                    onCheckedChange = onEnabledChanged,
                )
            }

            Row(horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8)) {
                // Exactly one chip shows as selected because selection is derived from the single
                // policy value; tapping the already selected chip sends the same policy again.
                FilterChip(
                    selected = policy == OfflineUpdateNetworkPolicy.WIFI_ONLY,
                    onClick = { onPolicyChanged(OfflineUpdateNetworkPolicy.WIFI_ONLY) },
                    label = { Text(stringResource(R.string.offline_maps_wifi_only)) },
                )
                FilterChip(
                    selected = policy == OfflineUpdateNetworkPolicy.WIFI_AND_MOBILE,
                    onClick = { onPolicyChanged(OfflineUpdateNetworkPolicy.WIFI_AND_MOBILE) },
                    label = { Text(stringResource(R.string.offline_maps_all_networks)) },
                )
            }
        }
    }
}

/**
 * Card for one region; the callbacks already carry the region id, so the card only decides which
 * of them to offer for the current lifecycle.
 */
@Composable
private fun OfflineRegionCard(
    region: OfflineRegionUiState,
    onDownload: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onCancel: () -> Unit,
    onDelete: () -> Unit,
    onSyncDynamicData: () -> Unit,
) {
    ElevatedCard(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(NextLimitSpacing.space16),
            verticalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
        ) {
            Text(
                text = region.name,
                style = NextLimitTypography.roadName,
            )
            Text(
                text = region.statusLabel(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = NextLimitTypography.caption,
            )

            // The progress bar appears only for lifecycles where activeProgressFraction returns a
            // value; for example, INSTALLED, UPDATE_AVAILABLE and FAILED get none.
            region.activeProgressFraction()?.let { progress ->
                LinearProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            Row(
                horizontalArrangement = Arrangement.spacedBy(NextLimitSpacing.space8),
            ) {
                // The buttons offered depend only on the lifecycle. Update and retry both reuse
                // onDownload, so the view model's download call has to handle a region that is
                // already installed or has failed.
                when (region.lifecycle) {
                    OfflineMapLifecycle.NOT_INSTALLED -> {
                        Button(onClick = onDownload) {
                            Text(stringResource(R.string.offline_maps_download))
                        }
                    }
                    // Any active stage, including a queued one, offers pause and cancel.
                    OfflineMapLifecycle.QUEUED,
                    OfflineMapLifecycle.DOWNLOADING,
                    OfflineMapLifecycle.VERIFYING,
                    OfflineMapLifecycle.INSTALLING,
                    OfflineMapLifecycle.INDEXING -> {
                        Button(onClick = onPause) {
                            Text(stringResource(R.string.offline_maps_pause))
                        }
                        OutlinedButton(onClick = onCancel) {
                            Text(stringResource(R.string.offline_maps_cancel))
                        }
                    }
                    // A paused region can be resumed or cancelled but not deleted from here.
                    OfflineMapLifecycle.PAUSED -> {
                        Button(onClick = onResume) {
                            Text(stringResource(R.string.offline_maps_resume))
                        }
                        OutlinedButton(onClick = onCancel) {
                            Text(stringResource(R.string.offline_maps_cancel))
                        }
                    }
                    OfflineMapLifecycle.UPDATE_AVAILABLE -> {
                        Button(onClick = onDownload) {
                            Text(stringResource(R.string.offline_maps_update))
                        }
                        OutlinedButton(onClick = onDelete) {
                            Text(stringResource(R.string.offline_maps_delete))
                        }
                    }
                    OfflineMapLifecycle.INSTALLED -> {
                        OutlinedButton(onClick = onDelete) {
                            Text(stringResource(R.string.offline_maps_delete))
                        }
                    }
                    // Delete appears on a failed region only when a previous version is still
                    // installed, since otherwise there is nothing on disk to remove.
                    OfflineMapLifecycle.FAILED -> {
                        Button(onClick = onDownload) {
                            Text(stringResource(R.string.offline_maps_retry))
                        }
                        if (region.installedVersion != null) {
                            OutlinedButton(onClick = onDelete) {
                                Text(stringResource(R.string.offline_maps_delete))
                            }
                        }
                    }
                }
            }

            // Dynamic-data sync is offered for any region with an installed version, whatever its
            // current lifecycle, even during an update download.
            if (region.installedVersion != null) {
                OutlinedButton(
                    onClick = onSyncDynamicData,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(stringResource(R.string.offline_maps_sync_dynamic))
                }
            }
        }
    }
}

/**
 * Branch order matters: PAUSED is tested against installation progress first, then indexing stage,
 * then falls back to download progress. NOT_INSTALLED and any other unlisted lifecycle reach the
 * final branch, which shows the catalog version and size. Example: DOWNLOADING with 52,428,800 of
 * 104,857,600 bytes yields 50 percent, "50.0 MB" and "100.0 MB".
 */
@Composable
private fun OfflineRegionUiState.statusLabel(): String =
    when {
        lifecycle == OfflineMapLifecycle.UPDATE_AVAILABLE ->
            stringResource(R.string.offline_maps_update_size, formatBytes(downloadSizeBytes ?: sizeBytes ?: 0))
        lifecycle == OfflineMapLifecycle.INSTALLED ->
            stringResource(R.string.offline_maps_up_to_date, installedVersion.orEmpty())
        lifecycle == OfflineMapLifecycle.DOWNLOADING ->
            stringResource(
                R.string.offline_maps_downloading_progress,
                downloadProgressPercent(),
                formatBytes(downloadedBytes),
                formatBytes(totalBytes ?: 0L),
            )
        lifecycle == OfflineMapLifecycle.VERIFYING ->
            stringResource(R.string.offline_maps_verifying)
        lifecycle == OfflineMapLifecycle.INSTALLING ->
            stringResource(R.string.offline_maps_installing, installationProgressPercent ?: 0)
        lifecycle == OfflineMapLifecycle.INDEXING ->
            indexingStatusLabel()
        lifecycle == OfflineMapLifecycle.QUEUED ->
            stringResource(R.string.offline_maps_queued)
        // A non-null installation percent marks a pause during installation, so it takes
        // precedence over indexing and download progress.
        lifecycle == OfflineMapLifecycle.PAUSED && installationProgressPercent != null ->
            stringResource(R.string.offline_maps_installing_paused, installationProgressPercent)
        lifecycle == OfflineMapLifecycle.PAUSED && indexingStage != null ->
            stringResource(R.string.offline_maps_indexing_paused, indexingProgressPercent ?: 0)
        lifecycle == OfflineMapLifecycle.PAUSED ->
            stringResource(R.string.offline_maps_download_paused, downloadProgressPercent())
        lifecycle == OfflineMapLifecycle.FAILED && error == OfflineMapError.CHECKSUM_MISMATCH ->
            stringResource(R.string.offline_maps_checksum_invalid)
        lifecycle == OfflineMapLifecycle.FAILED && error == OfflineMapError.INSUFFICIENT_STORAGE ->
            stringResource(R.string.offline_maps_storage_insufficient)
        lifecycle == OfflineMapLifecycle.FAILED ->
            stringResource(R.string.offline_maps_failed)
        else ->
            stringResource(R.string.offline_maps_available, version.orEmpty(), formatBytes(sizeBytes ?: 0L))
    }

/**
 * Chooses the text by indexing stage and treats a missing percent as 0; a null stage still gets a
 * generic indexing label.
 */
@Composable
private fun OfflineRegionUiState.indexingStatusLabel(): String {
    val percent = indexingProgressPercent ?: 0
    return when (indexingStage) {
        OfflineIndexingStage.PREPARING_NODES ->
            stringResource(R.string.offline_maps_indexing_nodes, percent)
        OfflineIndexingStage.BUILDING_ROADS ->
            stringResource(R.string.offline_maps_indexing_roads, percent)
        OfflineIndexingStage.FINALIZING ->
            stringResource(R.string.offline_maps_indexing_finalizing, percent)
        null ->
            stringResource(R.string.offline_maps_indexing, percent)
    }
}

/**
 * Returns null when no bar should be drawn. QUEUED shows an empty bar, VERIFYING keeps the
 * download fraction, and PAUSED resumes the bar of whichever stage the label logic would name,
 * using the same precedence as statusLabel.
 */
fun OfflineRegionUiState.activeProgressFraction(): Float? =
    when (lifecycle) {
        OfflineMapLifecycle.QUEUED -> 0f
        OfflineMapLifecycle.DOWNLOADING,
        OfflineMapLifecycle.VERIFYING -> downloadProgressFraction()
        OfflineMapLifecycle.INSTALLING -> installationProgressFraction()
        OfflineMapLifecycle.INDEXING -> indexingProgressFraction()
        OfflineMapLifecycle.PAUSED -> when {
            installationProgressPercent != null -> installationProgressFraction()
            indexingStage != null -> indexingProgressFraction()
            else -> downloadProgressFraction()
        }
        else -> null
    }

/**
 * An unknown or non-positive total gives 0 instead of dividing by zero, and the ratio is clamped,
 * so 150 of 100 bytes reports 1.0.
 */
private fun OfflineRegionUiState.downloadProgressFraction(): Float {
    val total = totalBytes?.takeIf { it > 0L } ?: return 0f
    return (downloadedBytes.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
}

/**
 * Truncates rather than rounds, so a fraction of 0.999 shows as 99 percent and reaches 100 only at
 * completion.
 */
private fun OfflineRegionUiState.downloadProgressPercent(): Int =
    (downloadProgressFraction() * 100).toInt().coerceIn(0, 100)

/**
 * Converts a 0 to 100 percent into a fraction and clamps it, so 45 gives 0.45, a missing value
 * gives 0 and 120 gives 1.
 */
private fun OfflineRegionUiState.indexingProgressFraction(): Float =
    ((indexingProgressPercent ?: 0) / 100f).coerceIn(0f, 1f)

/**
 * Same conversion as indexing: a missing installation percent counts as 0 and values outside 0 to
 * 100 are clamped.
 */
private fun OfflineRegionUiState.installationProgressFraction(): Float =
    ((installationProgressPercent ?: 0) / 100f).coerceIn(0f, 1f)

/**
 * Builds a name in the given locale from the package's country codes, e.g. ["DE","AT"] in English
 * gives "Germany / Austria", keeping the catalog order of the codes.
 */
fun localizedPackageName(offlinePackage: OfflinePackage, locale: Locale): String {
    // getDisplayCountry returns the code itself when it has no name for it, so a blank result or
    // one equal to the code counts as missing.
    val names = offlinePackage.iso3166_1.mapNotNull { code ->
        val name = Locale.Builder().setRegion(code).build().getDisplayCountry(locale)
        name.takeIf { it.isNotBlank() && it != code }
    }
    // Fall back to the catalog name unless every country code has a display name.
    return names.takeIf { it.size == offlinePackage.iso3166_1.size }
        ?.joinToString(" / ")
        ?: offlinePackage.name
}

/**
 * Uses binary units with one decimal: 1023 gives "1023 B", 1536 gives "1.5 KB" and 1,073,741,824
 * gives "1.0 GB". format uses the default locale, so the decimal separator can be a comma, and
 * negative values fall through to the plain byte form.
 */
fun formatBytes(bytes: Long): String =
    when {
        // The thresholds are checked from largest to smallest, so each value takes the biggest
        // unit it reaches.
        bytes >= BYTES_PER_GIBIBYTE -> "%.1f GB".format(bytes.toDouble() / BYTES_PER_GIBIBYTE)
        bytes >= BYTES_PER_MEBIBYTE -> "%.1f MB".format(bytes.toDouble() / BYTES_PER_MEBIBYTE)
        bytes >= BYTES_PER_KIBIBYTE -> "%.1f KB".format(bytes.toDouble() / BYTES_PER_KIBIBYTE)
        else -> "$bytes B"
    }

/**
 * 1024 bytes per KB, giving 1,048,576 per MB and 1,073,741,824 per GB below; these match the unit
 * labels used by formatBytes.
 */
private const val BYTES_PER_KIBIBYTE = 1024L
private const val BYTES_PER_MEBIBYTE = BYTES_PER_KIBIBYTE * 1024L
private const val BYTES_PER_GIBIBYTE = BYTES_PER_MEBIBYTE * 1024L
