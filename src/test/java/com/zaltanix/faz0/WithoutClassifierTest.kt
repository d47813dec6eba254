/*
 * Checks how the app behaves when its resource APK carries no assets. A custom Robolectric runner
 * copies the build's resource APK without any assets/ entry and points Robolectric at that copy.
 * The talk-screen test then expects the classifier-missing toast and still sees the hand state.
 * The other test expects the unavailable-classifier text and a disabled slider.
 */
package com.zaltanix.faz0

import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import java.io.File
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Runs its tests against a copy of the resource APK without the model assets. */
class WithoutModelAssetsRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * Robolectric takes the resource APK path from the android_resource_apk property, so replacing
     * it here affects every test in a class run with this runner.
     */
    override fun getBuildSystemApiProperties(): Properties = super.getBuildSystemApiProperties().apply {
        val bare = File.createTempFile("kaynaklar", ".apk").apply { deleteOnExit() }
        ZipFile(getProperty("android_resource_apk")).use { zin ->
            ZipOutputStream(bare.outputStream()).use { zout ->
                for (e in zin.entries()) {
                    // Every entry under assets/ is dropped, and every other entry is copied into
                    // the temporary APK.
                    if (e.name.startsWith("assets/")) continue
                    zout.putNextEntry(ZipEntry(e))
                    zin.getInputStream(e).use { it.copyTo(zout) }
                    zout.closeEntry()
                }
            }
        }
        // The copy is deleted when the JVM exits, so each test JVM builds its own copy.
        setProperty("android_resource_apk", bare.path)
    }
}

@RunWith(WithoutModelAssetsRunner::class)
class WithoutClassifierTest {
    @Test
    fun withoutTheClassifierItToastsAndStillShowsHands() {
        val board = startBoard(YARDIM)
        try {
            pointAppAt(board.port(), board.streamPort())
            // setup() runs create, start and resume before returning, so the toast raised during
            // startup is already the latest one when it is asserted.
            val screen = Robolectric.buildActivity(KonusmaActivity::class.java).setup().get()
            assertEquals(screen.getString(R.string.talk_classifier_missing), ShadowToast.getTextOfLatestToast())
            val state = screen.view<TextView>(R.id.stateText)
            // Frames arrive from the board's threads, so the state only changes while the main
            // looper is idled repeatedly; idleUntil fails after ten seconds.
            idleUntil("hand shown") { state.text == screen.getString(R.string.talk_state_hand) }
            assertEquals(screen.getString(R.string.talk_hint_hand), screen.view<TextView>(R.id.resultText).text.toString())
        } finally {
            // Stopping in finally frees the board's ports and threads even when an assertion
            // fails.
            board.stop()
        }
    }

    @Test
    fun toplamaClassifyModeSaysThereIsNoClassifier() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Checking a switch in code calls its checked-change listener at once, so these assertions
        // need no looper idling.
        screen.view<SwitchCompat>(R.id.modeSwitch).isChecked = true
        assertEquals(screen.getString(R.string.classifier_unavailable), screen.view<TextView>(R.id.resultText).text.toString())
        assertEquals(false, screen.view<SeekBar>(R.id.rejectSlider).isEnabled)
    }
}
