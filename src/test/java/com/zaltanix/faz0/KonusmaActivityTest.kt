/*
 * Drives KonusmaActivity in Robolectric against a BoardStub serving a synthetic hand stream. It
 * checks the card text, speech, the frames that reach the board's screens and the HTTP requests
 * the board logs. Each test launches through launch, which starts a board, points the app at its
 * ports and records every change of the state and result texts into card before the activity
 * becomes visible. Every board started, including ones started midway through a test, goes into
 * boards so tearDown stops them all.
 */
package com.zaltanix.faz0

import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import board.BoardStub
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * JPEG of pose 5's marker dots, which the tests expect the screen to show as YARDIM.
 */
val YARDIM = SyntheticHands.jpeg(SyntheticHands.pose(5))

@RunWith(RobolectricTestRunner::class)
class KonusmaActivityTest {
    private val boards = ArrayList<BoardStub>()

    @Before
    fun setUp() = ShadowTextToSpeech.addLanguageAvailability(Locale("tr", "TR"))

    @After
    fun tearDown() = boards.forEach { it.stop() }

    /** The card as "state|text", each time either changes. */
    private val card = ArrayList<String>()

    // Listeners go on before start and resume, so even the first card shown is captured. The
    // speech engine's init callback is fired by hand before the activity resumes.
    private fun launch(layout: OledLayout = OledLayout.PANEL, frame: ByteArray = YARDIM): Pair<KonusmaActivity, BoardStub> {
        val board = startBoard(frame).also { boards.add(it) }
        pointAppAt(board.port(), board.streamPort(), layout)
        val controller = Robolectric.buildActivity(KonusmaActivity::class.java).create()
        val screen = controller.get()
        val state = screen.view<TextView>(R.id.stateText)
        val result = screen.view<TextView>(R.id.resultText)
        // Each of the two views adds an entry on its own change, so one update of both fields adds
        // two entries, the first pairing the new text of one view with the old text of the other.
        for (v in listOf(state, result)) v.doAfterTextChanged { card.add("${state.text}|${result.text}") }
        // The host never reports the speech engine ready; play Android's part.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        controller.start().postCreate(null).resume().visible()
        return screen to board
    }

    private fun KonusmaActivity.state() = view<TextView>(R.id.stateText).text.toString()

    @Test
    fun aHeldSignIsShownSpokenOnceAndDrawnOnThePanel() {
        val (screen, board) = launch()
        idleUntil("confirmed word") { screen.state() == screen.getString(R.string.talk_state_word) }
        val offline = card.indexOf("${screen.getString(R.string.talk_state_offline)}|${screen.getString(R.string.talk_hint_offline)}")
        val candidate = card.indexOf("${screen.getString(R.string.talk_state_hand)}|YARDIM")
        val word = card.indexOf("${screen.getString(R.string.talk_state_word)}|YARDIM")
        assertTrue("$card", offline in 0 until candidate && candidate < word)
        assertEquals(1f, screen.view<TextView>(R.id.resultText).alpha)
        assertEquals(100, screen.view<LinearProgressIndicator>(R.id.confidenceBar).progress)
        assertNotNull(screen.view<ImageView>(R.id.glassesPreview).drawable)
        idleUntil("stream fps") { screen.view<TextView>(R.id.statusText).text.matches(Regex("akıyor · \\d+ fps")) }

        // Expected PANEL frames for a confirmed "yardım". Only target 1 is compared; target 0 must
        // have received something and target 2 nothing.
        val panel = OledRenderer.frames(OledLayout.PANEL, null, "", null, PanelVerisi(Algilama.KELIME, kelime = "yardım"))
        idleUntil("detection panel") { board.screens(1).any { it.contentEquals(panel[1]) } }
        assertTrue(board.screens(0).isNotEmpty() && board.screens(2).isEmpty())
        // The matrix request carries "yardim" with a plain i, while speech and the panel use
        // "yardım".
        idleUntil("matrix text") { board.log().any { it.startsWith("GET /matris?metin=yardim ") } }
        assertTrue(board.log().any { it.startsWith("GET /matris?mod=el ") })

        // Gives a repeated utterance a further second to appear; the spoken list must still hold
        // exactly one entry.
        idleFor(1000)
        assertEquals(listOf("yardım"), shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList)
    }

    @Test
    fun sameAndSplitLayoutsUseTheirTargets() {
        // AYNI must write only to target 2, and AYRIK only to targets 0 and 1. The wait watches
        // the highest target of each set, after which no target outside the set may hold a frame.
        for ((layout, targets) in listOf(OledLayout.AYNI to setOf(2), OledLayout.AYRIK to setOf(0, 1))) {
            val (_, board) = launch(layout)
            val expected = OledRenderer.frames(layout, "yardım", StreamState.AKIYOR.etiket, null)
            assertEquals(targets, expected.keys)
            idleUntil("$layout word frame") { board.screens(targets.max()).any { it.contentEquals(expected[targets.max()]) } }
            assertEquals(targets, (0..2).filter { board.screens(it).isNotEmpty() }.toSet())
        }
    }

    @Test
    fun aStoppedBoardShowsOfflineAndTheStreamReconnectsWithBackOff() {
        val (screen, board) = launch()
        val status = screen.view<TextView>(R.id.statusText)
        idleUntil("streaming") { status.text.startsWith(StreamState.AKIYOR.etiket) }
        board.stop()
        idleUntil("dropped") { status.text == StreamState.KOPTU.etiket }
        assertEquals(screen.getString(R.string.talk_state_offline), screen.state())

        // A port that answers every attempt with 503: the reconnects come ever slower.
        val attempts = java.util.concurrent.CopyOnWriteArrayList<Long>()
        // A plain socket on the stream port, bound once the board has stopped, answers each
        // connection with a 503 and closes it, recording when each attempt came.
        val server = java.net.ServerSocket(board.streamPort(), 5, java.net.InetAddress.getByName("127.0.0.1"))
        val acceptor = Thread {
            runCatching {
                while (true) server.accept().use {
                    attempts.add(System.currentTimeMillis())
                    it.getOutputStream().write("HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n".toByteArray())
                }
            }
        }.apply { start() }
        idleUntil("three reconnects") { attempts.size >= 3 }
        // The port is free only once the thread blocked in accept() has left it.
        server.close()
        acceptor.join(2000)
        // Only the first two gaps are used and each must grow. For example, gaps of 450 ms then
        // 800 ms pass (≥400 and ≥450+300), while 450 then 600 fail.
        val (first, second) = attempts.zipWithNext { a, b -> b - a }
        assertTrue("gaps $first, $second ms", first >= 400 && second >= first + 300)

        // A fresh board on the same two ports must be picked up by the running reconnects, without
        // relaunching the screen.
        startBoard(YARDIM, port = board.port(), streamPort = board.streamPort()).also { boards.add(it) }
        idleUntil("streaming again") { status.text.startsWith(StreamState.AKIYOR.etiket) }
    }

    @Test
    fun noHandThenPillLinkAndBack() {
        // jpeg() with no hands gives an all-black frame.
        val (screen, _) = launch(frame = SyntheticHands.jpeg())
        idleUntil("no hand") { screen.state() == screen.getString(R.string.talk_state_nohand) }
        assertEquals(screen.getString(R.string.talk_hint_nohand), screen.view<TextView>(R.id.resultText).text.toString())

        val debug = screen.view<TextView>(R.id.debugText)
        val pill = screen.view<View>(R.id.statusPill)
        // The status pill toggles the debug text: one click shows it, a second hides it again.
        pill.performClick()
        assertEquals(View.VISIBLE, debug.visibility)
        pill.performClick()
        assertEquals(View.GONE, debug.visibility)
        screen.view<View>(R.id.linkButton).performClick()
        assertEquals(BaglantiActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        screen.view<View>(R.id.backButton).performClick()
        assertTrue(screen.isFinishing)
    }
}
