package com.valdario.nextlimit.core.model

/** The pass of the road index build that an import is in. */
enum class OfflineIndexingStage {
    PREPARING_NODES,
    BUILDING_ROADS,
    FINALIZING,
}
