// Stand-in for the app's API server (not served anywhere): a plain JDK HttpServer on 127.0.0.1.
// It takes the app's POST (form field "message" = Crypto.encryptAes(request) with "+" sent as
// "CRYPTO"), decrypts it, reads its "note" and answers from the data file api-data.json beside
// this file (read from the file system on every request):
//   INITIALIZE, RELOADLIST      -> "config" encrypted with Crypto (an object is sent as its JSON
//                                  text, a string as it is, e.g. "INVALID")
//   any other note (CONNECT, PUBLISH, ...) -> the plain text under that note in the data file, or ""
//   REDEEMCODE*, REVOKECODE*, ORDERID-VERIFY*, IAP-* -> always "FALSE" (purchases and licences are
//                                  never granted here, whatever the data file says)
// Started by tests and by the start command (never by the app): ApiServer().start(), then the
// app's DATA-WORKERS pref is set to url. Every decrypted request is kept in requests.
package com.sydetia.idvpn.stub

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpServer
import com.sydetia.security.Crypto
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class ApiServer(private val dataFile: File = File(DATA_FILE)) {
    private var server: HttpServer? = null

    /** The decrypted requests received, oldest first. */
    val requests = CopyOnWriteArrayList<String>()

    /** The base URL to put in DATA-WORKERS, e.g. http://127.0.0.1:41234/api */
    val url: String
        get() = "http://127.0.0.1:${server!!.address.port}/api"

    fun start(port: Int = 0): ApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        http.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().use { it.readText() }
            val reply = answer(body).toByteArray()
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(200, reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun answer(body: String): String {
        val message = body.split("&").firstOrNull { it.startsWith("message=") }?.removePrefix("message=") ?: return ""
        val request = Crypto.decryptAes(URLDecoder.decode(message, "UTF-8").replace("CRYPTO", "+"))
        if (request.isEmpty()) return ""
        requests.add(request)
        val note = request.split("&").firstOrNull { it.startsWith("note=") }?.removePrefix("note=") ?: return ""
        if (listOf("REDEEMCODE", "REVOKECODE", "ORDERID-VERIFY", "IAP-").any { note.startsWith(it) }) return "FALSE"
        val data = JsonParser.parseString(dataFile.readText()).asJsonObject
        if (note == "INITIALIZE" || note == "RELOADLIST") {
            val config = data.get("config") ?: return ""
            return Crypto.encryptAes(if (config.isJsonPrimitive) config.asString else config.toString())
        }
        val reply = data.get(note) ?: return ""
        return if (reply.isJsonPrimitive) reply.asString else reply.toString()
    }

    companion object {
        /** Relative to the project directory (the working directory of mvn and the tests). */
        const val DATA_FILE = "stubs/com/sydetia/idvpn/stub/api-data.json"
    }
}
