/*
 * Pairs a trace file's name with the fake location events parsed from it.
 */
package com.valdario.nextlimit.core.data.location

data class ParsedGpsTrace(
    val fileName: String,
    val events: List<FakeLocationEvent>
)
