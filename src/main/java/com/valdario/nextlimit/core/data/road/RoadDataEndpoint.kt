/*
 * Holds the road-data server base URL. A blank URL means no endpoint is configured.
 */
package com.valdario.nextlimit.core.data.road

data class RoadDataEndpoint(val baseUrl: String) {
    val isConfigured: Boolean
        get() = baseUrl.isNotBlank()
}
