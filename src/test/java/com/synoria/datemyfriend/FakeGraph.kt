package com.synoria.datemyfriend

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.net.URLStreamHandler
import java.net.URLStreamHandlerFactory
import javax.net.ssl.HttpsURLConnection

/**
 * Test side of Facebook's Graph API (its servers are absent): every https connection in the test JVM
 * is answered here, so no test reaches an outside host; graph.facebook.com/.../me answers [me] and
 * .../me/friends answers [friends].
 */
object FakeGraph {
    // Kept in system properties: the handler installed by the first Robolectric sandbox serves them all.
    var me: String
        get() = System.getProperty("fakegraph.me", "{}")
        set(value) { System.setProperty("fakegraph.me", value) }
    var friends: String
        get() = System.getProperty("fakegraph.friends", """{"data":[]}""")
        set(value) { System.setProperty("fakegraph.friends", value) }

    private var installed = false

    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        try {
            URL.setURLStreamHandlerFactory(URLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) = Connection(u)
                }
            })
        } catch (e: Error) {
            // Already set by an earlier sandbox of this JVM.
        }
    }

    private fun answer(url: URL): Pair<Int, String> = when {
        url.host != "graph.facebook.com" -> throw IOException("No outside host in tests: ${url.host}")
        url.path.endsWith("/me") -> 200 to me
        url.path.endsWith("/me/friends") -> 200 to friends
        else -> 200 to "{}"
    }

    private class Connection(url: URL) : HttpsURLConnection(url) {
        override fun getCipherSuite() = "TLS_FAKE"
        override fun getLocalCertificates() = null
        override fun getServerCertificates() = emptyArray<java.security.cert.Certificate>()
        private val reply by lazy { answer(url) }
        override fun connect() { connected = true }
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getOutputStream() = ByteArrayOutputStream()
        override fun getResponseCode() = reply.first
        override fun getInputStream() = reply.second.byteInputStream()
        override fun getErrorStream() = if (reply.first >= 400) reply.second.byteInputStream() else null
        override fun getContentType() = "application/json"
    }
}
