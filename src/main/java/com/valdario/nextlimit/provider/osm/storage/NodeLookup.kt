/*
 * Resolves node ids to located nodes; close releases the lookup's resources.
 */
package com.valdario.nextlimit.provider.osm.storage

import java.io.Closeable

internal interface NodeLookup : Closeable {
    fun locate(nodeIds: List<Long>): List<LocatedNode>
}
