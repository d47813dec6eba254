/*
 * Tests SignRecognizer with the classifier from SignClassifier.create, fed FrameResults built
 * directly from landmark arrays instead of images. frame makes one hand or none with a chosen raw
 * handedness, and takes the physical handedness from correctedHandedness, so the mirroring rules
 * run as they would on real input. The tests cover acceptance of every synthetic pose, all three
 * reject reasons, confirmation after the stable frame count, reset, and the left-hand and mirror
 * conventions.
 */
package com.zaltanix.faz0

import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignRecognizerTest {
    private lateinit var recognizer: SignRecognizer

    @Before
    fun setUp() {
        recognizer = SignRecognizer(SignClassifier.create(appContext))
    }

    /** One hand with the given landmarks, as HandLandmarkerHelper would hand it on. */
    private fun frame(hand: Pair<FloatArray, FloatArray>?, raw: String = "Left", mirrored: Boolean = false): FrameResult {
        // A null hand gives empty lists. Each landmark gets z = 0, and each hand gets one category
        // with score 1 and the raw label.
        val hands = listOfNotNull(hand).map { (x, y) -> (0 until 21).map { NormalizedLandmark(x[it], y[it], 0f) } }
        val result = HandLandmarkerResult(0L, hands, hands.map { listOf(Category(1f, raw)) })
        return FrameResult(result, SyntheticHands.W, SyntheticHands.H, mirrored,
            hands.map { raw }, hands.map { correctedHandedness(raw, mirrored) }, hands.map { 1f })
    }

    /**
     * Flips x about the image centre, so x = 0.3 becomes 0.7, while y stays as it is.
     */
    private fun mirrored(hand: Pair<FloatArray, FloatArray>) =
        FloatArray(21) { 1f - hand.first[it] } to hand.second

    @Test
    fun everySyntheticPoseIsAcceptedAsItsOwnLabel() {
        for (k in LABELS.indices) {
            val r = recognizer.process(frame(SyntheticHands.pose(k)))
            assertEquals(LABELS[k], r.frameLabel)
            assertEquals(RejectReason.KABUL, r.reason)
        }
    }

    @Test
    fun rejectReasons() {
        assertEquals(SignResult(RejectReason.EL_YOK, null, 0f, NO_SIGN), recognizer.process(frame(null)))

        // Where one pose turns into another, neither class is likely enough (distance not checked).
        recognizer.rejectDistance = Float.MAX_VALUE
        val (ax, ay) = SyntheticHands.pose(4)
        val (bx, by) = SyntheticHands.pose(5)
        // Steps t from 0 to 1 by 0.01 between poses 4 and 5 and keeps the first result that is not
        // accepted. With a hand present and the distance check disabled above, it must be low
        // confidence.
        val low = (0..100).map { it / 100f }.map { t ->
            recognizer.process(frame(FloatArray(21) { ax[it] + t * (bx[it] - ax[it]) } to FloatArray(21) { ay[it] + t * (by[it] - ay[it]) }))
        }.first { it.reason != RejectReason.KABUL }
        assertEquals(RejectReason.GUVEN_DUSUK, low.reason)
        assertTrue(low.confidence < recognizer.meta.minConfidence)

        // Confident, but farther from the centroid than the reject distance.
        val (x, y) = SyntheticHands.pose(3)
        // Landmark 8 is the tip of the first finger. Shifting it by 0.02 (about 6 px at width 320)
        // keeps it labelled tesekkurler, yet puts it past a reject distance of 0.05; the meta
        // value accepts it again.
        x[8] += 0.02f
        recognizer.rejectDistance = 0.05f
        val far = recognizer.process(frame(x to y))
        assertEquals(listOf(RejectReason.MESAFE_UZAK, "tesekkurler"), listOf(far.reason, far.frameLabel))
        recognizer.rejectDistance = recognizer.meta.rejectDistance
        assertEquals(RejectReason.KABUL, recognizer.process(frame(x to y)).reason)
    }

    @Test
    fun aWordIsConfirmedAfterStableFramesAndForgotten() {
        val evet = frame(SyntheticHands.pose(0))
        val su = frame(SyntheticHands.pose(6))
        assertEquals(3, recognizer.meta.stableFrames)
        // stableFrames is 3, so the first two evet frames confirm nothing and the third confirms
        // evet.
        assertEquals(listOf(NO_SIGN, NO_SIGN, "evet"), List(3) { recognizer.process(evet).confirmed })

        // A different sign must be held just as long; a rejected frame breaks its run.
        recognizer.process(su)
        // A distance of 0 rejects the second su frame, so the su run restarts. Three more su
        // frames are then needed, and evet stays confirmed meanwhile.
        recognizer.rejectDistance = 0f
        assertEquals(RejectReason.MESAFE_UZAK, recognizer.process(su).reason)
        recognizer.rejectDistance = recognizer.meta.rejectDistance
        assertEquals(listOf("evet", "evet", "su"), List(3) { recognizer.process(su).confirmed })

        // A frame without a hand clears the confirmed word.
        assertEquals(NO_SIGN, recognizer.process(frame(null)).confirmed)
        List(3) { recognizer.process(evet) }
        // reset drops the run of three evet frames, so the next evet frame confirms nothing.
        recognizer.reset()
        assertEquals(NO_SIGN, recognizer.process(evet).confirmed)
    }

    @Test
    fun mirroredInputAndLeftHandsFollowTheTrainingConvention() {
        val pose = SyntheticHands.pose(9)
        // A mirrored frame of the same hand: MediaPipe's label flips with the image.
        assertEquals("doktor", recognizer.process(frame(mirrored(pose), raw = "Right", mirrored = true)).frameLabel)
        // The other hand (a mirror image, labelled "Right" on unmirrored input) is mirrored back.
        assertEquals("doktor", recognizer.process(frame(mirrored(pose), raw = "Right")).frameLabel)
        assertNull(recognizer.process(frame(null)).frameLabel)
    }
}
