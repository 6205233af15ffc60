/*
 * Drives MainActivity, already on HOME after a version check that offers no update, through its
 * browsing behaviour: which links stay in the WebView, how load errors fill the error view,
 * pull-to-refresh, back navigation, and the top bar's insets and colour. Each test gets the app's
 * WebViewClient through Robolectric's shadow and calls its callbacks directly with hand-built
 * requests, errors and responses. It then checks views, shadow counters and started intents.
 * finishPage and pullDown supply what the host never produces on its own: a page-finished callback
 * with time for delayed work, and drawn frames after a touch gesture.
 */
package com.example.wecf

import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class BrowsingTest : ForumTestSupport() {
    /**
     * Read afresh on each access, so it always follows the WebView of the current activity and the
     * client installed on it.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val errorView get() = activity.findViewById<View>(R.id.errorView)
    private val errorMessage get() = activity.findViewById<TextView>(R.id.tvErrorMsg).text.toString()
    private val swipeRefresh get() = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
    private val topBar get() = activity.findViewById<View>(R.id.topBar)

    /**
     * Version code 1 is served so that start-up reaches HOME, and every test here begins from that
     * loaded page.
     */
    @Before fun startAtHome() {
        serveVersion(code = 1)
        start()
        waitForHome()
    }

    /**
     * Only the URL and the main-frame flag vary, since those are what the client's link and error
     * handling are tested against.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The error code is fixed at timeout; the tests check only that the description shows up in
     * the message.
     */
    private fun loadError(description: String) = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_TIMEOUT
        override fun getDescription() = description
    }

    /**
     * Reports HOME as finished, then advances the main looper 120 ms so anything the activity
     * posts in response, with up to that delay, has run before the assertions.
     */
    private fun finishPage() {
        client.onPageFinished(webView, HOME)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120))
    }

    /**
     * A HOME path and a subdomain of the forum's domain stay in the WebView (false). A host that
     * only ends with the same text, with no dot before it, is intercepted (true) and raises a
     * confirmation dialog whose message ends with the URL.
     */
    @Test fun forumLinksStayInsideAndOtherLinksAskFirst() {
        assertFalse(client.shouldOverrideUrlLoading(webView, request(HOME + "t/1")))
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://img.sample-forum.example/a.png")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://notsample-forum.example/x")))

        val dialog = waitForDialog("站外链接提示")
        assertTrue(dialog.text(android.R.id.message)!!.endsWith("\n\nhttps://notsample-forum.example/x"))
        dialog.press(BUTTON_POSITIVE, "确认")
        // Confirming must hand the URL to another app through ACTION_VIEW.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://notsample-forum.example/x", browser.dataString)

        assertTrue(CookieManager.getInstance().acceptCookie())
    }

    @Test fun loadErrorsShowTheErrorViewAndRetryLoadsTheHome() {
        // Failures of subresources (mainFrame = false), whether network or HTTP 404, must leave
        // the error view hidden.
        client.onReceivedError(webView, request(HOME + "a.js", mainFrame = false), loadError("net::ERR_FAILED"))
        client.onReceivedHttpError(webView, request(HOME + "a.png", mainFrame = false), WebResourceResponse(null, null, 404, "Not Found", null, null))
        assertEquals(View.GONE, errorView.visibility)

        // A main-frame failure shows the view with the description in parentheses. The later HTTP
        // and SSL errors each replace the text, so the most recent failure decides the message.
        client.onReceivedError(webView, request(HOME), loadError("net::ERR_TIMED_OUT"))
        assertEquals(View.VISIBLE, errorView.visibility)
        assertTrue(errorMessage.endsWith("(net::ERR_TIMED_OUT)"))
        client.onReceivedHttpError(webView, request(HOME), WebResourceResponse(null, null, 503, "Unavailable", null, null))
        assertEquals("服务器错误：503", errorMessage)
        var cancelled = false
        // The handler only records cancel(), and the SSL error must end in it.
        client.onReceivedSslError(webView, object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, HOME))
        assertTrue(cancelled)
        assertEquals("证书异常，已阻止访问", errorMessage)

        // Loading another page first shows that retry goes to HOME rather than to the last URL.
        webView.loadUrl(HOME + "t/1")
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(HOME, shadowOf(webView).lastLoadedUrl)
    }

    /**
     * Sends down, two moves and up at x = 100, a 390 px drag, all with the same event time and no
     * waits in between.
     */
    private fun pullDown() {
        val time = SystemClock.uptimeMillis()
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100f, y, 0))
        }
        // The host draws no frames: draw one that comes after the end of the spinner's animation
        swipeRefresh.getChildAt(1).animation?.startTime = -1_000
        // The bitmap only gives draw() a canvas of the layout's size; nothing reads its pixels.
        val frame = Canvas(Bitmap.createBitmap(swipeRefresh.width, swipeRefresh.height, Bitmap.Config.ARGB_8888))
        repeat(2) { swipeRefresh.draw(frame) }
    }

    /**
     * At the top of the page one pull reloads once and shows the spinner until finishPage. After
     * scrolling 100 px down the same gesture must not reload, so the count stays 1.
     */
    @Test fun pullToRefreshReloadsOnlyAtTheTopOfThePage() {
        pullDown()
        assertEquals(1, shadowOf(webView).reloadInvocations)
        assertTrue(swipeRefresh.isRefreshing)
        finishPage()
        assertFalse(swipeRefresh.isRefreshing)

        webView.scrollY = 100
        pullDown()
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    /**
     * canGoBack decides the outcome: true calls goBack and keeps the activity, false finishes it.
     */
    @Test fun backGoesBackInTheHistoryElseClosesTheApp() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * NATIVE mode makes drawing into a Bitmap produce real pixels.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun topBarTakesTheStatusBarHeightAndThePageColour() {
        // A 48 px status-bar inset at the top must become the top bar's height.
        ViewCompat.dispatchApplyWindowInsets(topBar, WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0)).build())
        assertEquals(48, topBar.layoutParams.height)

        // The host's WebView leaves its frame to a renderer that gives none: give it the screen's
        for ((edge, size) in listOf("mRight" to swipeRefresh.width, "mBottom" to swipeRefresh.height)) {
            // Writes View's private mRight and mBottom by reflection, giving the WebView the
            // layout's size without a layout pass; with left and top at 0 it spans the whole
            // screen.
            View::class.java.getDeclaredField(edge).apply { isAccessible = true }.setInt(webView, size)
        }
        // A solid page colour must be copied to the top bar once the page finishes.
        webView.background = ColorDrawable(Color.rgb(200, 40, 10))
        finishPage()
        assertEquals(Color.rgb(200, 40, 10), (topBar.background as ColorDrawable).color)

        // With no background the top bar is expected to fall back to #1698d0.
        webView.background = null
        finishPage()
        assertEquals(Color.parseColor("#1698d0"), (topBar.background as ColorDrawable).color)
    }
}
