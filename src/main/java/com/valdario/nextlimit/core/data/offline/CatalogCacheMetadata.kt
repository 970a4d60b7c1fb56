/*
 * Catalog URL with its ETag and Last-Modified values, all null by default.
 */
package com.valdario.nextlimit.core.data.offline

internal data class CatalogCacheMetadata(
    val catalogUrl: String? = null,
    val etag: String? = null,
    val lastModified: String? = null
)
