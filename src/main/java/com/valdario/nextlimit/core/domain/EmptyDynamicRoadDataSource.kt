/*
 * Road data source whose flow holds DynamicRoadDataBundle.EMPTY; the mutable flow is exposed only
 * as StateFlow and nothing here updates it.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DynamicRoadDataBundle

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object EmptyDynamicRoadDataSource : DynamicRoadDataSource {
    override val current: StateFlow<DynamicRoadDataBundle> =
        MutableStateFlow(DynamicRoadDataBundle.EMPTY)
}
