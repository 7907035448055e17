/*
 * STAND-IN for the HTTPS release feed that ApkUpdate reads (the real one can't be had here). An HTTPS
 * server on 127.0.0.1 that serves /manifest.json for the APK file it is given, with the sha256 of
 * that file's bytes as they are when the server starts, and /app.apk with the file's bytes as they
 * are when asked. Its certificate, for localhost and 127.0.0.1, is made with the JDK's keytool when
 * it starts; [trustIt] makes this JVM's HTTPS connections trust it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

class UpdateFeedStub(private val apk: File, versionCode: Int, versionName: String, notes: String = "") {
    private val context: SSLContext
    private val server: HttpsServer

    val baseUrl: String get() = "https://127.0.0.1:${server.address.port}"
    val manifestUrl: String get() = "$baseUrl/manifest.json"

    init {
        val dir = Files.createTempDirectory("feed").toFile()
        val pass = UUID.randomUUID().toString()
        val store = File(dir, "feed.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val proc = ProcessBuilder(keytool, "-genkeypair", "-alias", "feed", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "2", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", store.path, "-storepass", pass, "-keypass", pass)
            .redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes().toString(Charsets.UTF_8)
        check(proc.waitFor() == 0) { "keytool failed: $out" }
        val ks = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, pass.toCharArray()) } }
        dir.deleteRecursively()
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass.toCharArray()) }
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(ks) }
        context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, tmf.trustManagers, null) }

        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(context)
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk.readBytes()).joinToString("") { "%02x".format(it) }
        server.createContext("/manifest.json") { ex ->
            // Written by hand: org.json would escape each '/' of the url as "\/".
            fun q(v: String) = "\"" + v.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
            send(ex, ("{\"versionCode\": $versionCode, \"versionName\": ${q(versionName)}, \"url\": ${q("$baseUrl/app.apk")}, " +
                "\"sha256\": ${q(sha256)}, \"notes\": ${q(notes)}}").toByteArray())
        }
        server.createContext("/app.apk") { ex -> send(ex, apk.readBytes()) }
        server.start()
    }

    /** Makes this JVM's HTTPS connections trust the feed's certificate (the host's part). */
    fun trustIt() = HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)

    fun stop() = server.stop(0)

    private fun send(ex: HttpExchange, bytes: ByteArray) {
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
