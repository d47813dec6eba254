/*
 * Checks MenuActivity's connection badge and its three navigation cards. The badge test waits for
 * the connected text with the exact status string and the ok tint on the dot. It then stops the
 * board and advances the paused main looper, so a later poll finds the board gone and shows
 * offline with the bad tint. The card test clicks each card and checks which activity was started.
 */
package com.zaltanix.faz0

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MenuActivityTest {

    /**
     * Default colour of the tint, or null when no tint is set, so a missing tint fails the
     * comparison.
     */
    private fun dotColor(list: ColorStateList?) = list?.defaultColor

    @Test
    fun badgeShowsTheBoardStatusThenOfflineWhenItStops() {
        val board = startBoard(SyntheticHands.jpeg(SyntheticHands.pose(0)))
        pointAppAt(board.port(), board.streamPort())
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val badge = menu.view<android.widget.TextView>(R.id.badgeText)
        idleUntil("connected badge") { badge.text.startsWith("Bağlı") }
        assertEquals(
            menu.getString(R.string.badge_connected, "127.0.0.1  AP  0 fps  oled 2"),
            badge.text.toString()
        )
        assertEquals(ContextCompat.getColor(menu, R.color.g_ok),
            dotColor(menu.view<android.view.View>(R.id.badgeDot).backgroundTintList))

        board.stop()
        // The next poll comes POLL_MS later on the paused looper.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        idleUntil("offline badge") { badge.text == menu.getString(R.string.badge_offline) }
        assertEquals(ContextCompat.getColor(menu, R.color.g_bad),
            dotColor(menu.view<android.view.View>(R.id.badgeDot).backgroundTintList))
    }

    @Test
    fun cardsOpenTheirScreens() {
        val menu = Robolectric.buildActivity(MenuActivity::class.java).setup().get()
        val shadow = shadowOf(menu)
        // nextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by that card's click.
        for ((card, screen) in listOf(
            R.id.konusmaCard to KonusmaActivity::class.java,
            R.id.toplamaCard to MainActivity::class.java,
            R.id.baglantiCard to BaglantiActivity::class.java,
        )) {
            menu.view<android.view.View>(card).performClick()
            assertEquals(screen.name, shadow.nextStartedActivity.component?.className)
        }
    }
}
