/*
 * Formatting helper and list caps shared by the debug logger; values print with two decimals, so
 * 3.14159 becomes 3.14.
 */
@file:JvmName("OsmDebugLoggerKt")

package com.valdario.nextlimit.provider.osm.debug

internal fun Double.asLogValue(): String = "%.2f".format(this)

internal const val LOG_TAG = "NextLimitOsm"

internal const val MAXIMUM_LOGGED_CANDIDATES = 5

internal const val MAXIMUM_LOGGED_CHANGES = 3
