/*
 * Settings shared by the road data workers: the input key, the retry limit and the accepted region
 * id format.
 */
package com.valdario.nextlimit.core.data.road

import kotlin.text.Regex

internal const val KEY_REGION_ID = "dynamic_region_id"

private const val BOOTSTRAP_WORK_NAME = "dynamic-road-data-bootstrap"

internal const val MAXIMUM_RETRIES = 3

private const val BACKOFF_MINUTES = 15L

private const val SYNC_INTERVAL_HOURS = 12L

/**
 * Allows 2 to 32 characters of uppercase letters, digits and hyphens, not starting with a hyphen;
 * "DE-BY" passes, "de" does not.
 */
internal val REGION_ID_PATTERN = Regex("^[A-Z0-9][A-Z0-9-]{1,31}$")
