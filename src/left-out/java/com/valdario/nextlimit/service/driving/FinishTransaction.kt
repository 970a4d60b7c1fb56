package com.valdario.nextlimit.service.driving

import kotlinx.coroutines.Job

// Gives focus back only if this transaction obtained it and is still the current one.
internal suspend fun AudioAnnouncementCoordinator.finishTransaction(
    progress: AudioAnnouncementCoordinator.TransactionProgress,
    submissionGeneration: Long,
    transaction: Job,
) {
    // A stale generation means a newer submission now owns focus; abandoning here would take it
    // away from that transaction.
    if (progress.focusGranted.get() && transactionState.isCurrent(submissionGeneration)) {
        audioFocusController.abandonFocus()
    }
    // Clearing runs whether or not focus was abandoned, so the state never keeps a finished job.
    transactionState.clear(transaction)
}
