/*
 * Runs ExamServer as a separate JVM on a free port once for the class, then drives the app against
 * it. Each test asks for a shutdown over HTTP, signs in on the real server URL, and copies the
 * server's flag into PageWebView by hand, because that WebView fetches nothing. Afterwards the
 * server is read again to show the app cleared the flag.
 */
package com.dalvavio.mnj_topik_lab_android_app

import android.view.View
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** The shutdown job end to end, against the exam server's stand-in in stubs/ on a free local port. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class ShutdownTest {

    companion object {
        private lateinit var server: Process
        private var base = ""

        @BeforeClass @JvmStatic
        fun startStub() {
            // Binds port 0 to get a free port, then closes the socket so the child process can
            // bind that port.
            val port = ServerSocket(0).use { it.localPort }
            base = "http://localhost:$port"
            // The java launcher runs the .java source file directly; the path is relative to the
            // working directory.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ExamServer.java", "$port", "lab01", "secret")
                .inheritIO().start()
            // Polls up to 200 times at 100 ms, about 20 s; the return leaves startStub as soon as
            // the waiting page answers.
            repeat(200) { if (runCatching { http("/lab/waiting") }.isSuccess) return; Thread.sleep(100) }
            error("the exam server stub did not start")
        }

        @AfterClass @JvmStatic
        fun stopStub() = server.destroy()

        private fun http(path: String, method: String = "GET") = (URL(base + path).openConnection() as HttpURLConnection).run {
            requestMethod = method
            // Sends a POST with an empty body by opening and closing the output stream.
            if (method == "POST") { doOutput = true; outputStream.close() }
            inputStream.use { it.reader().readText() }
        }
    }

    private fun flag() = Regex("""id="shutdown_pc"[^>]*>(\d)<""").find(http("/lab/waiting"))!!.groupValues[1]

    private fun assertFlagCleared() {
        // Waits up to about 5 s for the app's request to clear the flag before the final check.
        repeat(50) { if (flag() == "0") return; Thread.sleep(100) }
        assertEquals("0", flag())
    }

    /** The operator asks for a shutdown; the app, on the waiting page, reads the flag on its next tick. */
    private fun shutdownAsked(): MainActivity {
        http("/api/lab/request-shutdown", "POST")
        val activity = launchCustom(base)
        activity.signInToWaitingPage()
        activity.page.page["shutdown_pc"] = flag()
        idle(0)
        assertEquals(View.VISIBLE, activity.ui.shutdownOverlay.visibility)
        return activity
    }

    @Test
    fun cancelHidesTheOverlayAndClearsTheFlag() {
        val activity = shutdownAsked()
        idle(5)
        // Five seconds in, the count reads 25, so it starts at 30; hence 29 s leave the activity
        // running and 31 s close it.
        assertEquals("Closing in 25", activity.ui.tvShutdownTimer.text.toString())
        activity.ui.btnShutdownCancel.performClick()
        assertEquals(View.GONE, activity.ui.shutdownOverlay.visibility)
        assertFlagCleared()
        assertFalse(activity.isFinishing)
    }

    @Test
    fun shutDownNowResetsTheFlagAndCloses() {
        val activity = shutdownAsked()
        activity.ui.btnShutdownConfirm.performClick()
        assertTrue(activity.isFinishing)
        assertFlagCleared()
    }

    @Test
    fun theCountRunningOutShutsDown() {
        val activity = shutdownAsked()
        idle(29)
        assertFalse(activity.isFinishing)
        idle(2)
        assertTrue(activity.isFinishing)
        assertFlagCleared()
    }
}
