/*
 * Hosts a forum site in a full-screen WebView, but only after a remote version check lets the user
 * in. On start, checkUpdateAndGate fetches a version JSON on a background thread and compares its
 * versionCode with the installed one. It then either loads the home page or shows an update offer,
 * and gateLocked stays true until the user is let through. Accepting the offer checks the install
 * permission, downloads the APK behind a progress dialog whose visibility doubles as the cancel
 * signal, then hands the file to the system installer. The WebView client keeps navigation inside
 * the allowed domain, sends other links to an external app after confirmation, shows an error
 * panel on main-frame failures and tints the top bar from the page's top pixels after each load.
 */
package com.example.wecf

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate right after setContentView; the listeners and helpers below all read
     * these, so none of them may run before that point or Kotlin throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var topBar: View
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var webView: WebView
    private lateinit var loadingView: View
    private lateinit var errorView: View
    private lateinit var btnRetry: Button
    private lateinit var tvErrorMsg: TextView

    private val homeUrl = "https://forum.sample-forum.example/"
    // 可访问域名：根域及其子域
    private val allowedRootDomain = "sample-forum.example"

    private val versionJsonUrl = "https://forum.sample-forum.example/app/version.json"

    /**
     * True while waiting on or blocked by the version check; it is cleared when the check finds no
     * usable update or the user skips an optional one, and set again each time checkUpdateAndGate
     * starts.
     */
    @Volatile private var gateLocked = true
    /**
     * Filled by the background thread in checkUpdateAndGate; missing JSON keys fall back to the
     * opt* defaults, e.g. a file without "force" leaves remoteForce false, so back and onResume
     * treat the update as optional.
     */
    private var remoteCode = 0
    private var remoteName = ""
    private var remoteApkUrl = ""
    private var remoteLog = ""
    private var remoteForce = false
    /**
     * Latest dialog of the update flow (offer, permission, progress or failure); onResume reads
     * its isShowing so it does not stack a second offer on top.
     */
    private var updateDialog: AlertDialog? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        topBar        = findViewById(R.id.topBar)
        swipeRefresh  = findViewById(R.id.swipeRefresh)
        webView       = findViewById(R.id.webView)
        loadingView   = findViewById(R.id.loadingView)
        errorView     = findViewById(R.id.errorView)
        btnRetry      = findViewById(R.id.btnRetry)
        tvErrorMsg    = findViewById(R.id.tvErrorMsg)

        // 让 topBar 高度 = 状态栏 + extraDp
        val extraDp = 0
        val density = resources.displayMetrics.density
        // Sets topBar's height to the status-bar inset plus extraDp in pixels, e.g. a 24 px inset
        // with extraDp 0 gives 24 px; layout is requested only when the height actually changes,
        // and the insets are returned so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(topBar) { v, insets ->
            val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            val desired = statusTop + (extraDp * density).toInt()
            if (v.layoutParams.height != desired) {
                v.layoutParams.height = desired
                v.requestLayout()
            }
            insets
        }

        // 下拉刷新：通过回调限制仅在页面顶部可下拉
        swipeRefresh.setColorSchemeColors(Color.parseColor("#1698d0"))
        // SwipeRefreshLayout asks this whether the child can scroll up; answering true once the
        // page is scrolled down makes the pull gesture scroll the page instead of refreshing.
        swipeRefresh.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 } // 滚动离开顶部时禁止下拉刷新
        swipeRefresh.setOnRefreshListener {
            webView.reload()
            // onPageFinished and the error callbacks normally stop the spinner; this 8 second
            // timer clears it if none of them fires.
            swipeRefresh.postDelayed({ swipeRefresh.isRefreshing = false }, 8000)
        }

        btnRetry.setOnClickListener {
            errorView.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            stopRefreshing()
            // While the gate is locked, retry reruns the version check rather than loading the
            // site, so a failed check cannot be bypassed by retrying.
            if (gateLocked) checkUpdateAndGate() else webView.loadUrl(homeUrl)
        }

        // Cookie：启用第三方Cookie（flush 在生命周期中做）
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(webView, true)

        // WebView 设置
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            cacheMode = WebSettings.LOAD_DEFAULT
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
        }

        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                loadingView.visibility = View.VISIBLE
                errorView.visibility = View.GONE
                super.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                loadingView.visibility = View.GONE
                stopRefreshing()
                // Writes the cookies from this load to persistent storage.
                CookieManager.getInstance().flush()
                super.onPageFinished(view, url)
                // 稍微延迟，等 WebView 自行绘制完成
                webView.postDelayed({ updateTopBarColorFromWebView() }, 120)
            }

            // Returning false lets the WebView load the URL itself, true cancels it. Non-http(s)
            // schemes and host-less URLs fall through with false. A host matches only when it
            // equals the root domain or ends with a dot plus it, so subdomains pass but a host
            // that merely ends in the same letters without the dot does not.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                val scheme = uri.scheme?.lowercase()
                if (scheme != "http" && scheme != "https") return false

                val host = uri.host?.lowercase()
                if (host == null) return false

                val allowed = (host == allowedRootDomain || host.endsWith("." + allowedRootDomain))
                if (allowed) return false

                // 站外链接弹窗
                stopRefreshing()
                // Links outside the domain are blocked in the WebView and offered to an external
                // app through a confirmation dialog.
                showExternalLinkDialog(uri.toString())
                return true
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only main-frame failures replace the page with the error panel; broken images,
                // scripts or sub-frames are ignored so one bad resource does not hide a loaded
                // page.
                if (request.isForMainFrame) {
                    loadingView.visibility = View.GONE
                    stopRefreshing()
                    tvErrorMsg.text = "加载失败，请检查网络后重试\n(${error.description})"
                    errorView.visibility = View.VISIBLE
                }
            }

            override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
                if (request.isForMainFrame) {
                    loadingView.visibility = View.GONE
                    stopRefreshing()
                    // Shows the HTTP status, e.g. "服务器错误：502".
                    tvErrorMsg.text = "服务器错误：${errorResponse.statusCode}"
                    errorView.visibility = View.VISIBLE
                }
            }

            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                // The load is cancelled on any certificate error and the error panel takes over;
                // retry then reloads home or reruns the check depending on gateLocked.
                handler.cancel()
                loadingView.visibility = View.GONE
                stopRefreshing()
                tvErrorMsg.text = "证书异常，已阻止访问"
                errorView.visibility = View.VISIBLE
            }
        }

        // 返回键
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // While a forced update is pending, back exits instead of walking history;
                // otherwise it goes back a page and exits from the first page.
                if (gateLocked && remoteForce) {
                    finish()
                    return
                }
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        // 启动：检查更新
        checkUpdateAndGate()
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Returning to the app with a forced update still pending reruns the check against the
        // installed versionCode; it is skipped while a dialog of the update flow is still on
        // screen.
        if (remoteForce && gateLocked && remoteApkUrl.isNotBlank() && updateDialog?.isShowing != true) {
            // 强制更新场景下再次检查（更新相关对话框仍在显示时不重复弹出）
            checkUpdateAndGate()
        }
    }

    override fun onPause() {
        super.onPause()
        // Flushes cookies before the WebView is paused.
        CookieManager.getInstance().flush()
        webView.onPause()
    }

    // ========= 更新检查 =========
    private fun checkUpdateAndGate() {
        // Locks the gate and shows the loading overlay first; the network call runs on a new
        // thread because Android forbids network I/O on the main thread, and every view change
        // goes back through runOnUiThread.
        gateLocked = true
        loadingView.visibility = View.VISIBLE
        errorView.visibility = View.GONE
        stopRefreshing()

        thread {
            try {
                // A null from httpGet (non-200 status, timeout or other failure) is turned into an
                // exception so it takes the same error path as malformed JSON.
                val json = httpGet(versionJsonUrl) ?: throw RuntimeException("empty")
                val obj = JSONObject(json)
                remoteCode = obj.optInt("versionCode", 0)
                remoteName = obj.optString("versionName", "")
                remoteApkUrl = obj.optString("apkUrl", "")
                remoteLog = obj.optString("updateLog", "")
                remoteForce = obj.optBoolean("force", false)

                val localCode = getLocalVersionCode()
                // An update is offered only when the remote code is strictly greater and an APK
                // URL is present: remote 12 vs local 11 with an empty apkUrl lets the user
                // straight in, as does remote 11 vs local 11.
                val safeHasUpdate = (remoteCode > localCode) && remoteApkUrl.isNotBlank()

                runOnUiThread {
                    loadingView.visibility = View.GONE
                    if (!safeHasUpdate) {
                        gateLocked = false
                        webView.loadUrl(homeUrl)
                    } else {
                        showUpdateDialog(
                            versionName = remoteName.ifBlank { "更新" },
                            updateLog   = remoteLog,
                            apkUrl      = remoteApkUrl,
                            force       = remoteForce
                        )
                    }
                }
            } catch (_: Exception) {
                // Any failure leaves gateLocked true, so the retry button repeats this check
                // instead of opening the site.
                runOnUiThread {
                    loadingView.visibility = View.GONE
                    tvErrorMsg.text = "无法检查更新，请检查网络后重试"
                    errorView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * The offer cannot be dismissed by back or an outside tap; its buttons either start the
     * download, open the site for an optional update, or exit for a forced one.
     */
    private fun showUpdateDialog(
        versionName: String,
        updateLog: String,
        apkUrl: String,
        force: Boolean
    ) {
        val msg = buildString {
            append("发现新版本：$versionName\n\n")
            append(if (updateLog.isNotBlank()) updateLog else "请更新到最新版本后继续使用。")
        }

        val builder = AlertDialog.Builder(this)
            .setTitle("版本更新")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton("立即更新") { _, _ ->
                downloadApkWithProgress(apkUrl, force)
            }

        if (!force) {
            builder.setNegativeButton("稍后再说") { _, _ ->
                gateLocked = false
                webView.loadUrl(homeUrl)
            }
        } else {
            builder.setNegativeButton("退出应用") { _, _ -> finish() }
        }

        // Kept so onResume can tell whether the offer is still visible.
        updateDialog = builder.show()
    }

    // ========= 下载 + 进度 + 安装 =========
    private fun downloadApkWithProgress(apkUrl: String, force: Boolean) {
        // Android 8.0+：未知来源安装权限检查
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later the download is not started without the install-unknown-apps
            // permission; the user is sent to this app's settings page, and for a forced update
            // onResume re-runs the check on return.
            if (!packageManager.canRequestPackageInstalls()) {
                updateDialog = AlertDialog.Builder(this)
                    .setTitle("需要授权")
                    .setMessage("安装更新需要允许“安装未知应用”。请在设置中开启后继续。")
                    .setCancelable(false)
                    .setPositiveButton("去设置") { _, _ ->
                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                    }
                    .setNegativeButton(if (force) "退出应用" else "取消") { _, _ ->
                        if (force) finish() else { gateLocked = false; webView.loadUrl(homeUrl) }
                    }
                    .show()
                return
            }
        }

        // UI：进度条 + 文案
        val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            isIndeterminate = true // 先显示不定长，获取到 Content-Length 后再切换
            max = 100
        }
        val msg = TextView(this).apply {
            text = "准备下载…"
            setPadding(32, 24, 32, 0)
        }
        val container = androidx.appcompat.widget.LinearLayoutCompat(this).apply {
            orientation = androidx.appcompat.widget.LinearLayoutCompat.VERTICAL
            setPadding(32, 16, 32, 24)
            addView(msg)
            addView(progressBar)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("正在下载更新")
            .setView(container)
            .setCancelable(false)
            .setNegativeButton(if (force) "退出应用" else "取消") { _, _ ->
                if (force) finish() else { gateLocked = false; webView.loadUrl(homeUrl) }
                // 取消后关闭对话框，下载线程在下一块读完后停止，不再安装
            }
            .show()
        // Stored in updateDialog, so onResume sees a dialog showing for the whole download.
        updateDialog = dialog

        thread {
            try {
                val apkLocation = URL(apkUrl)
                // Only https APK URLs are fetched; any other protocol throws and ends in the
                // failure dialog.
                if (!apkLocation.protocol.equals("https", ignoreCase = true)) {
                    throw IllegalArgumentException("apkUrl must use https")
                }
                val conn = apkLocation.openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = true
                conn.setRequestProperty("Cache-Control", "no-cache")
                conn.connect()

                // contentLength is -1 when the server sends no length; the bar then stays
                // indeterminate and the text shows no percentage.
                val total = conn.contentLength
                val input = conn.inputStream
                // App-specific external Downloads directory with a fixed name, so each download
                // overwrites the last; installApk exposes it through the FileProvider.
                val tmp = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "forum_update.apk")
                tmp.parentFile?.mkdirs()
                val output = FileOutputStream(tmp)

                val buffer = ByteArray(8 * 1024)
                var read: Int
                var sum = 0L

                runOnUiThread {
                    progressBar.isIndeterminate = total <= 0
                    msg.text = if (total > 0) "下载中：0%" else "下载中…"
                }

                output.use { out ->
                    while (dialog.isShowing) {
                        read = input.read(buffer)
                        if (read == -1) break
                        out.write(buffer, 0, read)
                        sum += read
                        if (total > 0) {
                            // The multiply happens in Long before dividing, e.g. 3,000,000 of
                            // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25; the clamp
                            // keeps the value at 100 if more bytes arrive than announced.
                            val p = ((sum * 100) / total).toInt().coerceIn(0, 100)
                            runOnUiThread {
                                progressBar.progress = p
                                msg.text = "下载中：$p%"
                            }
                        }
                    }
                    out.flush()
                }
                input.close()
                conn.disconnect()

                runOnUiThread {
                    if (!dialog.isShowing) return@runOnUiThread
                    dialog.dismiss()
                    installApk(tmp)
                }
            } catch (e: Exception) {
                runOnUiThread {
                    // A failure after the user cancelled is dropped, since the cancel button
                    // already reopened the site or exited.
                    if (!dialog.isShowing) return@runOnUiThread
                    dialog.dismiss()
                    updateDialog = AlertDialog.Builder(this)
                        .setTitle("下载失败")
                        .setMessage("请检查网络后重试。")
                        .setCancelable(false)
                        .setPositiveButton("重试") { _, _ ->
                            downloadApkWithProgress(apkUrl, force)
                        }
                        .setNegativeButton(if (force) "退出应用" else "取消") { _, _ ->
                            if (force) finish() else { gateLocked = false; webView.loadUrl(homeUrl) }
                        }
                        .show()
                }
            }
        }
    }

    private fun installApk(file: File) {
        // The authority is the package name plus ".fileprovider" and must match a FileProvider
        // declared for the app whose paths cover the download directory.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the package installer open the content URI; NEW_TASK starts it
            // as its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(intent)
    }

    // ========= Header 动态着色（采样页面顶部平均色） =========
    private fun updateTopBarColorFromWebView() {
        try {
            // Before layout the width or height is 0, and Bitmap.createBitmap rejects zero sizes.
            if (webView.width <= 0 || webView.height <= 0) return
            val sampleHeightDp = 20f
            // 20 dp at density 3.0 gives 60 px; the 10 px floor keeps a usable sample on very low
            // densities.
            val sampleHeightPx = (sampleHeightDp * resources.displayMetrics.density).toInt().coerceAtLeast(10)

            // 把WebView顶部区域绘制到占位Bitmap
            val bmp = Bitmap.createBitmap(webView.width, sampleHeightPx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            canvas.translate(0f, -webView.scrollY.toFloat()) // 取当前视口顶部
            // Only the rows that land inside the bitmap are kept, so the sample is sampleHeightPx
            // tall and as wide as the WebView.
            webView.draw(canvas)

            val avg = averageColor(bmp)
            // Freed at once because only the averaged color is needed.
            bmp.recycle()
            topBar.setBackgroundColor(avg)
        } catch (_: Exception) {
            // 出错时保持原色即可
        }
    }

    /**
     * Samples every 2nd row and every 8th column, e.g. a 1080x60 bitmap gives 30 × 135 = 4050
     * pixels, and averages RGB in Long sums. Pixels with alpha 20 or less are skipped; if none
     * remain, the fallback is the refresh spinner's color. Alpha is not averaged, so the result is
     * always opaque.
     */
    private fun averageColor(bmp: Bitmap): Int {
        var r = 0L; var g = 0L; var b = 0L; var n = 0L
        val stepY = 2
        val stepX = 8
        for (y in 0 until bmp.height step stepY) {
            for (x in 0 until bmp.width step stepX) {
                val c = bmp.getPixel(x, y)
                if (Color.alpha(c) > 20) { // 忽略接近透明的像素
                    r += Color.red(c); g += Color.green(c); b += Color.blue(c); n++
                }
            }
        }
        if (n == 0L) return Color.parseColor("#1698d0")
        return Color.rgb(
            (r / n).toInt(),
            (g / n).toInt(),
            (b / n).toInt()
        )
    }

    // ========= 工具方法 =========
    private fun stopRefreshing() {
        swipeRefresh.isRefreshing = false
    }

    /**
     * From API 28 longVersionCode is truncated to Int, otherwise the deprecated versionCode is
     * read; any lookup failure yields 0, so any positive remote code counts as newer.
     */
    private fun getLocalVersionCode(): Int {
        return try {
            val pkg = packageManager.getPackageInfo(packageName, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pkg.longVersionCode.toInt()
            } else {
                @Suppress("DEPRECATION") pkg.versionCode
            }
        } catch (_: Exception) { 0 }
    }

    /**
     * Returns the body only for status 200 and null otherwise; exceptions, including a 6 s connect
     * or read timeout, also give null, and finally disconnects in every case.
     */
    private fun httpGet(urlStr: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                connectTimeout = 6000
                readTimeout = 6000
                requestMethod = "GET"
                instanceFollowRedirects = true
            }
            if (conn.responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else null
        } catch (_: Exception) { null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * The URL is opened only after confirmation, through an ACTION_VIEW intent handled by the
     * system browser or whichever app claims it; cancel just closes the dialog.
     */
    private fun showExternalLinkDialog(url: String) {
        AlertDialog.Builder(this)
            .setTitle("站外链接提示")
            .setMessage("你将访问非 示例社区 的站外链接，无法判断其安全性。\n\n是否使用系统浏览器打开？\n\n$url")
            .setPositiveButton("确认") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
