/*
 * Thrown when a node id is not larger than the one before it.
 */
package com.valdario.nextlimit.provider.osm.storage

public class NonMonotonicNodeIdsException(
    previousId: Long,
    currentId: Long,
) : OptimizedNodeIndexUnavailableException("PBF node ids are not sorted: $previousId then $currentId")
