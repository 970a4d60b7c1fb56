package com.valdario.nextlimit.core.data.offline

import android.content.Context
import com.valdario.nextlimit.core.data.road.dynamicRoadDataGson
import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.model.OfflineCatalog
import com.valdario.nextlimit.core.model.OfflinePackage
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the region catalog of the offline data server. A refresh asks the server with the
 * validators of the cached copy; the catalog then comes from the server, else the cached copy,
 * else the one bundled with the app.
 */
@Singleton
class OfflineCatalogRepository @Inject constructor(
    @param:ApplicationContext private val context: Context,
    endpoint: OfflineDataEndpoint,
    private val dispatchers: DispatcherProvider,
) {
    private val urls = OfflineDataUrlFactory(endpoint)
    private val cacheFile = File(context.filesDir, CACHE_FILE)
    private val cacheMetadataFile = File(context.filesDir, CACHE_METADATA_FILE)
    /**
     * Refreshes run one at a time, so two refreshes never write the cache files at once.
     */
    private val mutex = Mutex()
    /**
     * Stays EMPTY until the first successful refresh, and until then resolvePackage throws for
     * every id.
     */
    private val mutableCatalog = MutableStateFlow(OfflineCatalog.EMPTY)

    val catalog: StateFlow<OfflineCatalog> = mutableCatalog.asStateFlow()

    /**
     * Throws IOException when neither the server, the cache nor the app has a valid catalog. A
     * payload that fails validation is not cached, so the previous copy stays in use.
     */
    suspend fun refresh(): OfflineCatalog = withContext(dispatchers.io) {
        mutex.withLock {
            // An unreadable or unparseable cache file counts as no cache.
            val cached = cacheFile.takeIf(File::isFile)
                ?.let { file -> runCatching { parseOfflineCatalog(file.readText()) }.getOrNull() }
            // Validators are only sent for a usable cached copy of this same catalog URL, so a 304
            // always has a copy to keep.
            val metadata = readCacheMetadata()
                .takeIf { cached != null && it.catalogUrl == urls.catalogUrl }
                ?: CatalogCacheMetadata()
            val remote = when (val result = fetchCatalog(metadata)) {
                is CatalogFetchResult.Modified -> parseOfflineCatalog(result.payload)?.also {
                    writeCache(result)
                }
                CatalogFetchResult.NotModified -> cached
                CatalogFetchResult.Unavailable -> null
            }
            // Preference order is server, then cache, then bundled asset. Example: with the server
            // unavailable and no cache, the bundled catalog is used.
            val selected = selectOfflineCatalog(remote, cached, bundledCatalog())
                ?: throw IOException("No offline catalog is available")
            // Updated only on success; when refresh throws, the previous catalog stays.
            mutableCatalog.value = selected
            selected
        }
    }

    /** Throws IllegalArgumentException when the current catalog has no package with this id. */
    fun resolvePackage(id: String): OfflinePackage =
        requireNotNull(catalog.value.packages.firstOrNull { it.id == id }) { "Unknown offline package" }

    fun packageUrl(offlinePackage: OfflinePackage): String = urls.packageUrl(offlinePackage.file)

    fun checksumUrl(offlinePackage: OfflinePackage): String =
        urls.checksumUrl(offlinePackage.checksumFile)

    /** Any failure to reach the server or a status other than 2xx or 304 counts as unavailable. */
    private fun fetchCatalog(metadata: CatalogCacheMetadata): CatalogFetchResult = try {
        val connection = URI.create(urls.catalogUrl).toURL().openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "GET"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            // Keeps the platform HTTP cache out, so only the conditional headers above can bring a
            // 304.
            connection.useCaches = false
            metadata.etag?.let { connection.setRequestProperty("If-None-Match", it) }
            metadata.lastModified?.let { connection.setRequestProperty("If-Modified-Since", it) }
            // Reading responseCode sends the request; an IOException from it counts as
            // unavailable.
            when (connection.responseCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> CatalogFetchResult.NotModified
                in 200..299 -> CatalogFetchResult.Modified(
                    payload = connection.inputStream.bufferedReader().use { it.readText() },
                    etag = connection.getHeaderField("ETag"),
                    lastModified = connection.getHeaderField("Last-Modified"),
                )
                else -> CatalogFetchResult.Unavailable
            }
        } finally {
            // In finally, so the connection is closed for every status and on failure.
            connection.disconnect()
        }
    } catch (_: IOException) {
        CatalogFetchResult.Unavailable
    }

    /**
     * Missing or corrupt metadata gives empty validators, which forces a full download.
     */
    private fun readCacheMetadata(): CatalogCacheMetadata = runCatching {
        dynamicRoadDataGson.fromJson(cacheMetadataFile.readText(), CatalogCacheMetadata::class.java)
    }.getOrNull() ?: CatalogCacheMetadata()

    private fun writeCache(result: CatalogFetchResult.Modified) {
        // The cache files sit in a subdirectory of filesDir, which may not exist yet.
        cacheFile.parentFile?.mkdirs()
        // An IOException while writing escapes refresh, even though the payload parsed.
        cacheFile.writeText(result.payload)
        cacheMetadataFile.writeText(
            dynamicRoadDataGson.toJson(
                CatalogCacheMetadata(urls.catalogUrl, result.etag, result.lastModified),
            ),
        )
    }

    /**
     * A missing or unreadable asset gives null rather than an exception.
     */
    private fun bundledCatalog(): OfflineCatalog? = runCatching {
        context.assets.open(BUNDLED_CATALOG_ASSET).bufferedReader().use { it.readText() }
    }.getOrNull()?.let(::parseOfflineCatalog)

    private companion object {
        const val CACHE_FILE = "osm/offline/catalog.json"
        const val CACHE_METADATA_FILE = "osm/offline/catalog-cache.json"
        const val BUNDLED_CATALOG_ASSET = "osm/catalog.json"
        // Applies separately to connecting and to each read.
        const val TIMEOUT_MILLIS = 15_000
    }
}
