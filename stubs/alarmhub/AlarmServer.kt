// Stand-in for the alarm server at https://alarmhub.example, which commands the sirens and can't be had here.
// It answers check.php, nonce.php and button.php over HTTPS on 127.0.0.1:443 with the certificate that
// prepare.sh makes; the tests map alarmhub.example to 127.0.0.1 and trust that certificate (pom.xml).
package alarmhub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class AlarmServer {
    /** The sirens that this server commands, each with the day it is paid until. */
    private val sirens = mapOf(
        "1001" to LocalDate.of(2099, 12, 31),
        "1002" to LocalDate.of(2024, 6, 30),
    )
    /** Nonces issued and not yet used, each with the siren it was issued to. */
    private val nonces = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("target/alarmhub.p12").use { keys.load(it, password) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keys, password)
        // "TLS" of the first provider: under Robolectric that is Conscrypt, which the app's calls use too.
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/check.php") { exchange ->
            val sirenNo = params(String(exchange.requestBody.readBytes()))["siren_no"]
            val paidUntil = sirens[sirenNo]
            val status = when {
                paidUntil == null -> "invalid"
                paidUntil.isBefore(LocalDate.now()) -> "expired"
                else -> "ok"
            }
            reply(exchange, 200, "{\"status\":\"$status\"}")
        }
        server.createContext("/nonce.php") { exchange ->
            val sirenNo = params(exchange.requestURI.rawQuery)["sirenno"]
            if (sirenNo !in sirens) {
                reply(exchange, 404, "{\"status\":\"invalid\"}")
            } else {
                val nonce = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
                nonces[nonce] = sirenNo!!
                reply(exchange, 200, "{\"nonce\":\"$nonce\"}")
            }
        }
        server.createContext("/button.php") { exchange ->
            val query = params(exchange.requestURI.rawQuery)
            val accepted = nonces.remove(query["nonce"].orEmpty(), query["sirenno"])
            reply(exchange, 200, if (accepted) "Panik odası isteği alındı." else "Panik odası isteği reddedildi.")
        }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun params(text: String?): Map<String, String> = text.orEmpty().split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun reply(exchange: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
