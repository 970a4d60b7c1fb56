package com.valdario.nextlimit.core.model

/** Why a region's download or installation failed. */
enum class OfflineMapError {
    NETWORK,
    INSUFFICIENT_STORAGE,
    CHECKSUM_MISMATCH,
    INVALID_DATASET,
    UNKNOWN,
}
