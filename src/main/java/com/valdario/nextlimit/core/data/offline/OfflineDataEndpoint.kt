package com.valdario.nextlimit.core.data.offline

import java.net.URI

/**
 * Base address of the offline data server. The base URI always ends with a slash, so relative
 * paths resolved against it append rather than replace the last segment.
 */
data class OfflineDataEndpoint(val baseUrl: String) {
    val baseUri: URI = URI.create(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")

    init {
        require(baseUri.isAbsolute) { "Offline data endpoint must be absolute" }
    }
}
