/*
 * Splits a multipart MJPEG byte stream into JPEG bodies. readFrame collects header lines through
 * readLine until it finds a blank line after a Content-Length header. readFully then reads exactly
 * that many bytes into the shared buffer, and readFrame returns the length. The buffer is reused,
 * so its contents are valid only until the next readFrame call. Limits on line length, header
 * count and frame size turn malformed input into an IOException instead of unbounded memory use.
 */
package com.zaltanix.faz0

import java.io.IOException
import java.io.InputStream

/**
 * MJPEG parçalarını [InputStream] üzerinden okur: başlıklar satır satır, gövde
 * `Content-Length` kadar tek seferde [buffer]'a okunur. Tampon kareler arasında yeniden
 * kullanılır, yalnızca gerektiğinde büyütülür.
 */
class MjpegParser(private val input: InputStream) {

    companion object {
        /**
         * 4 MiB. Larger declared lengths are rejected before any allocation.
         */
        const val MAX_FRAME_BYTES = 4 * 1024 * 1024
        private const val INITIAL_BUFFER = 64 * 1024
        private const val MAX_LINE_LENGTH = 1024
        private const val MAX_HEADER_LINES = 32
        private const val CONTENT_LENGTH = "Content-Length"
    }

    /**
     * Replaced with a new array when it grows, so callers must read the property again after each
     * readFrame.
     */
    var buffer: ByteArray = ByteArray(INITIAL_BUFFER)
        private set

    /**
     * Reused for every line to avoid allocating.
     */
    private val lineBuffer = StringBuilder(128)

    /**
     * Bir sonraki parçayı okur. Parçanın gövdesi [buffer] içinde `0 until length` aralığına yazılır.
     * -1 akış bitti demek. Geçersiz ya da sayıya çevrilemeyen `Content-Length` için `IOException`.
     */
    @Throws(IOException::class)
    fun readFrame(): Int {
        // -1 means no Content-Length has been seen in the current part.
        var contentLength = -1
        var headerCount = 0

        while (true) {
            // End of stream in the middle of the headers is reported as -1, the same as a clean
            // end.
            val line = readLine() ?: return -1
            if (line.isEmpty()) {
                // Blank lines that come before the length, such as the CRLF before a boundary, are
                // skipped and do not count toward the header limit.
                if (contentLength < 0) {
                    // Content-Length görülmeden gelen boş satır atlanır.
                    continue
                }
                // A declared length of 0 or less, or above MAX_FRAME_BYTES, ends the stream with
                // an exception.
                if (contentLength <= 0 || contentLength > MAX_FRAME_BYTES) {
                    throw IOException("gecersiz Content-Length: $contentLength")
                }
                if (buffer.size < contentLength) {
                    // The buffer at least doubles. Example: a 64 KiB buffer and a 100000-byte
                    // frame give max(100000, 131072) = 131072. A 300000-byte frame then gets
                    // exactly 300000.
                    buffer = ByteArray(contentLength.coerceAtLeast(buffer.size * 2))
                }
                readFully(buffer, contentLength)
                return contentLength
            }

            // Never reset inside a call, so boundary lines and the headers of body-less parts all
            // count toward the 32.
            headerCount++
            if (headerCount > MAX_HEADER_LINES) {
                throw IOException("parca basligi $MAX_HEADER_LINES satiri asti")
            }

            if (line.startsWith("--")) {
                // sınır satırı, sıfırla
                contentLength = -1
                continue
            }

            val colonIndex = line.indexOf(':')
            // Lines with no colon, or with one in the first position, are ignored.
            if (colonIndex <= 0) continue
            // The cheap length check comes first. The match ignores case, so "content-length:
            // 1234" is also accepted.
            if (colonIndex == CONTENT_LENGTH.length &&
                line.regionMatches(0, CONTENT_LENGTH, 0, colonIndex, ignoreCase = true)
            ) {
                val valueText = line.substring(colonIndex + 1).trim()
                // Non-numeric text and values beyond Int range both give null and so throw.
                contentLength = valueText.toIntOrNull()
                    ?: throw IOException("Content-Length sayiya cevrilemedi: $line")
            }
        }
    }

    @Throws(IOException::class)
    private fun readLine(): String? {
        lineBuffer.setLength(0)
        while (true) {
            val b = input.read()
            if (b < 0) {
                // At end of stream a partial last line is returned, and the next call returns
                // null.
                return if (lineBuffer.isEmpty()) null else lineBuffer.toString()
            }
            if (b == '\n'.code) {
                // "Content-Length: 5\r\n" yields "Content-Length: 5", and a bare "\n" yields an
                // empty line.
                val newlineAt = if (lineBuffer.isNotEmpty() && lineBuffer.last() == '\r') {
                    lineBuffer.length - 1
                } else {
                    lineBuffer.length
                }
                return lineBuffer.substring(0, newlineAt)
            }
            if (lineBuffer.length >= MAX_LINE_LENGTH) {
                throw IOException("basligi olmayan veri akisi (satir $MAX_LINE_LENGTH baytti)")
            }
            // Each byte 0-255 becomes the char with the same code.
            lineBuffer.append(b.toChar())
        }
    }

    @Throws(IOException::class)
    private fun readFully(dest: ByteArray, length: Int) {
        var off = 0
        while (off < length) {
            // read can return fewer bytes than asked for, so the loop runs until the whole body is
            // in the buffer.
            val read = input.read(dest, off, length - off)
            if (read < 0) throw IOException("kare yarida kesildi ($off/$length bayt)")
            off += read
        }
    }
}
