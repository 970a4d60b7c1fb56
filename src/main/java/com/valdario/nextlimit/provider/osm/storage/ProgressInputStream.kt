/*
 * Wraps a file stream and counts every byte read or skipped. It reports the running total through
 * `onBytesRead` once at least `reportStepBytes` have passed since the last report. Reaching end of
 * stream forces a report. Reported totals are capped at `totalBytes`.
 */
package com.valdario.nextlimit.provider.osm.storage

import java.io.FileInputStream
import java.io.FilterInputStream
import kotlin.math.max

internal class ProgressInputStream(
    input: FileInputStream,
    private val totalBytes: Long,
    private val onBytesRead: (Long) -> Unit,
) : FilterInputStream(input) {
    private var bytesRead = 0L
    private var lastReportedBytes = 0L
    /**
     * For a 100 MiB file the step is about 1 MiB; any file under 25 MiB uses the 256 KiB floor.
     */
    private val reportStepBytes = max(totalBytes / 100, MINIMUM_PROGRESS_STEP_BYTES)

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            recordBytes(1)
        } else {
            // A -1 result means end of stream, so the final total is reported even if it is below
            // one step.
            report(force = true)
        }
        return value
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        length: Int,
    ): Int {
        val count = super.read(buffer, offset, length)
        if (count > 0) {
            recordBytes(count.toLong())
        } else {
            // A count of 0 or -1 forces a report of the unchanged total.
            report(force = true)
        }
        return count
    }

    override fun skip(byteCount: Long): Long {
        val count = super.skip(byteCount)
        // Skipped bytes count toward progress but never force a report.
        recordBytes(count)
        return count
    }

    private fun recordBytes(count: Long) {
        bytesRead += count
        report(force = false)
    }

    private fun report(force: Boolean) {
        if (!force && bytesRead - lastReportedBytes < reportStepBytes) return
        lastReportedBytes = bytesRead
        // This cap keeps the tracker's input within the declared size.
        onBytesRead(bytesRead.coerceAtMost(totalBytes))
    }

    private companion object {
        const val MINIMUM_PROGRESS_STEP_BYTES = 256L * 1024L
    }
}
