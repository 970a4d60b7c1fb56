/*
 * Open base for failures that rule out the optimized node index.
 */
package com.valdario.nextlimit.provider.osm.storage

public open class OptimizedNodeIndexUnavailableException(
    message: String,
) : IllegalStateException(message)
