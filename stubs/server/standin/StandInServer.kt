// Stand-in for the servers the app calls (the centre's REST API, booking, queue, billing users and
// media servers): one local HTTP server that the app reaches as its proxy (http.proxyHost/Port).
package standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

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
 */
class StandInServer(val dataDir: File = File("stubs/server/data")) {
    private val routes = mutableListOf<Triple<Int, String, (Call) -> Reply>>()
    private var server: HttpServer? = null
    val log: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf<String>())
    val gson = Gson()

    fun route(port: Int, path: String, handler: (Call) -> Reply) { routes.add(Triple(port, path, handler)) }

    fun log(line: String) { log.add(line); println("[stand-in] $line") }

    fun start(port: Int = 0): Int {
        install(this)
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { handle(it) }
        s.executor = java.util.concurrent.Executors.newFixedThreadPool(4)
        s.start()
        server = s
        return s.address.port
    }

    fun stop() { server?.stop(0) }

    /** Sets the JVM's proxy to this server, so the app's addresses reach it. */
    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server!!.address.port.toString())
        System.setProperty("http.nonProxyHosts", "")
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val uri = ex.requestURI
            val host = ex.requestHeaders.getFirst("Host") ?: ""
            val port = if (uri.port > 0) uri.port else host.substringAfter(":", "80").toInt()
            val call = Call(ex.requestMethod, port, uri.rawPath.replace(Regex("/+"), "/").let { URLDecoder.decode(it, "UTF-8") },
                Call.decode(uri.rawQuery ?: ""),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                ex.requestBody.readBytes())
            val match = routes.filter { it.first == port && (it.second == call.path || (it.second.endsWith("/") && call.path.startsWith(it.second))) }
                .maxByOrNull { it.second.length }
            log("${call.method} $port ${call.path}")
            match?.third?.invoke(call) ?: Reply.text("no route", 404)
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.text("error: $e", 500)
        }
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        ex.responseBody.use { it.write(reply.body) }
    }
}
