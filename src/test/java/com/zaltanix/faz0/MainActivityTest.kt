/*
 * Exercises MainActivity in Robolectric: the camera permission panel, the phone camera path, and,
 * with the source switched to the glasses, recording rows to the CSV under filesDir. It also
 * covers sharing that file through the FileProvider, single-frame capture and classify mode.
 * launchOnGlasses starts a board, points the app at it, sets the activity up and taps the source
 * button once, which must leave it reading the glasses label. Boards are kept in boards and
 * stopped after each test.
 */
package com.zaltanix.faz0

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import board.BoardStub
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val boards = ArrayList<BoardStub>()
    /**
     * A getter, so each use builds a fresh File for CsvLogger.FILE_NAME under the app's filesDir.
     */
    private val csv get() = File(appContext.filesDir, CsvLogger.FILE_NAME)

    @After
    fun tearDown() = boards.forEach { it.stop() }

    /** The Toplama screen reading the glasses, which stream [frames]. */
    private fun launchOnGlasses(vararg frames: ByteArray): ActivityController<MainActivity> {
        val board = startBoard(*frames).also { boards.add(it) }
        pointAppAt(board.port(), board.streamPort())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val screen = controller.get()
        screen.view<Button>(R.id.sourceButton).performClick()
        assertEquals(screen.getString(R.string.source_glasses), screen.view<Button>(R.id.sourceButton).text.toString())
        return controller
    }

    private fun MainActivity.text(id: Int) = view<TextView>(id).text.toString()

    /**
     * Sends a single DOWN or UP event at (1, 1). The record button is held between the two calls,
     * and the recording border must show only while it is held.
     */
    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0).apply { source = 0 })

    /**
     * Waits until the latest toast's text equals the given string resource.
     */
    private fun toastIs(screen: MainActivity, id: Int) =
        idleUntil(screen.getString(id)) { ShadowToast.getTextOfLatestToast() == screen.getString(id) }

    @Test
    fun thePermissionPanelAsksAgainThenSendsToTheSettings() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.permissionPanel).visibility)
        assertEquals(screen.getString(R.string.permission_rationale), screen.text(R.id.permissionText))
        assertEquals(screen.getString(R.string.permission_retry), screen.text(R.id.permissionButton))

        // Refused with no rationale to show: only the app's settings can help.
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), asked.requestedPermissions.toList())
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(screen.getString(R.string.open_settings), screen.text(R.id.permissionButton))
        screen.view<Button>(R.id.permissionButton).performClick()
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to Uri.parse("package:${screen.packageName}"),
            settings.action to settings.data)
    }

    @Test
    fun withTheCameraAllowedNoCameraOnlyLogsAndTheLensSwitches() {
        // The permission is granted before setup, so the panel must stay hidden and the preview
        // shown.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Gives the camera start a second of main-looper time before the screen is checked.
        idleFor(1000)
        assertEquals(View.GONE, screen.view<View>(R.id.permissionPanel).visibility)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.previewView).visibility)
        screen.view<Button>(R.id.switchCameraButton).performClick()
        screen.view<Button>(R.id.debugToggleButton).performClick()
        assertEquals(View.VISIBLE, screen.view<View>(R.id.debugPanel).visibility)
        // After the lens switch, the debug detail must name the front camera as "telefon: on
        // kamera".
        idleUntil("front camera in the debug text") { screen.text(R.id.debugDetailText) == "telefon: on kamera" }
    }

    @Test
    fun aHeldBurstIsRecordedUnderTheLabelAndCountedAgainOnANewStart() {
        val controller = launchOnGlasses(SyntheticHands.jpeg(SyntheticHands.pose(5)))
        val screen = controller.get()
        // The spinner takes the plain label "yardim", while the counts show it as "yardım".
        screen.view<Spinner>(R.id.labelSpinner).setSelection(LABELS.indexOf("yardim"))
        val record = screen.view<View>(R.id.recordButton)
        touch(record, MotionEvent.ACTION_DOWN)
        assertEquals(View.VISIBLE, screen.view<View>(R.id.recordingBorder).visibility)
        idleUntil("three recorded frames") { screen.text(R.id.countsText).startsWith("yardım: 3") }
        touch(record, MotionEvent.ACTION_UP)
        assertEquals(View.GONE, screen.view<View>(R.id.recordingBorder).visibility)
        // Rows are read only after the activity is destroyed. The wait needs more than three
        // lines, that is the header plus at least three rows.
        controller.pause().stop().destroy()

        idleUntil("rows on disk") { csv.exists() && csv.readLines().size > 3 }
        val rows = csv.readLines()
        assertEquals(CSV_HEADER, rows[0])
        // Every data row must split into CSV_FIELD_COUNT fields with the label in the second
        // column.
        assertTrue(rows.drop(1).all { it.split(',').size == CSV_FIELD_COUNT && it.split(',')[1] == "yardim" })
        val counted = rows.size - 1

        // A new activity must restore the counts from the file. With, say, 5 rows the detail reads
        // "yardım 5" and the summary shows "evet: 0" and "toplam 5".
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil("restored counts") { again.text(R.id.countsDetailText) == "yardım $counted" }
        assertEquals("evet: 0  ·  toplam $counted", again.text(R.id.countsText))
    }

    @Test
    fun theCsvIsSharedThroughTheFileProviderOnceItHasRows() {
        val screen = launchOnGlasses(SyntheticHands.jpeg(SyntheticHands.pose(0))).get()
        // Sharing before any row is recorded must only toast csv_empty.
        screen.view<Button>(R.id.shareButton).performClick()
        toastIs(screen, R.string.csv_empty)

        touch(screen.view(R.id.recordButton), MotionEvent.ACTION_DOWN)
        idleUntil("a recorded frame") { screen.text(R.id.countsText).startsWith("evet: 1") }
        touch(screen.view(R.id.recordButton), MotionEvent.ACTION_UP)
        screen.view<Button>(R.id.shareButton).performClick()
        // The share runs asynchronously, so the test waits for a started activity before taking
        // it.
        idleUntil("chooser") { shadowOf(screen).peekNextStartedActivity() != null }
        val chooser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(screen.getString(R.string.share_chooser), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        assertEquals("content://com.zaltanix.faz0.fileprovider/veri/landmarks.csv", uri.toString())
        screen.contentResolver.openInputStream(uri!!)!!.bufferedReader().use {
            assertEquals(CSV_HEADER, it.readLine())
        }
    }

    @Test
    fun aSingleFrameIsRecordedOnlyWhenItHasAHand() {
        val screen = launchOnGlasses(SyntheticHands.jpeg(SyntheticHands.pose(2))).get()
        idleUntil("stream") { screen.text(R.id.debugDetailText).contains(StreamState.AKIYOR.etiket) }
        // With a hand in view, one frame is stored, the ok toast shows, both counts become 1 and
        // the board logs a GET /kare request.
        screen.view<Button>(R.id.singleFrameButton).performClick()
        toastIs(screen, R.string.single_frame_ok)
        assertEquals("evet: 1  ·  toplam 1", screen.text(R.id.countsText))
        assertTrue(boards.last().log().any { it.startsWith("GET /kare ") })

        val blank = launchOnGlasses(SyntheticHands.jpeg()).get()
        idleUntil("stream") { blank.text(R.id.debugDetailText).contains(StreamState.AKIYOR.etiket) }
        // A board streaming a blank frame yields the no-hand toast; once that board is stopped,
        // the same button must end in the failure toast.
        blank.view<Button>(R.id.singleFrameButton).performClick()
        toastIs(blank, R.string.single_frame_no_hand)
        boards.last().stop()
        blank.view<Button>(R.id.singleFrameButton).performClick()
        idleUntil("failure toast") {
            // single_frame_failed takes one argument; formatting it with "" gives its fixed
            // prefix, so any error text may follow.
            ShadowToast.getTextOfLatestToast()?.startsWith(blank.getString(R.string.single_frame_failed, "")) == true
        }
    }

    @Test
    fun classifyModeShowsTheRecognisedSignAndStoresTheRejectDistance() {
        val screen = launchOnGlasses(SyntheticHands.jpeg(SyntheticHands.pose(5))).get()
        // Classify mode relabels the switch and hides the capture bar, and the result must read
        // YARDIM with a percentage and kabul.
        screen.view<SwitchCompat>(R.id.modeSwitch).isChecked = true
        assertEquals(screen.getString(R.string.mode_classify), screen.text(R.id.modeSwitch))
        assertEquals(View.GONE, screen.view<View>(R.id.captureBar).visibility)
        idleUntil("recognised sign") { screen.text(R.id.resultText).matches(Regex("YARDIM  %\\d+  kabul")) }

        // Progress 0 makes every frame too far, so the result must end in MESAFE_UZAK's text.
        screen.view<SeekBar>(R.id.rejectSlider).progress = 0
        idleUntil("rejected by distance") { screen.text(R.id.resultText).endsWith(RejectReason.MESAFE_UZAK.aciklama) }
        // Progress 25 must show 2.5 in the label and store 2.5f under reject_distance in the
        // zaltanix_faz2b preferences.
        screen.view<SeekBar>(R.id.rejectSlider).progress = 25
        assertEquals(screen.getString(R.string.reject_distance_label, 2.5f), screen.text(R.id.rejectLabel))
        assertEquals(2.5f, appContext.getSharedPreferences("zaltanix_faz2b", Context.MODE_PRIVATE)
            .getFloat("reject_distance", 0f))

        screen.view<Button>(R.id.glassesSettingsButton).performClick()
        assertEquals(BaglantiActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
    }
}
