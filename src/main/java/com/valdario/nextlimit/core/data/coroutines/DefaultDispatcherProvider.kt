/*
 * Hands out the coroutine dispatchers behind DispatcherProvider, one for each of main, io and
 * default.
 */
package com.valdario.nextlimit.core.data.coroutines

import com.valdario.nextlimit.core.domain.DispatcherProvider

import javax.inject.Inject

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class DefaultDispatcherProvider @Inject constructor() : DispatcherProvider {
    /**
     * Main.immediate runs work at once when the caller is already on the main thread, instead of
     * posting it to the queue.
     */
    override val main: CoroutineDispatcher = Dispatchers.Main.immediate
    override val io: CoroutineDispatcher = Dispatchers.IO
    override val default: CoroutineDispatcher = Dispatchers.Default
}
