/*
 * A command-line entry that hands its arguments to one Robolectric test through the zaltanix.start
 * system property, because JUnitCore.runClasses takes only classes. It exits with 2 on bad usage,
 * 0 when the test passes and 1 when it fails, after printing each failure's trace. The test drives
 * each activity through its lifecycle step by step, so the speech engine's init callback can be
 * fired between create and start. It splits the run time between the launcher screen and, when a
 * card is named, the screen that card opens.
 */
package com.zaltanix.faz0

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.Locale
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The start: runs the app under Robolectric, its host here.
 *   HOST:PORT STREAM_PORT SECONDS [konusmaCard|toplamaCard|baglantiCard]
 * Saves the board's address through GlassesSettings, launches the manifest's launcher activity,
 * runs the main looper, optionally presses a menu card, prints the texts on screen and writes a
 * PNG of the screen.
 */
fun main(args: Array<String>) {
    if (args.size !in 3..4) {
        System.err.println("usage: HOST:PORT STREAM_PORT SECONDS [konusmaCard|toplamaCard|baglantiCard]")
        exitProcess(2)
    }
    // The arguments are joined with spaces here and split on spaces in run, so no argument may
    // itself contain a space.
    System.setProperty("zaltanix.start", args.joinToString(" "))
    val result = JUnitCore.runClasses(AppStart::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppStart {
    @Test
    fun run() {
        val args = System.getProperty("zaltanix.start").split(" ")
        // SECONDS must be a whole number; toLong throws otherwise, which fails the test and makes
        // main exit with 1.
        val seconds = args[2].toLong()
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences(MenuActivity.PREFS_NAME, Context.MODE_PRIVATE)
        GlassesSettings(prefs).apply {
            // Inside apply, rotation, mirror, size, quality and oledLayout are this
            // GlassesSettings' own properties, passed back unchanged alongside the new address and
            // stream port.
            save(args[0], rotation, mirror, size, quality)
            saveLink(args[1].toInt(), false, oledLayout)
        }
        // The host has no speech engine that reports ready; the start plays its part.
        ShadowTextToSpeech.addLanguageAvailability(Locale("tr", "TR"))

        var activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val card = args.getOrNull(3)
        // With a card, the time is split: seconds / 2 runs before the click and the rest after it.
        // For example, 5 gives 2 then 3. Without a card, the whole time runs on the first screen.
        runLooper(if (card == null) seconds else seconds / 2)
        if (card != null) {
            // The card argument is a view id name, resolved at run time through getIdentifier in
            // the app's package.
            activity.findViewById<View>(app.resources.getIdentifier(card, "id", app.packageName))!!.performClick()
            // Robolectric only records startActivity calls, so the intent the click recorded is
            // taken and launched by hand.
            activity = launch(shadowOf(activity).nextStartedActivity)
            runLooper(seconds - seconds / 2)
        }

        println("== ${activity.javaClass.simpleName}")
        printTexts(activity.window.decorView)
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { println("spoken: ${shadowOf(it).spokenTextList}") }
        val root = activity.window.decorView
        // The w360dp-h740dp-xhdpi qualifiers give a 720 by 1480 pixel screen; the decor view's
        // size comes from the layout pass that visible() triggers.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is resolved against the working directory, and a later run with the same final
        // activity overwrites the PNG.
        val png = File("target/start/${activity.javaClass.simpleName}.png").absoluteFile
        png.parentFile.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(type, intent).create()
        // The shadow engine never calls back on its own, so the newest TextToSpeech is told
        // SUCCESS right after create, before start and resume run. That instance may belong to an
        // earlier activity if this one made none.
        ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).onInitListener.onInit(TextToSpeech.SUCCESS) }
        return controller.start().postCreate(null).resume().visible().get()
    }

    private fun runLooper(seconds: Long) {
        // Wall-clock time is used, and idling every 20 ms lets the main looper run what other
        // threads post to it during the wait.
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun printTexts(v: View) {
        // An invisible or gone view is skipped together with its whole subtree, and blank texts
        // are not printed.
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
