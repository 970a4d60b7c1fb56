/*
 * Downloads one region's dynamic bundle with an HTTPS GET and parses it with the same Gson
 * instance the file repository uses. `fetch` runs its steps in a fixed order: check configuration,
 * validate the id, build the URL, reject non-HTTPS, request, require a 2xx status, read the body
 * up to a size cap, then parse. Every failure surfaces as an exception, and the connection is
 * disconnected in all cases.
 */
package com.valdario.nextlimit.core.data.road

import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.DynamicRoadDataBundle
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import javax.inject.Inject
import kotlinx.coroutines.withContext

class HttpDynamicRoadDataRemoteSource @Inject constructor(
    private val endpoint: RoadDataEndpoint,
    private val dispatchers: DispatcherProvider
) : DynamicRoadDataRemoteSource {

    override suspend fun fetch(regionId: String): DynamicRoadDataBundle = withContext(dispatchers.io) {
        check(endpoint.isConfigured) { "Road-data endpoint is not configured" }
        require(REGION_ID_PATTERN.matches(regionId)) { "Invalid region id" }
        val encodedRegion = URLEncoder.encode(regionId, StandardCharsets.UTF_8.name())
        val uri = URI.create("${endpoint.baseUrl.trimEnd('/')}/v1/road-data/regions/$encodedRegion/dynamic")
        // Checked before any connection is opened, so a non-HTTPS base URL never causes network
        // traffic.
        require(uri.scheme == "https") { "Road-data endpoint must use HTTPS" }
        val connection = uri.toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = CONNECT_TIMEOUT_MILLIS
            connection.readTimeout = READ_TIMEOUT_MILLIS
            connection.setRequestProperty("Accept", "application/json")
            // Reading `responseCode` sends the request. A status such as 404 throws "Dynamic
            // road-data HTTP 404" before the body is read.
            val status = connection.responseCode
            check(status in 200..299) { "Dynamic road-data HTTP $status" }
            val payload = connection.inputStream.use(::readBounded)
            dynamicRoadDataGson.fromJson(payload, DynamicRoadDataBundle::class.java)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Buffers the whole body in memory and throws as soon as the running total passes the limit. A
     * body of exactly 10,485,760 bytes is accepted. Decoding happens once at the end, so multibyte
     * UTF-8 characters split across chunks stay intact.
     */
    private fun readBounded(input: InputStream): String {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(BUFFER_SIZE)
        var total = 0
        while (true) {
            val count = input.read(buffer)
            if (count < 0) break
            total += count
            check(total <= MAXIMUM_RESPONSE_BYTES) { "Dynamic road-data response is too large" }
            output.write(buffer, 0, count)
        }
        return output.toString(StandardCharsets.UTF_8.name())
    }
}

private const val BUFFER_SIZE = 8192

private const val CONNECT_TIMEOUT_MILLIS = 10_000

/**
 * 10 × 1024 × 1024 = 10,485,760 bytes.
 */
private const val MAXIMUM_RESPONSE_BYTES = 10 * 1024 * 1024

/**
 * Limits each wait for data, not the total download time.
 */
private const val READ_TIMEOUT_MILLIS = 20_000
