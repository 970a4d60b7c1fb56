/*
 * Picks which package brings a device to the manifest's version. It uses a diff that starts at the
 * installed version when one is smaller than the full package. Otherwise it falls back to the full
 * package.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.OfflineDatasetDiff
import com.valdario.nextlimit.core.model.OfflineDatasetManifest

class OfflineDatasetPlanner {
    fun plan(
        manifest: OfflineDatasetManifest,
        installedVersion: String?,
    ): OfflineDatasetPackagePlan {
        // Smallest diff from the installed version, used only if it beats the full package.
        val diff = manifest.diffs
            .asSequence()
            .filter { it.fromVersion == installedVersion }
            .minByOrNull { it.sizeBytes }
            ?.takeIf { it.sizeBytes < manifest.sizeBytes }

        // Diff is null when no diff starts at installedVersion, when installedVersion is null, or
        // when no diff is strictly smaller than the full package. For example, with a full size of
        // 500 and matching diffs of 300 and 200, the 200 diff wins.
        if (diff == null) {
            return OfflineDatasetPackagePlan(
                packageUrl = manifest.packageUrl,
                sizeBytes = manifest.sizeBytes,
                checksumSha256 = manifest.checksumSha256,
                isDiff = false,
            )
        }

        // Only this branch sets fromVersion, so isDiff true always comes with a non-null
        // fromVersion.
        return OfflineDatasetPackagePlan(
            packageUrl = diff.packageUrl,
            sizeBytes = diff.sizeBytes,
            checksumSha256 = diff.checksumSha256,
            isDiff = true,
            fromVersion = diff.fromVersion,
        )
    }
}
