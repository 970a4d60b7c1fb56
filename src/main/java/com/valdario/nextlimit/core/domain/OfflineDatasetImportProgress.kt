/*
 * Progress value whose constructor rejects percents outside 0..100 with IllegalArgumentException.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.OfflineIndexingStage

data class OfflineDatasetImportProgress(val stage: OfflineIndexingStage, val percent: Int) {
    init {
        require(percent in 0..100)
    }
}
