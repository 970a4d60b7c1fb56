/*
 * Thrown when the junction node count is too large for the optimized index.
 */
package com.valdario.nextlimit.provider.osm.storage

internal class JunctionIndexTooLargeException(
    count: Long,
) : OptimizedNodeIndexUnavailableException("Too many junction nodes for the optimized index: $count")
