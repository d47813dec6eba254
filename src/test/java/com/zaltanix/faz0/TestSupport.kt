package com.zaltanix.faz0

import android.app.Activity
import android.content.Context
import android.view.View
import android.os.Looper
import board.BoardStub
import java.nio.file.Files
import java.nio.file.Path
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

val appContext: Context get() = RuntimeEnvironment.getApplication()

fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

/** Starts the board stand-in on free ports, serving the given JPEGs. */
fun startBoard(vararg frames: ByteArray, port: Int = 0, streamPort: Int = 0): BoardStub {
    val dir: Path = Files.createTempDirectory("kareler")
    frames.forEachIndexed { i, f -> Files.write(dir.resolve("%03d.jpg".format(i)), f) }
    return BoardStub(dir, port, streamPort, Files.createTempDirectory("ekranlar")).apply { start() }
}

/** Stores the board's address the way the Baglanti screen does. */
fun pointAppAt(port: Int, streamPort: Int, layout: OledLayout = OledLayout.PANEL, mirror: Boolean = false) {
    GlassesSettings(appContext.getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE)).apply {
        save("127.0.0.1:$port", 0, mirror, GlassesSettings.DEFAULT_SIZE, GlassesSettings.DEFAULT_QUALITY)
        saveLink(streamPort, false, layout)
    }
}

/** Runs the main looper (posts from other threads included) until [done] holds. */
fun idleUntil(what: String, timeoutMs: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(20)
    }
    fail("timed out waiting for $what")
}

/** Runs the main looper for [ms] milliseconds. */
fun idleFor(ms: Long) {
    val end = System.currentTimeMillis() + ms
    idleUntil("$ms ms", ms + 1000) { System.currentTimeMillis() > end }
}
