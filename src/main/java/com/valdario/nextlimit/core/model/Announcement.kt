/*
 * Holds one announcement's id, text and creation time, with an optional target limit and distance,
 * validated on construction so invalid instances cannot exist.
 */
package com.valdario.nextlimit.core.model

import java.time.Instant

data class Announcement(
    val id: String,
    val text: String,
    val createdAt: Instant,
    val targetSpeedLimit: SpeedLimit? = null,
    val distanceMeters: Int? = null,
) {
    init {
        require(id.isNotBlank()) { "id must not be blank" }
        require(text.isNotBlank()) { "text must not be blank" }

        // A null distance skips the check, and zero is accepted, but -1 throws
        // IllegalArgumentException.
        if (distanceMeters != null) {
            require(distanceMeters >= 0) { "distanceMeters must be null or positive" }
        }
    }
}
