/*
 * Covers the version check MainActivity runs at start: it fetches app/version.json from
 * ForumStandIn and either loads HOME or shows the "版本更新" dialog. That dialog's buttons lead on to
 * the download, the install-permission dialog, the installer intent or, on a forced update, to
 * closing the app. Tests set up the server files first, call start(), and then drive each dialog
 * by its title and button label with waitForDialog and press. Several tests call start() more than
 * once, checking a second case in a fresh activity while the same server and folder stay in place.
 */
package com.example.wecf

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest : ForumTestSupport() {

    @Test fun noUsableUpdateOpensTheForumHome() {
        serveVersion(code = 1)
        start()
        waitForHome()

        // A newer version whose apkUrl is blank must still reach HOME.
        serveVersion(code = 2, apkUrl = " ")
        start()
        waitForHome()
    }

    /** Starts with an update on offer and presses "立即更新"; the install permission is the host's part. */
    private fun startUpdate(installPermission: Boolean, force: Boolean = false) {
        serveVersion(code = 2, force = force)
        // This flag decides whether pressing "立即更新" downloads or shows "需要授权".
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(installPermission)
        start()
        waitForDialog("版本更新").press(BUTTON_POSITIVE, "立即更新")
    }

    @Test fun optionalUpdateShowsTheLogAndLaterOpensTheForumHome() {
        serveVersion(code = 2, log = "修复若干问题")
        start()
        val dialog = waitForDialog("版本更新")
        assertEquals("发现新版本：2.0\n\n修复若干问题", dialog.text(android.R.id.message))
        dialog.press(BUTTON_NEGATIVE, "稍后再说")
        waitForHome()

        // A log of only spaces is replaced by the default sentence after the version line.
        serveVersion(code = 2, log = " ")
        start()
        assertEquals("发现新版本：2.0\n\n请更新到最新版本后继续使用。", waitForDialog("版本更新").text(android.R.id.message))
    }

    @Test fun forcedUpdateClosesTheAppAndChecksAgainOnResume() {
        serveVersion(code = 2, force = true)
        start()
        waitForDialog("版本更新").press(BUTTON_NEGATIVE, "退出应用")
        assertTrue(activity.isFinishing)

        startUpdate(installPermission = false, force = true)
        waitForDialog("需要授权").press(BUTTON_POSITIVE, "去设置")
        // Counting requests before the pause lets the wait spot the check that resuming triggers.
        val checks = forum.requestedPaths.size
        controller.pause().resume()
        waitFor("a second check") { forum.requestedPaths.size > checks }
        // Even with history to go back to, back on a forced update must finish the app without
        // calling goBack.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(0, shadowOf(webView).goBackInvocations)
    }

    @Test fun failedCheckShowsTheErrorAndRetryGoesOn() {
        // No version.json is served yet, so the server answers 404 and the check fails. Serving
        // one before retry lets start-up go on to HOME.
        start()
        val errorView = activity.findViewById<View>(R.id.errorView)
        waitFor("the error view") { errorView.visibility == View.VISIBLE }
        assertEquals("无法检查更新，请检查网络后重试", activity.findViewById<TextView>(R.id.tvErrorMsg).text)

        serveVersion(code = 1)
        activity.findViewById<View>(R.id.btnRetry).performClick()
        waitForHome()
    }

    @Test fun updateDownloadsTheApkAndStartsTheInstaller() {
        // 50 000 bytes repeating every 256 are read back, so the downloaded file can be compared
        // byte for byte.
        val apk = serve("app/forum.apk", ByteArray(50_000) { it.toByte() }).readBytes()
        startUpdate(installPermission = true)
        waitFor("the installer") { shadowOf(activity).peekNextStartedActivity() != null }

        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The installer must get a content URI from the app's FileProvider with read permission
        // granted, and the file must land as forum_update.apk in the app's external downloads
        // folder.
        assertEquals("content", installer.data!!.scheme)
        assertEquals("com.example.wecf.fileprovider", installer.data!!.authority)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "forum_update.apk").readBytes())
    }

    @Test fun updateWithoutInstallPermissionOpensTheSettings() {
        startUpdate(installPermission = false)
        waitForDialog("需要授权").press(BUTTON_POSITIVE, "去设置")

        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.example.wecf", settings.dataString)
    }

    @Test fun cancelOnAnOptionalUpdateOpensTheForumHome() {
        startUpdate(installPermission = false)
        waitForDialog("需要授权").press(BUTTON_NEGATIVE, "取消")
        waitForHome()

        // No forum.apk is served, so the download gets 404 and "下载失败" appears.
        startUpdate(installPermission = true)
        waitForDialog("下载失败").press(BUTTON_NEGATIVE, "取消")
        waitForHome()

        // A server that takes the connection and never answers keeps the download going until "取消".
        ServerSocket(8443, 1, InetAddress.getByName("127.0.0.1")).use {
            serveVersion(code = 2, apkUrl = "https://forum.sample-forum.example:8443/app/forum.apk")
            start()
            waitForDialog("版本更新").press(BUTTON_POSITIVE, "立即更新")
            waitForDialog("正在下载更新").press(BUTTON_NEGATIVE, "取消")
            waitForHome()
        }
    }

    @Test fun failedDownloadOffersRetry() {
        startUpdate(installPermission = true)
        waitForDialog("下载失败").press(BUTTON_POSITIVE, "重试")
        // No forum.apk is served, so the first download fails; retry must request the same path a
        // second time, making exactly 2.
        waitFor("a second download") { forum.requestedPaths.count { it == "/app/forum.apk" } == 2 }
    }
}
