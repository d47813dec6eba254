package com.zaltanix.faz0

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Gozluge giden kisa sureli HTTP istekleri. Baglanti acma [BoardNetwork.open]'da;
 * burada her istek icin zaman asimi verilir ve her istek kendi baglantisini acip
 * kapatir.
 */
object GlassesHttp {

    /**
     * Timeouts are set per request in open() and postBinary(), since each request opens its own
     * connection.
     */
    private const val CONNECT_TIMEOUT_MS = 3_000
    private const val READ_TIMEOUT_MS = 5_000

    /** /kare: tek JPEG. 4 MB ust siniri asilirsa ya da govde bossa hata atar. */
    fun singleFrame(url: String): ByteArray {
        val connection = open(url)
        try {
            val buffer = ByteArrayOutputStream(64 * 1024)
            val chunk = ByteArray(16 * 1024)
            connection.inputStream.use { input ->
                while (true) {
                    val read = input.read(chunk)
                    if (read < 0) break
                    buffer.write(chunk, 0, read)
                    // This is checked after each write, so a body can pass 4,194,304 bytes by up
                    // to one 16 KiB chunk before it is rejected.
                    if (buffer.size() > MjpegParser.MAX_FRAME_BYTES) {
                        throw IOException("kare 4194304 bayti asti")
                    }
                }
            }
            // A 200 reply with an empty body still counts as failure, so callers never get a
            // zero-length frame.
            if (buffer.size() == 0) throw IOException("bos kare geldi")
            return buffer.toByteArray()
        } finally {
            // This runs even when the size or empty check throws.
            connection.disconnect()
        }
    }

    /** /ayar: ayar ucunu cagirir ve yanit govdesini doner. */
    fun applySettings(url: String): String = getText(url)

    /** Metin donen bir uca git (/ayar gibi) ve kirpilmis govdesini don. */
    fun getText(url: String): String {
        val connection = open(url)
        try {
            return connection.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Ham baytlari tek bir `application/octet-stream` govdesi olarak POST et;
     * HTTP 200 degilse hata atar, yoksa kirpilmis yanit govdesini doner.
     */
    fun postBinary(url: String, body: ByteArray): String {
        val connection = BoardNetwork.open(url)
        try {
            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = READ_TIMEOUT_MS
            connection.useCaches = false
            connection.requestMethod = "POST"
            connection.doOutput = true
            // Content-Length is sent up front and the body is streamed without buffering, so
            // exactly body.size bytes must be written.
            connection.setFixedLengthStreamingMode(body.size)
            connection.setRequestProperty("Content-Type", "application/octet-stream")
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")
            return connection.inputStream.bufferedReader().use { it.readText() }.trim()
        } finally {
            connection.disconnect()
        }
    }

    /** GET istegini acar; HTTP 200 olmayan yanitta baglantiyi kapatip hata atar. */
    private fun open(url: String): HttpURLConnection {
        val connection = BoardNetwork.open(url)
        connection.connectTimeout = CONNECT_TIMEOUT_MS
        connection.readTimeout = READ_TIMEOUT_MS
        connection.useCaches = false
        connection.requestMethod = "GET"
        // Reading responseCode sends the request and waits for the headers, so the timeouts and
        // method must be set before it. A non-200 reply is disconnected here because the caller's
        // finally never sees this connection.
        val code = connection.responseCode
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect()
            throw IOException("HTTP $code")
        }
        return connection
    }
}
