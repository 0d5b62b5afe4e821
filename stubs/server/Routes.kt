/*
 * Stand-in for the app's backend server: the handler table. Each endpoint is one lambda keyed by
 * its path as the app's API service declares it ("user/info", no leading slash); a path may hold
 * {name} segments, read back through Call.pathParams. A handler returns the BaseResponse data or
 * throws ApiError for a business error, which goes out as {"code": ..., "message": ...}.
 */
package server

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** One request as a handler sees it; user is the owner of the token header, or null */
class Call(
    val state: ServerState,
    val user: User?,
    val body: JsonObject,
    val headers: Map<String, String>,
    val query: Map<String, String> = emptyMap(),
    val pathParams: Map<String, String> = emptyMap()
) {
    /** The logged-in user; an endpoint that needs one reads this and answers 401 without it */
    val me: User get() = user ?: throw ApiError(401, "未登录")

    fun header(name: String): String? = headers[name.lowercase()]
}

typealias Handler = (Call) -> Any

/** A file rather than a BaseResponse (e.g. audio the server made), answered as it is */
class RawReply(val contentType: String, val bytes: ByteArray)

/** A business error: answered as BaseResponse code + message, HTTP 200 */
class ApiError(val code: Int, message: String) : RuntimeException(message)

class Routes {
    private val exact = HashMap<String, Handler>()
    private val templates = mutableListOf<Pair<List<String>, Handler>>()

    fun on(path: String, handler: Handler) {
        val p = path.trim('/')
        if ('{' in p) templates += p.split('/') to handler else exact[p] = handler
    }

    /** The handler for a request path and the values of its {name} segments, or null */
    fun find(path: String): Pair<Handler, Map<String, String>>? {
        val p = path.trim('/')
        exact[p]?.let { return it to emptyMap() }
        val parts = p.split('/')
        for ((pattern, handler) in templates) {
            if (pattern.size != parts.size) continue
            val params = HashMap<String, String>()
            val match = pattern.indices.all { i ->
                val seg = pattern[i]
                if (seg.startsWith("{") && seg.endsWith("}")) {
                    params[seg.substring(1, seg.length - 1)] = parts[i]; true
                } else seg == parts[i]
            }
            if (match) return handler to params
        }
        return null
    }
}

// ── Reading request bodies ──────────────────────────────────

private fun JsonObject.value(name: String): JsonElement? = get(name)?.takeUnless { it.isJsonNull }

fun JsonObject.str(name: String): String? =
    value(name)?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

fun JsonObject.int(name: String): Int? =
    value(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asDouble.toInt() }.getOrNull() }

fun JsonObject.bool(name: String): Boolean =
    value(name)?.takeIf { it.isJsonPrimitive }?.asString.equals("true", ignoreCase = true)

fun JsonObject.longs(name: String): List<Long> =
    value(name)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.mapNotNull { e -> runCatching { e.asDouble.toLong() }.getOrNull() }
        ?: emptyList()
