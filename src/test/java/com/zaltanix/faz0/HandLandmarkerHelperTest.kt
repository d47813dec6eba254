/*
 * Runs HandLandmarkerHelper on one synthetic frame and checks what reaches its result callback.
 * Setup must report the CPU delegate through the second callback. A JPEG of pose 11's marker dots
 * is then decoded by MjpegFrameSource and detected on the helper's own single-thread executor. The
 * FrameResult must hold one hand whose 21 landmarks lie within 1.5 pixels of the drawn dots, raw
 * handedness "Left" with physical "Right", and the 320×240 input size.
 */
package com.zaltanix.faz0

import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HandLandmarkerHelperTest {

    @Test
    fun aMarkerDotHandInAJpegYieldsItsLandmarksOnTheCpuFallback() {
        val executor = Executors.newSingleThreadExecutor()
        val results = LinkedBlockingQueue<FrameResult>()
        val delegates = LinkedBlockingQueue<String>()
        val helper = HandLandmarkerHelper(appContext, executor, { results.add(it) }, { delegates.add(it) }, { })
        helper.setup()
        assertEquals("CPU", delegates.poll(5, TimeUnit.SECONDS))

        val (x, y) = SyntheticHands.pose(11)
        val jpeg = SyntheticHands.jpeg(x to y)
        val bitmap = MjpegFrameSource.decodeFrame(jpeg, jpeg.size, 0, false)!!
        // detect runs on the executor, so its result arrives asynchronously and the test blocks on
        // the queue for up to five seconds.
        executor.execute { assertTrue(helper.detect(bitmap, 5L, inputMirrored = false)) }
        val frame = results.poll(5, TimeUnit.SECONDS)!!

        val hand = frame.result.landmarks().single()
        assertEquals(21, hand.size)
        for (i in 0 until 21) {
            // The tolerance is 1.5 pixels in normalised units: 1.5/320 ≈ 0.0047 in x and 1.5/240 =
            // 0.00625 in y.
            assertEquals(x[i], hand[i].x(), 1.5f / SyntheticHands.W)
            assertEquals(y[i], hand[i].y(), 1.5f / SyntheticHands.H)
        }
        assertEquals(listOf("Left", "Right"), listOf(frame.rawHandedness.single(), frame.physicalHandedness.single()))
        assertEquals(SyntheticHands.W to SyntheticHands.H, frame.inputWidth to frame.inputHeight)
        helper.close()
        executor.shutdown()
    }
}
