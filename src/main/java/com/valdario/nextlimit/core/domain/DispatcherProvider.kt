/*
 * Exposes the main, default and IO coroutine dispatchers behind one interface.
 */
package com.valdario.nextlimit.core.domain

import kotlinx.coroutines.CoroutineDispatcher

interface DispatcherProvider {
    val main: CoroutineDispatcher
    val default: CoroutineDispatcher
    val io: CoroutineDispatcher
}
