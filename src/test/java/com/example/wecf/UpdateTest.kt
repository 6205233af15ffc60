package com.example.wecf

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateTest : ForumTestSupport() {

    @Test fun noNewerVersionOpensTheForumHome() {
        serveVersion(code = 1)
        start()
        waitForHome()
    }
}
