/*
 * Suspends until the initialization deferred completes and returns its Boolean outcome.
 */
package com.valdario.nextlimit.core.data.speech

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitInitialization(initialization: CompletableDeferred<Boolean>): Boolean =
    initialization.await()
