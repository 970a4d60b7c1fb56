/*
 * Describes how one audio announcement ended, and every outcome reports whether speech had started
 * by then.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.DomainError

sealed interface AudioAnnouncementResult {
    val speechStarted: Boolean

    /**
     * Completed is fixed to speech having started.
     */
    data object Completed : AudioAnnouncementResult {
        override val speechStarted: Boolean = true
    }

    /**
     * Invalidated and FocusRejected are both fixed to speech not having started.
     */
    data object Invalidated : AudioAnnouncementResult {
        override val speechStarted: Boolean = false
    }

    data object FocusRejected : AudioAnnouncementResult {
        override val speechStarted: Boolean = false
    }

    /**
     * The remaining outcomes take speechStarted as a constructor value, so either case can be
     * reported.
     */
    data class FocusLost(override val speechStarted: Boolean) : AudioAnnouncementResult

    data class TimedOut(override val speechStarted: Boolean) : AudioAnnouncementResult
    data class Cancelled(override val speechStarted: Boolean) : AudioAnnouncementResult

    data class Failed(
        val error: DomainError,
        override val speechStarted: Boolean,
    ) : AudioAnnouncementResult
}
