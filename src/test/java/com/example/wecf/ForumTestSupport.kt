/*
 * Gives each test its own TemporaryFolder served by a fresh ForumStandIn, and an activity built by
 * start(). The server reads files from disk on each request, so tests write them with serve or
 * serveVersion before calling start(), or before a retry. waitFor idles the main looper in a loop
 * with short sleeps until a condition holds.
 */
package com.example.wecf

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

const val HOME = "https://forum.sample-forum.example/"
const val APK_URL = HOME + "app/forum.apk"

/** Starts the forum stand-in on a folder of its own for each test, and drives MainActivity. */
abstract class ForumTestSupport {
    @get:Rule val folder = TemporaryFolder()
    lateinit var forum: ForumStandIn
    lateinit var controller: ActivityController<MainActivity>
    /**
     * controller is set only by start(); reading activity or webView before that throws
     * UninitializedPropertyAccessException.
     */
    val activity get() = controller.get()
    val webView get() = activity.findViewById<WebView>(R.id.webView)

    @Before fun startForum() { forum = ForumStandIn(folder.root) }
    /**
     * Each test binds a new server to the same address, so the previous one must be stopped here.
     */
    @After fun stopForum() = forum.close()

    /**
     * Creates missing parent folders, so a path such as app/version.json can be written directly,
     * and it overwrites an existing file.
     */
    fun serve(path: String, bytes: ByteArray) = File(folder.root, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    /**
     * Values go into the JSON text as they are; for example code = 2 with apkUrl = " " gives
     * versionCode 2 and an apkUrl of a single space.
     */
    fun serveVersion(code: Int, force: Boolean = false, log: String = "", apkUrl: String = APK_URL) = serve(
        "app/version.json",
        """{"versionCode":$code,"versionName":"2.0","apkUrl":"$apkUrl","updateLog":"$log","force":$force}""".toByteArray()
    )

    fun start() {
        // setup() runs create, start, postCreate, resume and visible, so the app's start-up work
        // begins here; calling it again replaces the controller and the activity.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the main looper until [condition] holds: the app's background threads post their results to it. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // The deadline is 10 s of wall-clock time; a condition that already holds returns without
        // idling.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun waitForHome() = waitFor("the forum home") { shadowOf(webView).lastLoadedUrl == HOME }

    fun waitForDialog(title: String): AlertDialog {
        // Only the latest dialog is looked at, so a newer dialog with another title hides an older
        // one.
        waitFor("the dialog $title") { dialog()?.let { it.isShowing && it.text(androidx.appcompat.R.id.alertTitle) == title } == true }
        return dialog()!!
    }

    /**
     * Null when no dialog has been shown; the cast fails if the latest dialog isn't an AppCompat
     * AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
}

fun AlertDialog.text(id: Int) = findViewById<android.widget.TextView>(id)?.text?.toString()

fun AlertDialog.press(which: Int, label: String) {
    // Checks the button's label before clicking, then idles so that whatever the click posts has
    // run.
    getButton(which).run { assertEquals(label, text); performClick() }
    shadowOf(Looper.getMainLooper()).idle()
}
