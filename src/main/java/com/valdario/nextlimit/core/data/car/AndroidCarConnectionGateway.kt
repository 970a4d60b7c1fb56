/*
 * Exposes a LiveData of car connection type codes as a Flow. Each collector observes the LiveData
 * on the main thread.
 */
package com.valdario.nextlimit.core.data.car

import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import kotlinx.coroutines.flow.Flow

internal class AndroidCarConnectionGateway(
    private val connectionType: LiveData<Int>,
) : CarConnectionGateway {

    override fun connectionTypes(): Flow<Int> =
        connectionType.asFlow()
}
