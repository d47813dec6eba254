package com.zaltanix.faz0

import android.content.Context
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import board.BoardStub
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BaglantiActivityTest {
    private lateinit var board: BoardStub
    private lateinit var screen: BaglantiActivity

    @Before
    fun setUp() {
        board = startBoard(SyntheticHands.jpeg(SyntheticHands.pose(1)))
        pointAppAt(board.port(), board.streamPort())
        screen = Robolectric.buildActivity(BaglantiActivity::class.java).setup().get()
    }

    @After
    fun tearDown() = board.stop()

    private fun toastIs(id: Int, vararg args: Any) =
        idleUntil("toast ${screen.getString(id, *args)}") { ShadowToast.getTextOfLatestToast() == screen.getString(id, *args) }

    @Test
    fun saveStoresTheClampedFormAndPushesAyar() {
        assertEquals("127.0.0.1:${board.port()}", screen.view<EditText>(R.id.hostInput).text.toString())
        screen.view<Spinner>(R.id.rotationSpinner).setSelection(2)
        screen.view<CheckBox>(R.id.mirrorCheck).isChecked = true
        screen.view<Spinner>(R.id.sizeSpinner).setSelection(2)
        screen.view<SeekBar>(R.id.qualitySlider).progress = 7
        screen.view<EditText>(R.id.streamPortInput).setText("70000")
        screen.view<RadioButton>(R.id.oledAyni).isChecked = true
        screen.view<Button>(R.id.saveButton).performClick()

        toastIs(R.string.glasses_saved)
        val stored = GlassesSettings(screen.getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE))
        assertEquals(listOf(180, true, "VGA", 17, 65535, OledLayout.AYNI),
            listOf(stored.rotation, stored.mirror, stored.size, stored.quality, stored.streamPort, stored.oledLayout))
        assertEquals("65535", screen.view<EditText>(R.id.streamPortInput).text.toString())
        idleUntil("/ayar") { board.last("/ayar") != null }
        assertEquals(mapOf("boy" to "VGA", "kalite" to "17", "ayna" to "0", "cevir" to "0"), board.last("/ayar"))
    }

    @Test
    fun connectionTestPrintsTheStatusOrTheFailure() {
        val status = screen.view<TextView>(R.id.statusText)
        screen.view<Button>(R.id.testButton).performClick()
        idleUntil("status summary") { status.text.startsWith("ip ") }
        assertTrue(status.text.toString(), status.text.contains("mod       ap  (Zaltanix)"))
        assertTrue(status.text.contains("oled      2"))

        board.stop()
        screen.view<Button>(R.id.testButton).performClick()
        idleUntil("failure text") { status.text.startsWith(screen.getString(R.string.link_test_failed, "")) }
    }

    @Test
    fun screenTestSendsBothPatterns() {
        screen.view<Button>(R.id.screenTestButton).performClick()
        toastIs(R.string.link_screen_test_ok)
        assertArrayEquals(OledRenderer.testPattern("SOL"), board.screens(0).single())
        assertArrayEquals(OledRenderer.testPattern("SAG"), board.screens(1).single())
    }

    @Test
    fun wifiSendNeedsAnSsidAndSendsBothFields() {
        screen.view<EditText>(R.id.wifiSsidInput).setText("   ")
        screen.view<Button>(R.id.wifiSendButton).performClick()
        toastIs(R.string.link_wifi_needs_ssid)
        Thread.sleep(200)
        assertNull(board.last("/wifi"))

        screen.view<EditText>(R.id.wifiSsidInput).setText("Ev Agi")
        screen.view<EditText>(R.id.wifiPasswordInput).setText("s&fre =1")
        screen.view<Button>(R.id.wifiSendButton).performClick()
        toastIs(R.string.link_wifi_sent)
        assertEquals(mapOf("ssid" to "Ev Agi", "sifre" to "s&fre =1"), board.last("/wifi"))
    }
}
