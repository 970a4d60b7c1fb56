/*
 * Describes a downloadable region and, when known, its current manifest. Fields are checked on
 * construction.
 */
package com.valdario.nextlimit.core.model

data class OfflineRegion(
    val id: String,
    val name: String,
    val countryCode: String,
    val manifestUrl: String,
    val available: OfflineDatasetManifest? = null,
) {
    init {
        require(REGION_ID_PATTERN.matches(id))
        require(name.isNotBlank())
        require(COUNTRY_CODE_PATTERN.matches(countryCode))
        require(manifestUrl.isNotBlank())
        // A null manifest is allowed, but a present one must name this region's id.
        available?.let { require(it.region == id) }
    }
}
