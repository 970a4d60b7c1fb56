/*
 * Bounded least-recently-used cache of resolved speed limits. Because reads in get also refresh
 * recency, set evicts the least recently used entries.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.SpeedLimitInfo

internal class ResolutionCache(private val maximumSize: Int) {
    // Access-ordered, so the first entry is always the least recently used one.
    private val values = LinkedHashMap<ResolutionKey, SpeedLimitInfo>(maximumSize, 0.75f, true)

    operator fun get(key: ResolutionKey): SpeedLimitInfo? = values[key]

    operator fun set(key: ResolutionKey, value: SpeedLimitInfo) {
        values[key] = value
        // With maximumSize 0, the loop removes the entry just inserted too.
        while (values.size > maximumSize) {
            values.remove(values.entries.first().key)
        }
    }

    fun clear() {
        values.clear()
    }
}
