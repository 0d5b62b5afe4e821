/*
 * Stand-in for the app's backend server: a small HTTP server on 127.0.0.1 (the JDK's
 * com.sun.net.httpserver), state in memory. It is a separate program that speaks JSON; it shares
 * no class with the app. Every answer is the app's BaseResponse: {"code", "message", "data"},
 * code 200 on success. The token request header names the user; an unknown path is HTTP 404.
 *
 * In tests: StubServer.shared() (or StubServer().start()), then point the app's server.url
 * system property at baseUrl. From a shell: the main function below, with the port as argument.
 */
package server

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

class StubServer(val state: ServerState = ServerState(Catalog.load())) {

    private val routes = allRoutes()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    val port: Int get() = server?.address?.port ?: error("StubServer is not started")
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Binds 127.0.0.1 on port (0 = a free port) and starts answering */
    fun start(port: Int = 0): StubServer {
        check(server == null) { "StubServer already started" }
        val threads = AtomicInteger()
        val pool = Executors.newFixedThreadPool(4) { r ->
            Thread(r, "stub-server-${threads.incrementAndGet()}").apply { isDaemon = true }
        }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.createContext("/img/") { exchange -> image(exchange) }
        http.createContext("/upload/") { exchange -> receiveUpload(exchange, state) }
        http.createContext("/files/") { exchange -> serveUpload(exchange, state) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val route = routes.find(exchange.requestURI.path)
            if (route == null) {
                send(exchange, 404, mapOf("code" to 404, "message" to "Not Found"))
                return
            }
            val reply = try {
                val body = parseBody(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
                val headers = exchange.requestHeaders.entries
                    .associate { (name, values) -> name.lowercase() to values.firstOrNull().orEmpty() }
                val data = synchronized(state) {
                    val call = Call(
                        state, state.userByToken(headers["token"]), body, headers,
                        query(exchange.requestURI.rawQuery), route.second
                    )
                    route.first(call)
                }
                if (data is RawReply) {
                    exchange.responseHeaders.set("Content-Type", data.contentType)
                    exchange.sendResponseHeaders(200, data.bytes.size.toLong())
                    exchange.responseBody.use { it.write(data.bytes) }
                    return
                }
                mapOf("code" to 200, "message" to "success", "data" to data)
            } catch (e: ApiError) {
                mapOf("code" to e.code, "message" to e.message)
            } catch (e: JsonParseException) {
                mapOf("code" to 400, "message" to "请求体不是 JSON 对象")
            }
            send(exchange, 200, reply)
        } catch (e: Exception) {
            System.err.println("stub server: ${exchange.requestURI.path} failed: $e")
            e.printStackTrace()
            runCatching { send(exchange, 500, mapOf("code" to 500, "message" to "服务器内部错误")) }
        } finally {
            exchange.close()
        }
    }

    /** Pictures named in the catalogue: a solid square whose colour comes from the file name */
    private fun image(exchange: HttpExchange) {
        val picture = BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB)
        val graphics = picture.createGraphics()
        graphics.color = Color(exchange.requestURI.path.hashCode() or 0x404040)
        graphics.fillRect(0, 0, 96, 96)
        graphics.dispose()
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun parseBody(text: String): JsonObject {
        if (text.isBlank()) return JsonObject()
        val json = JsonParser.parseString(text)
        if (!json.isJsonObject) throw JsonParseException("not an object")
        return json.asJsonObject
    }

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val (k, v) = (pair.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun send(exchange: HttpExchange, status: Int, reply: Map<String, Any?>) {
        // Catalogue picture addresses are written as {server}img/..., this server's own address.
        val bytes = gson.toJson(reply).replace("{server}", baseUrl).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val shared: StubServer by lazy { StubServer().start() }

        /** One server per JVM, started on a free port the first time it is asked for; never stop it */
        fun shared(): StubServer = shared
    }
}

/** Starts the stand-in on args[0] (default 8080) and blocks */
fun main(args: Array<String>) {
    val server = StubServer().start(args.firstOrNull()?.toInt() ?: 8080)
    println("stub server: ${server.baseUrl}")
    CountDownLatch(1).await()
}
