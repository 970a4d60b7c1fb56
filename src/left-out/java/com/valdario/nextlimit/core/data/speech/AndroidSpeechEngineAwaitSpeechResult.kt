/*
 * Suspends until the pending utterance's result is available, then returns it.
 */
package com.valdario.nextlimit.core.data.speech

import com.valdario.nextlimit.core.model.SpeechResult

private suspend fun awaitSpeechResult(pendingUtterance: AndroidSpeechEngine.PendingUtterance): SpeechResult =
    pendingUtterance.result.await()
