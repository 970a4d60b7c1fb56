package com.valdario.nextlimit.core.model

/** Region and package ids: an upper-case letter or digit, then up to 31 of those or '-'. */
val REGION_ID_PATTERN = Regex("^[A-Z0-9][A-Z0-9-]{1,31}$")

/** ISO 3166-1 alpha-2 country codes. */
val COUNTRY_CODE_PATTERN = Regex("^[A-Z]{2}$")

private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

/** True for 64 hexadecimal digits. */
fun String.isSha256(): Boolean = SHA256_PATTERN.matches(this)

/** True for one plain path segment: not blank, no separator and no `..`. */
fun String.isSafeOfflineFileName(): Boolean =
    isNotBlank() && '/' !in this && '\\' !in this && ".." !in this
