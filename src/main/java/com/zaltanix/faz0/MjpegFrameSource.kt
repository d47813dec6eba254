/*
 * Reads an MJPEG HTTP stream on its own daemon thread, decodes the frames into ARGB_8888 bitmaps
 * and passes them to onFrame, reporting connection changes through onState. start launches
 * runLoop, which calls streamOnce again and again and waits with a doubling backoff between
 * attempts. stop sets the stopped flag, interrupts the thread and disconnects. A single inFlight
 * lock lets only one frame through at a time: claimSlot takes it before decoding, and the consumer
 * releases it with frameFinished, or it is forced open after STUCK_TIMEOUT_MS. Frames that arrive
 * while the lock is held or the source is paused are counted as dropped.
 */
package com.zaltanix.faz0

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

private const val TAG = "ZaltanixFaz0"

/**
 * Gözlüğün MJPEG akışını ayrı bir okuma thread'inde okuyup kareleri çözer; kopan bağlantıyı
 * artan bekleme süresiyle yeniden kurar. Aynı anda yalnızca bir kare işlenir.
 */
class MjpegFrameSource(
    private val settings: GlassesSettings,
    private val onFrame: (Bitmap, Long) -> Unit,
    private val onState: (StreamState, String?) -> Unit,
) {

    companion object {
        private const val CONNECT_TIMEOUT_MS = 3000
        private const val READ_TIMEOUT_MS = 5000
        private const val SINGLE_SHOT_PAUSE_MS = 2000L
        private const val RECONNECT_MIN_MS = 500L
        private const val RECONNECT_MAX_MS = 4000L
        private const val FPS_WINDOW_MS = 500L
        private const val READ_BUFFER = 32 * 1024
        /** Landmarker sonucu bu süre içinde gelmezse kare kilidi açılır. */
        private const val STUCK_TIMEOUT_MS = 1000L

        /**
         * Returns null when the JPEG cannot be decoded. The rotation is applied first and the
         * horizontal mirror after it, so a 640x480 frame with rotation 90 comes out 480x640 and
         * then flipped. Only the returned bitmap stays alive.
         */
        fun decodeFrame(data: ByteArray, length: Int, rotation: Int, mirror: Boolean): Bitmap? {
            val options = BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }
            val decoded = BitmapFactory.decodeByteArray(data, 0, length, options) ?: return null
            // With no rotation and no mirror there is no need for a matrix or a second bitmap.
            if (rotation == 0 && !mirror) return ensureArgb(decoded)

            val matrix = Matrix().apply {
                postRotate(rotation.toFloat())
                if (mirror) postScale(-1f, 1f)
            }
            val transformed = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            // createBitmap can return the source itself, and that bitmap must not be recycled.
            if (transformed !== decoded) decoded.recycle()
            return ensureArgb(transformed)
        }

        /**
         * If the copy fails, the original is returned in its own config instead of failing.
         */
        private fun ensureArgb(bitmap: Bitmap): Bitmap {
            if (bitmap.config == Bitmap.Config.ARGB_8888) return bitmap
            val converted = bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: return bitmap
            bitmap.recycle()
            return converted
        }
    }

    /**
     * state and detail change only through setState. They are volatile because the reader thread
     * and the caller's thread both write and read them.
     */
    @Volatile
    var state: StreamState = StreamState.DURDU
        private set
    @Volatile
    var detail: String? = null
        private set

    /** Son çözülen kare. */
    @Volatile
    var lastFrame: Bitmap? = null
        private set

    /**
     * Reset in start. runLoop compares their sum before and after each attempt to tell whether the
     * connection delivered anything.
     */
    val processedFrames = AtomicLong(0)
    val droppedFrames = AtomicLong(0)

    /** Akıştan gelen kare hızı; bağlantı kapanınca 0'a çekilir. */
    @Volatile
    var streamFps = 0.0
        private set

    /**
     * Set by stop. The loops check it, and setState checks it to block every state except DURDU.
     */
    @Volatile
    private var stopped = false
    @Volatile
    private var pausedUntilMs = 0L
    @Volatile
    private var inFlightSince = 0L
    private val inFlight = AtomicBoolean(false)

    private var thread: Thread? = null
    /**
     * Kept so that stop can disconnect it from another thread and unblock a read.
     */
    private var connection: HttpURLConnection? = null
    /**
     * 0 means the fps window has not started on this connection.
     */
    private var windowStartMs = 0L
    private var frameCountInWindow = 0

    fun start() {
        // Does nothing while a reader thread exists. stop clears the thread, so start can be
        // called again.
        if (thread != null) return
        stopped = false
        processedFrames.set(0)
        droppedFrames.set(0)
        thread = Thread(::runLoop, "mjpeg-okuyucu").apply {
            isDaemon = true
            start()
        }
    }

    fun stop() {
        stopped = true
        thread?.interrupt()
        // Interrupting breaks the sleep, but a blocked socket read needs the disconnect.
        runCatching { connection?.disconnect() }
        connection = null
        thread = null
        lastFrame = null
        inFlight.set(false)
        // DURDU gets past the stopped check in setState.
        setState(StreamState.DURDU, null)
    }

    /** Landmark analizi bitti; yeni kare alınabilir. */
    fun frameFinished() {
        inFlight.set(false)
    }

    /**
     * Tek kare yakalama süresince akıştaki kareleri işleme. Süreye bağlı olduğu için
     * [resume] çağrılmasa da kendiliğinden biter.
     */
    fun pauseForSingleShot() {
        // Frames are skipped only until this deadline, so a caller that never calls resume cannot
        // stall the stream.
        pausedUntilMs = SystemClock.uptimeMillis() + SINGLE_SHOT_PAUSE_MS
    }

    fun resume() {
        pausedUntilMs = 0L
    }

    /**
     * Tek bir kareyi işlemek için kare kilidini alır. Meşgulse false döner.
     */
    fun claimForSingleShot(): Boolean {
        // Takes the same lock as claimSlot and stamps the time, so a single shot is also released
        // by frameFinished or by the stuck timeout.
        if (!inFlight.compareAndSet(false, true)) return false
        inFlightSince = SystemClock.uptimeMillis()
        return true
    }

    fun publishSingleShot(bitmap: Bitmap) {
        lastFrame = bitmap
    }

    private fun runLoop() {
        // The wait doubles after each failed attempt up to the limit: 500, 1000, 2000, 4000, 4000
        // ms. It starts again from 500 ms once a connection has delivered frames.
        var backoff = RECONNECT_MIN_MS
        while (!stopped) {
            // Dropped frames count too, so any frame read on this attempt resets the backoff.
            val framesBefore = processedFrames.get() + droppedFrames.get()
            try {
                setState(StreamState.BAGLANIYOR, settings.activeHost())
                // Returns normally when the server ends the stream or when stop is called.
                streamOnce()
                // Sunucu akışı kapattı; döngü yeniden bağlanır.
                if (!stopped) setState(StreamState.KOPTU, "akis sona erdi")
            } catch (e: InterruptedException) {
                // Restores the interrupt flag before leaving the loop.
                Thread.currentThread().interrupt()
                break
            } catch (t: Throwable) {
                if (!stopped) {
                    Log.w(TAG, "Zaltanix akisi koptu: ${t.message}")
                    setState(StreamState.KOPTU, t.message ?: t.javaClass.simpleName)
                }
            } finally {
                runCatching { connection?.disconnect() }
                connection = null
                // Releases the lock in case a frame was still held, so the next connection is not
                // blocked.
                inFlight.set(false)
                streamFps = 0.0
            }
            if (stopped) break
            if (processedFrames.get() + droppedFrames.get() != framesBefore) backoff = RECONNECT_MIN_MS
            try {
                Thread.sleep(backoff)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            backoff = (backoff * 2).coerceAtMost(RECONNECT_MAX_MS)
        }
        setState(StreamState.DURDU, null)
    }

    private fun streamOnce() {
        // Headers go out when responseCode is read. The timeouts limit the connect step and each
        // individual read.
        val conn = BoardNetwork.open(settings.streamUrl())
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.useCaches = false
        conn.requestMethod = "GET"
        connection = conn

        val code = conn.responseCode
        if (code != HttpURLConnection.HTTP_OK) throw IOException("HTTP $code")

        // The parser reads headers one byte at a time, so a buffer is needed to avoid a read call
        // on the socket for every byte.
        val parser = MjpegParser(BufferedInputStream(conn.inputStream, READ_BUFFER))
        setState(StreamState.AKIYOR, null)
        // The fps window starts fresh on each connection.
        windowStartMs = 0L
        frameCountInWindow = 0

        while (!stopped) {
            val length = parser.readFrame()
            if (length < 0) break
            // Runs before the claim, so streamFps reflects the source rate, not the rate of
            // processed frames.
            tickStreamFps()

            if (!claimSlot()) {
                // Meşgul ya da askıdaysa kare çözülmeden atlanır.
                droppedFrames.incrementAndGet()
                continue
            }

            // Settings are read for each frame, so a change of rotation or mirror applies from the
            // next frame on.
            val bitmap = decodeFrame(parser.buffer, length, settings.rotation, settings.mirror)
            if (bitmap == null) {
                // Bozuk JPEG bağlantıyı düşürmesin — bir kareyi atla, akış sürsün.
                Log.w(TAG, "JPEG cozulemedi (${length} bayt), kare atlandi")
                droppedFrames.incrementAndGet()
                // Releases the lock that claimSlot took, because no consumer will call
                // frameFinished for this frame.
                inFlight.set(false)
                continue
            }

            lastFrame = bitmap
            processedFrames.incrementAndGet()
            // If stop came during decoding, the frame is not delivered.
            if (stopped) return
            // The consumer must call frameFinished. Otherwise the next claimSlot forces the lock
            // open after STUCK_TIMEOUT_MS.
            onFrame(bitmap, SystemClock.uptimeMillis())
        }
    }

    /**
     * Kare işlemek için tek kilidi alır; kilit [frameFinished] ile bırakılır.
     */
    private fun claimSlot(): Boolean {
        val now = SystemClock.uptimeMillis()

        // Landmarker sonucu STUCK_TIMEOUT_MS içinde gelmezse kilit açılır, akış donmaz.
        if (inFlight.get() && now - inFlightSince > STUCK_TIMEOUT_MS) {
            Log.w(TAG, "Landmarker sonucu ${STUCK_TIMEOUT_MS} ms'dir gelmedi, kilit aciliyor")
            inFlight.set(false)
        }

        // The pause is checked after the stuck check, so a stuck lock is still cleared while the
        // source is paused.
        if (now < pausedUntilMs) return false
        if (!inFlight.compareAndSet(false, true)) return false
        inFlightSince = now
        return true
    }

    private fun tickStreamFps() {
        val now = SystemClock.uptimeMillis()
        // The frame that opens the window is also counted.
        if (windowStartMs == 0L) {
            windowStartMs = now
        }
        frameCountInWindow++
        val elapsed = now - windowStartMs
        if (elapsed >= FPS_WINDOW_MS) {
            // Example: the 8th frame arriving 500 ms after the window opened gives 8 * 1000 / 500
            // = 16 fps.
            streamFps = frameCountInWindow * 1000.0 / elapsed
            frameCountInWindow = 0
            windowStartMs = now
        }
    }

    private fun setState(newState: StreamState, newDetail: String?) {
        // Durdurulduysa yalnızca DURDU yayılır.
        if (stopped && newState != StreamState.DURDU) return
        // onState fires only on a real change. A repeated KOPTU with the same message is not
        // reported again.
        if (state == newState && detail == newDetail) return
        state = newState
        detail = newDetail
        // Runs on the reader thread, or on the caller's thread when stop calls it.
        onState(newState, newDetail)
    }
}
