/*
 * Runs MainActivity against ForumStandIn serving the files copied from stubs/forum, then prints
 * whichever first screen appears: a showing dialog's title and message, the error view's text, or
 * the URL the WebView loaded. It asserts nothing, so it fails only when waitFor times out.
 */
package com.example.wecf

import android.view.View
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README): MainActivity in its host, the forum stand-in serving stubs/forum; prints what the screen shows. */
@RunWith(RobolectricTestRunner::class)
class ForumStart : ForumTestSupport() {

    @Test fun startTheApp() {
        File("stubs/forum").copyRecursively(folder.root, overwrite = true)
        start()
        val errorView = activity.findViewById<View>(R.id.errorView)
        waitFor("the first screen") {
            dialog()?.isShowing == true || errorView.visibility == View.VISIBLE || shadowOf(webView).lastLoadedUrl != null
        }
        println(
            dialog()?.takeIf { it.isShowing }?.let { "${it.text(androidx.appcompat.R.id.alertTitle)}\n${it.text(android.R.id.message)}" }
                ?: activity.findViewById<TextView>(R.id.tvErrorMsg).text.takeIf { errorView.visibility == View.VISIBLE }
                ?: "WebView: ${shadowOf(webView).lastLoadedUrl}"
        )
    }
}
