/*
 * Models a catalog fetch as modified, not modified or unavailable.
 */
package com.valdario.nextlimit.core.data.offline

internal sealed interface CatalogFetchResult {
    /**
     * The only outcome that carries a payload; either validator may be null.
     */
    data class Modified(
        val payload: String,
        val etag: String?,
        val lastModified: String?
    ) : CatalogFetchResult

    data object NotModified : CatalogFetchResult
    data object Unavailable : CatalogFetchResult
}
