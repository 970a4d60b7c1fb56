/*
 * Keeps community road reports as one JSON list in a file under app storage. Each read and write
 * runs on the IO dispatcher while holding a single mutex, so the read-modify-write in submit never
 * interleaves. Writes go to a staging file, which then replaces the target.
 */
package com.valdario.nextlimit.core.data.road

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.valdario.nextlimit.core.domain.CommunityReportRepository
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.CommunityReportStatus
import com.valdario.nextlimit.core.model.CommunityRoadReport
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class FileCommunityReportRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val dispatchers: DispatcherProvider,
) : CommunityReportRepository {
    private val file = File(context.filesDir, COMMUNITY_REPORT_FILE)
    private val mutex = Mutex()

    override suspend fun submit(report: CommunityRoadReport): CommunityRoadReport = withContext(dispatchers.io) {
        mutex.withLock {
            val stored = report.copy(status = CommunityReportStatus.PENDING)
            // A report whose id is already stored replaces the old entry and moves to the end; its
            // status is always reset to PENDING.
            writeReports(readReports().filterNot { it.id == report.id } + stored)
            stored
        }
    }

    override suspend fun pending(): List<CommunityRoadReport> = withContext(dispatchers.io) {
        mutex.withLock { readReports().filter { it.status == CommunityReportStatus.PENDING } }
    }

    private fun readReports(): List<CommunityRoadReport> {
        if (!file.isFile) return emptyList()
        val type = object : TypeToken<List<CommunityRoadReport>>() {}.type
        // An unreadable or malformed file counts as empty, so the next submit overwrites it with
        // only the new report.
        return runCatching { dynamicRoadDataGson.fromJson<List<CommunityRoadReport>>(file.readText(), type) }
            .getOrDefault(emptyList())
    }

    private fun writeReports(reports: List<CommunityRoadReport>) {
        // The file path includes subfolders, which must exist before the staging file is written.
        file.parentFile?.mkdirs()
        val staging = File(file.parentFile, "${file.name}.staging")
        staging.writeText(dynamicRoadDataGson.toJson(reports))
        // Fall back to copying when the staging file cannot be renamed over the target.
        val replaced = staging.renameTo(file) || run {
            // In this branch the result depends on whether delete succeeds; a failed copy throws
            // instead.
            staging.copyTo(file, overwrite = true)
            staging.delete()
        }
        check(replaced) { "Unable to persist pending community reports" }
    }
}
