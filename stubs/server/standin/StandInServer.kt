// Stand-in for the servers the app calls (the centre's REST API, booking, queue, billing users and
// media servers): one local HTTP server that the app reaches as its proxy (http.proxyHost/Port), and a
// tunnel (https.proxyHost/Port) that ends the app's TLS with a certificate made at start.
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Call holds one parsed request and Reply one answer, which handle writes back with its status and
 * content type. start runs install, opens the plain server on the given port (0 picks a free one)
 * and a second server on a free port for traffic that came through TLS, then makes the key store
 * and the tunnel socket. connect answers each CONNECT with 200, ends the TLS with that key and
 * copies bytes both ways between it and the second server. handle turns each exchange into a Call,
 * takes the port from the URI or the Host header (443 or 80 by default) and picks the route for
 * that port with an exact path or the longest matching "/" prefix; it answers 400 for plain
 * requests to tlsPorts, 404 when no route matches and 500 when anything throws. useAsProxy reads
 * the server, tunnel and keys, so it works only after start.
 */
class Call(
    val method: String,
    val port: Int,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray
) {
    fun text() = String(body, Charsets.UTF_8)
    fun json(): JsonObject = if (body.isEmpty()) JsonObject() else JsonParser.parseString(text()).asJsonObject
    fun form(): Map<String, String> = decode(text())
    /** Fields of a JSON, form or multipart body, as strings. */
    fun fields(): Map<String, String> {
        val type = headers["content-type"] ?: ""
        return when {
            type.startsWith("multipart/") -> parts().filterValues { it.fileName == null }.mapValues { String(it.value.data) }
            type.contains("json") || text().startsWith("{") ->
                json().entrySet().associate { it.key to (if (it.value.isJsonPrimitive) it.value.asString else it.value.toString()) }
            else -> form()
        }
    }
    fun parts(): Map<String, Part> {
        val boundary = (headers["content-type"] ?: "").substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").mapNotNull { chunk ->
            val head = chunk.substringBefore("\r\n\r\n", "")
            if (!head.contains("name=\"")) return@mapNotNull null
            val name = head.substringAfter("name=\"").substringBefore("\"")
            val file = if (head.contains("filename=\"")) head.substringAfter("filename=\"").substringBefore("\"") else null
            name to Part(file, chunk.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1))
        }.toMap()
    }
    /** The bearer token of the Authorization header, if any. */
    fun bearer(): String? = headers["authorization"]?.removePrefix("Bearer ")?.trim()

    companion object {
        fun decode(s: String): Map<String, String> = s.split("&").filter { it.contains("=") }.associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
    }
}

class Part(val fileName: String?, val data: ByteArray)

private val PASS = "stand-in".toCharArray()

class Reply(val status: Int, val type: String, val body: ByteArray) {
    companion object {
        private val gson = Gson()
        fun json(value: Any?, status: Int = 200) = Reply(status, "application/json; charset=utf-8", gson.toJson(value).toByteArray())
        fun text(value: String, status: Int = 200) = Reply(status, "text/plain; charset=utf-8", value.toByteArray())
        fun file(file: File) = if (file.isFile) Reply(200, if (file.name.endsWith(".pdf")) "application/pdf" else "image/png", file.readBytes())
            else text("not found", 404)
    }
}

/**
 * Routes by the port the app addressed and the path: an exact path, or a prefix ending in "/"
 * (longest wins). Handlers live beside this file and register themselves in [install].
 * The ports in [tlsPorts] answer only what came through the TLS tunnel, as a TLS server would.
 */
class StandInServer(val dataDir: File = File("stubs/server/data"), val tlsPorts: Set<Int> = setOf(6083)) {
    private val routes = mutableListOf<Triple<Int, String, (Call) -> Reply>>()
    private var server: HttpServer? = null
    private var tlsServer: HttpServer? = null
    private var tunnel: ServerSocket? = null
    private lateinit var keys: KeyStore
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    val gson = Gson()

    fun route(port: Int, path: String, handler: (Call) -> Reply) { routes.add(Triple(port, path, handler)) }

    fun log(line: String) { log.add(line); println("[stand-in] $line") }

    fun start(port: Int = 0): Int {
        install(this)
        fun http(port: Int, secure: Boolean) = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { handle(it, secure) }
            executor = java.util.concurrent.Executors.newFixedThreadPool(4)
            start()
        }
        server = http(port, false)
        tlsServer = http(0, true)
        keys = selfSigned()
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, PASS) }.keyManagers, null, null)
        }
        val socket = ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"))
        tunnel = socket
        thread(isDaemon = true) { while (!socket.isClosed) runCatching { socket.accept() }.getOrNull()?.let { connect(it, tls) } }
        return server!!.address.port
    }

    fun stop() { server?.stop(0); tlsServer?.stop(0); tunnel?.close() }

    /**
     * Sets the JVM's proxies to this server, so the app's addresses reach it, and has HTTPS trust
     * this server's certificate, as a device with the test certificate installed would.
     */
    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server!!.address.port.toString())
        System.setProperty("http.nonProxyHosts", "")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", tunnel!!.localPort.toString())
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("standin", keys.getCertificate("standin")) }
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply {
            init(null, TrustManagerFactory.getInstance("PKIX").apply { init(trust) }.trustManagers, null)
        }.socketFactory)
    }

    /** A key and a self-signed certificate for every host under .example, made with the JDK's keytool. */
    private fun selfSigned(): KeyStore {
        val file = File.createTempFile("standin", ".p12").apply { delete() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val done = ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
            "-dname", "CN=stand-in server", "-ext", "san=dns:*.example", "-validity", "30", "-keystore", file.path,
            "-storetype", "PKCS12", "-storepass", String(PASS)).redirectErrorStream(true).start().apply { inputStream.readBytes() }.waitFor()
        check(done == 0 && file.isFile) { "keytool failed" }
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }.also { file.delete() }
    }

    /** Answers a CONNECT, ends the TLS that follows and passes the plain requests to the TLS-side server. */
    private fun connect(client: Socket, tls: SSLContext) = thread(isDaemon = true) {
        runCatching {
            val head = generateSequence { line(client.getInputStream()) }.takeWhile { it.isNotEmpty() }.toList()
            val target = head.firstOrNull()?.split(" ")?.takeIf { it[0] == "CONNECT" }?.getOrNull(1) ?: return@thread client.close()
            client.getOutputStream().apply { write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray()); flush() }
            val secure = tls.socketFactory.createSocket(client, target.substringBefore(":"), client.port, true) as SSLSocket
            secure.useClientMode = false
            val inner = Socket("127.0.0.1", tlsServer!!.address.port)
            fun pipe(from: InputStream, to: OutputStream) = runCatching { from.copyTo(to, 4096) }
                .also { secure.close(); inner.close() }
            thread(isDaemon = true) { pipe(inner.getInputStream(), secure.outputStream) }
            pipe(secure.inputStream, inner.getOutputStream())
        }.onFailure { client.close() }
    }

    private fun line(input: InputStream): String? {
        val out = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return if (out.isEmpty()) null else out.toString()
            if (b == '\n'.code) return out.toString().trimEnd('\r')
            out.append(b.toChar())
        }
    }

    private fun handle(ex: HttpExchange, secure: Boolean) {
        val reply = try {
            val uri = ex.requestURI
            val host = ex.requestHeaders.getFirst("Host") ?: ""
            val port = if (uri.port > 0) uri.port else host.substringAfter(":", if (secure) "443" else "80").toInt()
            val call = Call(ex.requestMethod, port, uri.rawPath.replace(Regex("/+"), "/").let { URLDecoder.decode(it, "UTF-8") },
                Call.decode(uri.rawQuery ?: ""),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                ex.requestBody.readBytes())
            val match = routes.filter { it.first == port && (it.second == call.path || (it.second.endsWith("/") && call.path.startsWith(it.second))) }
                .maxByOrNull { it.second.length }
            log("${call.method} $port ${call.path}${if (secure) " (TLS)" else ""}")
            if (port in tlsPorts && !secure) Reply.text("plain HTTP request sent to a TLS port", 400)
            else match?.third?.invoke(call) ?: Reply.text("no route", 404)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.text("error: $e", 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}
