// Replacement for the app's REST backend (not available here): a small HTTP server on 127.0.0.1 that
// keeps its state in memory and answers every endpoint of networking/ApiService.kt, with the status codes
// and {"error":{...}} bodies the app reads. It runs in the app's JVM (inside the Robolectric sandbox) so
// that it shares the Firebase stand-in, where it writes what the real backend writes.
package restbackend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

/**
 * Public face: [start] (port from the setting "backend.port", 0 = a free port) returns the base URL
 * ".../api/" to put into the app's "api.base.url" setting; [reset] forgets all state; [stop] closes it.
 * The areas add their routes in Accounts.kt, Profiles.kt, Friends.kt, Favorites.kt, Chats.kt, Flags.kt.
 */
object ReplacementBackend {
    private var server: HttpServer? = null

    /** "http://127.0.0.1:PORT", set while running. */
    @Volatile var origin: String = ""
        private set

    val baseUrl: String get() = "$origin/api/"

    @JvmStatic @JvmOverloads @Synchronized
    fun start(port: Int = Integer.getInteger("backend.port", 0)): String {
        server?.let { return baseUrl }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "replacement-backend").apply { isDaemon = true } }
        http.createContext("/") { exchange -> Router.handle(exchange) }
        http.start()
        server = http
        origin = "http://127.0.0.1:${http.address.port}"
        return baseUrl
    }

    @JvmStatic @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    @JvmStatic
    fun reset() = synchronized(Db) { Db.reset() }
}

/** An error reply: {"error":{name,status,statusCode,message,code}}. */
class ApiError(val status: Int, message: String, val code: String = "") : RuntimeException(message)

/** One request as a handler sees it. [caller] is the profile of the access_token's account (null on open routes). */
class Call(
    val params: Map<String, String>,
    val query: Map<String, String>,
    val raw: ByteArray,
    val headers: Map<String, String>,
    val caller: Profile?,
    val token: String?
) {
    val body: JsonObject by lazy {
        runCatching { JsonParser.parseString(String(raw)).asJsonObject }.getOrElse { JsonObject() }
    }
    val bodyElement: JsonElement? by lazy { runCatching { JsonParser.parseString(String(raw)) }.getOrNull() }

    fun str(name: String): String? = body.get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun required(name: String): String = str(name)?.takeIf { it.isNotBlank() } ?: throw ApiError(422, "`$name` can't be blank", "VALIDATION_ERROR")
    fun bool(name: String): Boolean = body.get(name)?.takeIf { it.isJsonPrimitive }?.asString?.toBoolean() ?: false
    fun me(): Profile = caller ?: throw ApiError(401, "Authorization Required", "AUTHORIZATION_REQUIRED")

    /** The profile named by a path parameter; 404 when there is none. */
    fun profile(param: String = "id"): Profile =
        params[param]?.toLongOrNull()?.let { Db.profiles[it] } ?: throw ApiError(404, "Profile not found", "MODEL_NOT_FOUND")

    /** As [profile], and it must be the caller's own (401 otherwise). */
    fun own(param: String = "id"): Profile = profile(param).also {
        if (it !== me()) throw ApiError(401, "Authorization Required", "AUTHORIZATION_REQUIRED")
    }
}

/** A reply with an explicit status; handlers may also return a plain body (200) or Unit/null (204). */
class Reply(val status: Int, val body: Any? = null, val contentType: String = "application/json")

internal object Router {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val open: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableListOf<Route>()
    val gson = GsonBuilder().serializeNulls().create()

    init {
        Accounts.register()
        Profiles.register()
        Friends.register()
        Favorites.register()
        Chats.register()
        Flags.register()
    }

    /** [pattern] is relative to the root, e.g. "api/AccountProfiles/{id}/profile"; {x} matches one segment. */
    fun add(method: String, pattern: String, open: Boolean = false, handler: (Call) -> Any?) {
        val names = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("/" + pattern.split(Regex("\\{\\w+}")).joinToString("([^/]+)") { Regex.escape(it) })
        routes += Route(method, regex, names, open, handler)
    }

    fun api(method: String, pattern: String, open: Boolean = false, handler: (Call) -> Any?) = add(method, "api/$pattern", open, handler)

    fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: ApiError) {
            Reply(e.status, error(e.status, e.message ?: "", e.code))
        } catch (e: Exception) {
            e.printStackTrace()
            Reply(500, error(500, e.toString(), "INTERNAL_ERROR"))
        }
        val bytes = when (val b = reply.body) {
            null, Unit -> null
            is ByteArray -> b
            else -> gson.toJson(b).toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        exchange.sendResponseHeaders(reply.status, if (bytes == null || reply.status == 204) -1 else bytes.size.toLong())
        if (bytes != null && reply.status != 204) exchange.responseBody.write(bytes)
        exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split("=", limit = 2) + "").take(2)
            decode(k) to decode(v)
        }
        val raw = exchange.requestBody.readBytes()
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") }
        val candidates = routes.filter { it.regex.matches(path) }
        if (candidates.isEmpty()) throw ApiError(404, "There is no method to handle ${exchange.requestMethod} $path", "NOT_FOUND")
        val route = candidates.firstOrNull { it.method == exchange.requestMethod }
            ?: throw ApiError(404, "There is no method to handle ${exchange.requestMethod} $path", "NOT_FOUND")
        val values = route.regex.matchEntire(path)!!.groupValues.drop(1).map { decode(it) }
        return synchronized(Db) {
            val token = query["access_token"]
            val caller = token?.let { Db.tokens[it] }?.let { accountId -> Db.profiles.values.firstOrNull { it.account.id == accountId } }
            if (!route.open && caller == null) throw ApiError(401, "Authorization Required", "AUTHORIZATION_REQUIRED")
            when (val result = route.handler(Call(route.names.zip(values).toMap(), query, raw, headers, caller, token))) {
                is Reply -> result
                null, Unit -> Reply(204)
                else -> Reply(200, result)
            }
        }
    }

    private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")

    fun error(status: Int, message: String, code: String) = mapOf(
        "error" to mapOf("name" to if (status == 422) "ValidationError" else "Error", "status" to status,
            "statusCode" to status, "message" to message, "code" to code)
    )
}
