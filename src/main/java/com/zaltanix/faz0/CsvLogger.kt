/*
 * Appends hand landmarks from labelled frames to a CSV file and keeps a running frame count per
 * label. Every file operation is queued on one single-thread executor, so opening, restoring,
 * writing, flushing and closing happen in the order they were called. appendFrame builds its rows
 * and bumps the count on the caller's thread, then queues only the disk write. open must be queued
 * before any rows can land, and close shuts the executor down, so nothing may be called after it.
 */
package com.zaltanix.faz0

import android.os.SystemClock
import android.util.Log
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * Tek satir = bir elin bir andaki 21 landmark'i.
 * Kolonlar: ts,label,hand_index,handedness,score,x0,y0,z0,...,x20,y20,z20  (68 kolon)
 *
 * Tum dosya IO'su tek bir ExecutorService'te sirali tutulur.
 */
class CsvLogger(val file: File) {

    /**
     * Read and assigned only inside executor tasks, so it needs no locking.
     */
    private var writer: BufferedWriter? = null
    private val executor = Executors.newSingleThreadExecutor()

    /** Etiket basina kayitli frame sayaci. */
    private val counts = ConcurrentHashMap<String, Int>()

    /**
     * Like writer, it is touched only on the executor thread.
     */
    private var lastFlushMs = 0L

    /** Dosyayi executor'da acar. Dosya bos/yoksa basligi yazar. */
    fun open() {
        executor.execute {
            try {
                // The header goes in only for a missing or empty file, so reopening an existing
                // log appends rows without repeating it.
                val isNew = !file.exists() || file.length() == 0L
                writer = BufferedWriter(FileWriter(file, true))
                if (isNew) {
                    writer?.write(CSV_HEADER)
                    writer?.newLine()
                    writer?.flush()
                }
                lastFlushMs = SystemClock.uptimeMillis()
            } catch (e: Exception) {
                Log.e(TAG, "CSV acilamadi: ${file.absolutePath}", e)
            }
        }
    }

    /**
     * Mevcut dosyayi tarayip etiket basina frame sayilarini geri yukler.
     * Disk IO'su oldugu icin executor'da calisir; sonuc onLoaded'a verilir.
     * Yalnizca hand_index == 0 satirlari sayilir (frame basina bir satir).
     */
    fun restoreCounts(onLoaded: (Map<String, Int>) -> Unit) {
        executor.execute {
            val restored = LinkedHashMap<String, Int>()
            try {
                if (file.exists()) {
                    file.bufferedReader().use { reader ->
                        reader.lineSequence()
                            .drop(1) // header
                            .filter { it.isNotBlank() }
                            .forEach { line ->
                                val parts = line.split(',', limit = 4)
                                // Only the first three fields are needed, so limit 4 avoids
                                // splitting the 63 coordinates. For example, "123,wave,0,Left,..."
                                // adds one to wave, while its second-hand row "123,wave,1,..." is
                                // skipped.
                                if (parts.size >= 3 && parts[2] == "0") {
                                    val label = parts[1]
                                    restored[label] = (restored[label] ?: 0) + 1
                                }
                            }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "CSV sayaclari okunamadi", e)
            }
            // Bellekteki sayaclari okunanla degistir; disariya kopya gec.
            counts.clear()
            counts.putAll(restored)
            // The callback runs on the executor thread, not the caller's.
            onLoaded(restored.toMap())
        }
    }

    /**
     * Bir frame'i yazar (birden cok el olursa her el bir satir).
     * Etiketin yeni frame sayisini doner; yazilacak satir yoksa null.
     */
    fun appendFrame(frame: FrameResult, label: String): Int? {
        val result = frame.result
        val hands = result.landmarks()
        // A frame with no hands writes nothing and leaves the count unchanged.
        if (hands.isEmpty()) return null

        val ts = result.timestampMs()

        val lines = ArrayList<String>(hands.size)
        for (handIndex in hands.indices) {
            val landmarks = hands[handIndex]
            // A hand with the wrong landmark count is dropped. If every hand is dropped, the
            // lines.isEmpty check below returns null.
            if (landmarks.size != LANDMARK_COUNT) {
                Log.w(TAG, "Beklenmeyen landmark sayisi: ${landmarks.size}, satir atlandi")
                continue
            }
            val rawSide = frame.rawHandedness.getOrElse(handIndex) { "" }
            val side = trainingConventionHandedness(rawSide)
            val score = frame.scores.getOrElse(handIndex) { 0f }

            val sb = StringBuilder(512)
            sb.append(ts).append(',')
            sb.append(label).append(',')
            sb.append(handIndex).append(',')
            // A missing handedness entry becomes "" via getOrElse above and is written as Unknown.
            sb.append(if (side.isEmpty()) "Unknown" else side).append(',')
            // Locale.US forces a dot as the decimal separator, so a comma locale cannot add extra
            // columns.
            sb.append("%.4f".format(Locale.US, score))
            for (lm in landmarks) {
                sb.append(',')
                sb.append("%.6f".format(Locale.US, lm.x()))
                sb.append(',')
                sb.append("%.6f".format(Locale.US, lm.y()))
                sb.append(',')
                sb.append("%.6f".format(Locale.US, lm.z()))
            }
            lines.add(sb.toString())
        }

        if (lines.isEmpty()) return null

        // This runs on the caller's thread, so the returned count is known before the write is
        // queued.
        val newCount = (counts[label] ?: 0) + 1
        counts[label] = newCount

        executor.execute {
            // When open has not run yet, has failed, or close has already run, these rows are
            // silently dropped.
            val w = writer ?: return@execute
            try {
                for (line in lines) {
                    w.write(line)
                    w.newLine()
                }
                // Flush en fazla FLUSH_INTERVAL_MS'de bir yapilir.
                val nowMs = SystemClock.uptimeMillis()
                // With a 1000 ms interval and the last flush at 5000, rows at 5400 stay buffered
                // and rows at 6000 trigger a flush.
                if (nowMs - lastFlushMs >= FLUSH_INTERVAL_MS) {
                    w.flush()
                    lastFlushMs = nowMs
                }
            } catch (e: Exception) {
                Log.e(TAG, "CSV satiri yazilamadi", e)
            }
        }

        return newCount
    }

    /**
     * Tamponu bosaltir. Bittiginde executor thread'inde onFlushed cagrilir;
     * cagiran thread beklemez.
     */
    fun flush(onFlushed: (() -> Unit)? = null) {
        executor.execute {
            try {
                writer?.flush()
                lastFlushMs = SystemClock.uptimeMillis()
            } catch (e: Exception) {
                Log.e(TAG, "CSV flush edilemedi", e)
            }
            // The callback fires even when the flush threw.
            onFlushed?.invoke()
        }
    }

    fun close() {
        executor.execute {
            try {
                writer?.flush()
                writer?.close()
            } catch (e: Exception) {
                Log.e(TAG, "CSV kapatilamadi", e)
            }
            writer = null
        }
        // Queued tasks, including the close task above, still run, but any later execute call is
        // rejected.
        executor.shutdown()
    }

    companion object {
        const val FILE_NAME = "landmarks.csv"

        private const val FLUSH_INTERVAL_MS = 1000L
    }
}

/**
 * Toplam sutun: ts + label + hand_index + handedness + score + 21×3 = 5 + 63 = 68.
 */
const val LANDMARK_COUNT = 21
/**
 * 5 + 21 × 3 = 68, the same number of columns as CSV_HEADER.
 */
const val CSV_FIELD_COUNT = 5 + LANDMARK_COUNT * 3

/**
 * Produces ts,label,hand_index,handedness,score followed by x0,y0,z0 through x20,y20,z20.
 */
val CSV_HEADER: String = buildString {
    append("ts,label,hand_index,handedness,score")
    for (i in 0 until LANDMARK_COUNT) {
        append(",x$i,y$i,z$i")
    }
}

private const val TAG = "ZaltanixFaz0"
