// A stand-in for the offline map data server (https://maps.example/osm/public-osm/data/), for
// local runs and tests; the real server cannot be had. Not part of the app. It serves, over HTTPS
// with a self-signed certificate, catalog.json built from the package files in its data folder,
// the packages (with Range) and their sha256 files. Its own region package FR-TEST.osm.pbf is
// converted at start from stubs/data/fictional-network.osm. Started by
// stubs/start-offline-data-server.sh; arguments: [port=443] [state folder=target/stub] [.osm file].
package stubs

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import crosby.binary.file.BlockOutputStream
import crosby.binary.osmosis.OsmosisSerializer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.openstreetmap.osmosis.xml.common.CompressionMethod
import org.openstreetmap.osmosis.xml.v0_6.XmlReader

private const val HOST = "maps.example"
private const val BASE_PATH = "/osm/public-osm/data/"
private const val REGION_ID = "FR-TEST"
private const val PASSWORD = "changeit"
private val PACKAGE_ID = Regex("^[A-Z0-9][A-Z0-9-]{1,31}$")
private val RANGE = Regex("^bytes=([0-9]+)-([0-9]*)$")
private val VERSION_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd.HHmmss").withZone(ZoneOffset.UTC)

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 443
    val state = File(args.getOrNull(1) ?: "target/stub").absoluteFile
    val osm = File(args.getOrNull(2) ?: "stubs/data/fictional-network.osm")
    val packages = File(state, "data/packages").apply { mkdirs() }
    val trustStore = File(state, "truststore.p12")
    val keyStore = File(state, "server.p12")
    // Kept across starts, so a second start cannot change the certificate of a running server.
    if (!trustStore.isFile || !keyStore.isFile) createCertificate(state, keyStore, trustStore)

    // Binding first: when the port is taken nothing else here is touched.
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    server.httpsConfigurator = HttpsConfigurator(sslContext(keyStore))
    writePbf(osm, File(packages, "$REGION_ID.osm.pbf"))
    // With jdk.net.hosts.file a JVM resolves only the names listed, so its own names are kept.
    File(state, "hosts").writeText(
        "${InetAddress.getLoopbackAddress().hostAddress} $HOST localhost ${InetAddress.getLocalHost().hostName}\n"
    )
    server.createContext(BASE_PATH) { exchange ->
        try {
            handle(exchange, packages)
        } finally {
            exchange.close()
        }
    }
    server.executor = Executors.newCachedThreadPool()
    server.start()
    File(state, "server.pid").writeText("${ProcessHandle.current().pid()}\n")
    println("Offline data stand-in on https://$HOST:$port$BASE_PATH serving $packages")
}

private fun createCertificate(state: File, keyStore: File, trustStore: File) {
    val certificate = File(state, "server.pem")
    listOf(keyStore, trustStore, certificate).forEach(File::delete)
    keytool("-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
        "-dname", "CN=$HOST", "-ext", "SAN=dns:$HOST", "-keystore", keyStore.path,
        "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD)
    keytool("-exportcert", "-rfc", "-alias", HOST, "-keystore", keyStore.path,
        "-storepass", PASSWORD, "-file", certificate.path)
    keytool("-importcert", "-noprompt", "-alias", HOST, "-file", certificate.path,
        "-keystore", trustStore.path, "-storetype", "PKCS12", "-storepass", PASSWORD)
}

private fun keytool(vararg arguments: String) {
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(listOf(keytool) + arguments).inheritIO().start()
    check(process.waitFor() == 0) { "keytool ${arguments.first()} failed" }
}

private fun sslContext(keyStore: File): SSLContext {
    val keys = KeyStore.getInstance("PKCS12")
    keyStore.inputStream().use { keys.load(it, PASSWORD.toCharArray()) }
    val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    managers.init(keys, PASSWORD.toCharArray())
    return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
}

/** The package keeps the .osm file's time, so its release only changes when the .osm does. */
private fun writePbf(osm: File, target: File) {
    val partial = File(target.parentFile, ".${target.name}.part")
    // The .osm has no user, changeset or version metadata: none is written.
    val serializer = OsmosisSerializer(BlockOutputStream(partial.outputStream())).apply { configOmit(true) }
    XmlReader(osm, false, CompressionMethod.None).apply { setSink(serializer) }.run()
    partial.setLastModified(osm.lastModified())
    Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

private fun handle(exchange: HttpExchange, packages: File) {
    val name = exchange.requestURI.path.removePrefix(BASE_PATH)
    val file = name.removePrefix("packages/")
    when {
        exchange.requestMethod != "GET" -> exchange.sendResponseHeaders(405, -1)
        name == "catalog.json" -> sendCatalog(exchange, packages)
        !name.startsWith("packages/") || '/' in file || file.startsWith(".") ->
            exchange.sendResponseHeaders(404, -1)
        file.endsWith(".sha256") && File(packages, file.removeSuffix(".sha256")).isFile -> {
            val packageFile = File(packages, file.removeSuffix(".sha256"))
            val body = "${sha256(packageFile.inputStream())}  ${packageFile.name}\n"
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            send(exchange, 200, body.toByteArray())
        }
        File(packages, file).isFile -> sendPackage(exchange, File(packages, file))
        else -> exchange.sendResponseHeaders(404, -1)
    }
    println("${exchange.requestMethod} ${exchange.requestURI} -> ${exchange.responseCode}")
}

/** Package files the catalog can name: `<ID>.osm.pbf` or `<ID>.sqlite.gz`, ID starting with its country. */
private fun packageFiles(packages: File): List<File> =
    packages.listFiles().orEmpty().filter { file ->
        val id = file.name.substringBefore('.')
        file.isFile && file.length() > 0 && PACKAGE_ID.matches(id) && id.take(2).all { it in 'A'..'Z' } &&
            (file.name == "$id.osm.pbf" || file.name == "$id.sqlite.gz")
    }.sortedBy(File::getName)

private fun sendCatalog(exchange: HttpExchange, packages: File) {
    val files = packageFiles(packages)
    val entries = files.map { file ->
        val sha256 = sha256(file.inputStream())
        val modified = Instant.ofEpochMilli(file.lastModified()).truncatedTo(ChronoUnit.SECONDS)
        val id = file.name.substringBefore('.')
        linkedMapOf<String, Any>(
            "id" to id, "name" to id, "iso3166_1" to listOf(id.take(2)), "file" to file.name,
            "checksumFile" to "${file.name}.sha256", "size" to file.length(),
            "generatedAt" to modified.toString(),
            // Sorts by time, and differs whenever the content does.
            "version" to "${VERSION_FORMAT.format(modified)}-${sha256.take(8)}",
        ).apply {
            if (file.name.endsWith(".sqlite.gz")) {
                putAll(listOf("format" to "nextlimit_sqlite", "compression" to "gzip", "schemaVersion" to 2,
                    "installedSize" to GZIPInputStream(file.inputStream()).use { it.transferTo(OutputStream.nullOutputStream()) }))
            } else {
                putAll(listOf("format" to "osm_pbf", "compression" to "none"))
            }
        }
    }
    // The folder's time moves when a package is added or removed.
    val lastModified = Instant.ofEpochMilli((files + packages).maxOf(File::lastModified)).truncatedTo(ChronoUnit.SECONDS)
    val catalog = mapOf("version" to 1, "region" to "test", "generatedAt" to lastModified.toString(),
        "count" to entries.size, "packages" to entries)
    val body = Gson().toJson(catalog).toByteArray()
    val etag = "\"${sha256(body.inputStream()).take(32)}\""
    exchange.responseHeaders.add("ETag", etag)
    exchange.responseHeaders.add("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(lastModified.atZone(ZoneOffset.UTC)))
    exchange.responseHeaders.add("Content-Type", "application/json")
    val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
    val ifModifiedSince = exchange.requestHeaders.getFirst("If-Modified-Since")
    val notModified = if (ifNoneMatch != null) {
        ifNoneMatch.split(',').any { it.trim() == etag || it.trim() == "*" }
    } else {
        ifModifiedSince != null && runCatching {
            !lastModified.isAfter(ZonedDateTime.parse(ifModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant())
        }.getOrDefault(false)
    }
    if (notModified) exchange.sendResponseHeaders(304, -1) else send(exchange, 200, body)
}

/** `Range: bytes=N-` or `bytes=N-M` gives 206; anything else the whole file. */
private fun sendPackage(exchange: HttpExchange, file: File) {
    val size = file.length()
    val range = exchange.requestHeaders.getFirst("Range")?.let { RANGE.matchEntire(it.trim()) }
    val start = range?.groupValues?.get(1)?.toLongOrNull() ?: 0L
    val end = minOf(range?.groupValues?.get(2)?.toLongOrNull() ?: (size - 1), size - 1)
    exchange.responseHeaders.add("Accept-Ranges", "bytes")
    exchange.responseHeaders.add("Content-Type", "application/octet-stream")
    if (range != null && (start >= size || end < start)) {
        exchange.responseHeaders.add("Content-Range", "bytes */$size")
        exchange.sendResponseHeaders(416, -1)
        return
    }
    if (range != null) exchange.responseHeaders.add("Content-Range", "bytes $start-$end/$size")
    // Length 0 would mean chunked to HttpServer; -1 is an empty body.
    exchange.sendResponseHeaders(if (range != null) 206 else 200, (end - start + 1).takeIf { it > 0 } ?: -1)
    file.inputStream().use { input ->
        input.skipNBytes(start)
        exchange.responseBody.write(input.readNBytes((end - start + 1).toInt()))
    }
}

private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
    exchange.sendResponseHeaders(status, body.size.toLong())
    exchange.responseBody.write(body)
}

private fun sha256(input: InputStream): String {
    val digest = MessageDigest.getInstance("SHA-256")
    DigestInputStream(input, digest).use { it.transferTo(OutputStream.nullOutputStream()) }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
