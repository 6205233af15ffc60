// Stand-in for the forum server (https://forum.sample-forum.example/), which can't be had here: serves
// the files under a folder over HTTPS on 127.0.0.1:443, with the self-signed certificate that
// build-resources.sh makes (target/forum.p12, also the JVM's trust store); stubs/hosts points the
// forum's name at this machine.
package com.example.wecf

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class ForumStandIn(private val root: File) : AutoCloseable {
    val requestedPaths = CopyOnWriteArrayList<String>()

    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0).apply {
        httpsConfigurator = HttpsConfigurator(sslContext())
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            requestedPaths += path
            val file = File(root, path)
            if (file.isFile) {
                val bytes = file.readBytes()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } else {
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
        }
        start()
    }

    override fun close() = server.stop(0)

    private fun sslContext(): SSLContext {
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(System.getProperty("javax.net.ssl.trustStore")).inputStream().use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }
}
