/*
 * Drives MainActivity through its real views on Robolectric, with every WebView replaced by
 * PageWebView, so page loads, script results and errors are played by hand. The top-level helpers
 * are shared with the other test classes. launch seeds the settings the activity reads at
 * creation, and ui and page reach the views and the WebView's shadow. idle advances the paused
 * main looper so that posted and delayed work runs, and loaded plays the WebView finishing a page.
 * A sign-in always takes a click followed by loaded calls, in the order the server would serve the
 * pages.
 */
package com.dalvavio.mnj_topik_lab_android_app

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import com.dalvavio.mnj_topik_lab_android_app.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * Server of the Custom environment. loaded builds page URLs from the URL field, so they match this
 * host only while that field holds it.
 */
const val BASE = "http://lab.example"

fun prefs() = RuntimeEnvironment.getApplication().getSharedPreferences("lab_settings", Context.MODE_PRIVATE)

/** Starts MainActivity as the launcher does, over the given saved settings. */
fun launch(mode: String = "Manual", vararg settings: Pair<String, String>): MainActivity {
    // Saved with commit, which writes before returning, so the activity built next reads these
    // values as it is created. Keys in settings come last and can override login_mode. An
    // auto_delay of 3 is why the Auto countdown starts at "3".
    prefs().edit().apply {
        putString("login_mode", mode)
        putInt("auto_delay", 3)
        settings.forEach { (key, value) -> putString(key, value) }
    }.commit()
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun launchCustom(url: String = BASE, mode: String = "Manual") =
    launch(mode, "environment" to "Custom", "server_url" to url, "username" to "lab01", "password" to "secret")

/**
 * Binds to the first child of the content view on each call, so every read sees the activity's
 * current views.
 */
val MainActivity.ui get() = ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
/**
 * The cast holds only in classes whose Config installs the PageWebView shadow; elsewhere, as in
 * Launcher, page must not be used.
 */
val MainActivity.page get() = Shadow.extract<PageWebView>(ui.webView)

/**
 * Moves the main looper's clock on by the given seconds and runs every task due by then; idle(0)
 * runs only what is already due.
 */
fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Plays the WebView finishing the load of a page of the server that the URL field names. */
fun MainActivity.loaded(path: String) = page.webViewClient.onPageFinished(ui.webView, ui.editUrl.text.toString() + path)

/** Signs in and lets the login page load, so that the credentials are submitted. */
fun MainActivity.signIn() {
    ui.btnSignIn.performClick()
    // The click loads the login page; finishing that page is what makes the app fill in and submit
    // the form.
    loaded("/lab/login")
}

/** Signs in and lets the server move the machine on to the waiting page, where monitoring starts. */
fun MainActivity.signInToWaitingPage() {
    signIn()
    // Plays the server's answer to a correct submission, after which the app shows the page and
    // starts monitoring.
    loaded("/lab/waiting")
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MainActivityTest {

    @Test
    fun launchShowsLogAndAutoCountdownWithTheRealTheme() {
        val activity = launch("Auto")
        val log = activity.ui.tvLog.text.toString()
        // (?s) lets the final .* run over the later log lines, so only the first two lines are
        // pinned.
        assertTrue(log, log.matches(Regex("""(?s)\[\d\d:\d\d:\d\d] Application started\n\[\d\d:\d\d:\d\d] Device: robolectric robolectric\n.*""")))
        assertEquals(View.VISIBLE, activity.ui.countdownCard.visibility)
        assertEquals("3", activity.ui.tvCountdownBig.text.toString())
        val primary = TypedValue().also { activity.theme.resolveAttribute(android.R.attr.colorPrimary, it, true) }
        assertEquals(activity.getColor(R.color.primary), primary.data)
        // The shadow records the last value passed to WebView's static debugging switch; false
        // means remote debugging was turned off.
        assertEquals(false, PageWebView.debuggingEnabled)
    }

    @Test
    fun settingsLockFieldsAndSurviveARelaunch() {
        val ui = launch().ui
        // Position 1 fills a fixed localhost URL and locks the URL and delay fields; position 2,
        // Custom, unlocks them.
        ui.spinnerEnv.setSelection(1)
        idle(1)
        assertEquals("http://localhost/www.mnj-topik.com", ui.editUrl.text.toString())
        assertFalse(ui.editUrl.isEnabled)
        assertFalse(ui.editDelay.isEnabled)
        ui.spinnerEnv.setSelection(2)
        ui.spinnerMode.setSelection(0)
        idle(1)
        assertTrue(ui.editUrl.isEnabled)
        assertTrue(ui.editDelay.isEnabled)

        ui.editUrl.setText("$BASE/")
        ui.editUsername.setText("lab01")
        ui.editPassword.setText("secret")
        ui.editDelay.setText("")
        ui.spinnerMode.setSelection(1)
        idle(1)
        // The relaunch goes straight to Robolectric rather than through launch, so it reads only
        // what the first activity saved: the URL without its trailing slash, Manual at mode
        // position 1, and 10 for the emptied delay.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get().ui
        assertEquals(BASE, again.editUrl.text.toString())
        assertEquals("lab01", again.editUsername.text.toString())
        assertEquals("secret", again.editPassword.text.toString())
        assertEquals(1, again.spinnerMode.selectedItemPosition)
        assertEquals("10", again.editDelay.text.toString())
    }

    @Test
    fun autoCountdownSignsInAtZeroAndShowsThePage() {
        val activity = launchCustom(mode = "Auto")
        // Four seconds take the countdown of 3 past zero, which hides the card and loads the login
        // page.
        idle(4)
        assertEquals(View.GONE, activity.ui.countdownCard.visibility)
        assertEquals("$BASE/lab/login", activity.page.lastLoadedUrl)
        activity.loaded("/lab/login")
        // Right after the login page finishes, the WebView is still hidden (see the injection
        // test); it shows only once the clock moves on.
        idle(1)
        assertEquals(View.VISIBLE, activity.ui.webView.visibility)
    }

    @Test
    fun countdownCancelSwitchesToManual() {
        val activity = launchCustom(mode = "Auto")
        // Cancels before zero. The idle runs past where zero would fall, yet nothing is loaded and
        // the mode is saved as Manual.
        activity.ui.btnCancelCountdown.performClick()
        idle(4)
        assertEquals(View.GONE, activity.ui.countdownCard.visibility)
        assertEquals(1, activity.ui.spinnerMode.selectedItemPosition)
        assertEquals("Manual", prefs().getString("login_mode", null))
        assertNull(activity.page.lastLoadedUrl)
        // launchCustom seeds login_mode as Manual itself, so this checks that a Manual launch
        // shows no countdown, not the value saved above.
        assertEquals(View.GONE, launchCustom().ui.countdownCard.visibility)
    }

    @Test
    fun signInWarnsOnEmptyFieldsAndLoadsTheLoginPage() {
        val activity = launch("Manual", "environment" to "Custom")
        // The checks run in order: the URL first, then both credentials. Nothing loads until all
        // of them are filled.
        activity.ui.btnSignIn.performClick()
        assertEquals("Please enter server URL", activity.ui.notifBar.text.toString())
        activity.ui.editUrl.setText("$BASE/")
        activity.ui.btnSignIn.performClick()
        assertEquals("Please enter username and password", activity.ui.notifBar.text.toString())
        assertNull(activity.page.lastLoadedUrl)

        activity.ui.editUsername.setText("lab01")
        activity.ui.editPassword.setText("secret")
        activity.ui.btnSignIn.performClick()
        assertEquals("$BASE/lab/login", activity.page.lastLoadedUrl)
        assertEquals("Signing in…", activity.ui.btnSignIn.text.toString())
        assertFalse(activity.ui.btnSignIn.isEnabled)
    }

    @Test
    fun productionSignInUsesItsWwwHostAndADesktopAgent() {
        // With no environment key the app starts on production; the idle lets the environment
        // callback fill its URL before the click.
        val activity = launch("Manual", "username" to "lab01", "password" to "secret")
        idle(1)
        activity.ui.btnSignIn.performClick()
        assertEquals("https://www.mnj-topik.com/lab/login", activity.page.lastLoadedUrl)
        assertTrue(activity.ui.webView.settings.userAgentString.contains("Windows NT"))
    }

    @Test
    fun credentialsAreInjectedOnTheExpectedHostOnly() {
        val activity = launchCustom()
        // A password holding both kinds of quote: the injected script escapes each with a
        // backslash inside a single-quoted string.
        activity.ui.editPassword.setText("it's \"x\"")
        activity.ui.btnSignIn.performClick()
        // A page finishing on another host gets no script.
        activity.page.webViewClient.onPageFinished(activity.ui.webView, "http://other.example/lab/login")
        assertNull(activity.page.lastEvaluatedJavascript)
        activity.loaded("/lab/login")
        assertTrue(activity.page.lastEvaluatedJavascript.contains("""p.value = 'it\'s \"x\"';"""))
        // The WebView stays hidden while the form is being filled in.
        assertEquals(View.GONE, activity.ui.webView.visibility)
    }

    @Test
    fun pagesAreRouted() {
        val activity = launchCustom()
        activity.signIn()
        // A second login page after the submission counts as a failed login and re-enables the
        // button.
        activity.loaded("/lab/login")
        assertEquals("Login failed — check credentials", activity.ui.tvStatus.text.toString())
        assertTrue(activity.ui.btnSignIn.isEnabled)

        activity.signInToWaitingPage()
        assertEquals(View.VISIBLE, activity.ui.webView.visibility)
        assertEquals("Monitoring…", activity.ui.btnSignIn.text.toString())
        // The status follows the page path: instruction, exam and score each have their own text,
        // and score also turns the bar green.
        activity.loaded("/lab/instruction")
        assertEquals("Pre-exam screen", activity.ui.tvStatus.text.toString())
        activity.loaded("/lab/exam/1")
        assertEquals("In exam …", activity.ui.tvStatus.text.toString())
        activity.loaded("/lab/score")
        assertEquals("Exam completed", activity.ui.tvStatus.text.toString())
        assertEquals(activity.getColor(R.color.success_green), (activity.ui.notifBar.background as ColorDrawable).color)
    }

    @Test
    fun monitoringMirrorsTheStatusAndObeysTheShutdownFlag() {
        val activity = launchCustom()
        activity.signInToWaitingPage()
        // The shadow answers the monitoring scripts by the element ids they contain. A flag of "1"
        // raises the overlay once the idle lets a poll run.
        activity.page.page["software-status"] = "Exam starts at 10:00"
        activity.page.page["shutdown_pc"] = "1"
        idle(2)
        assertEquals("Exam starts at 10:00", activity.ui.tvStatus.text.toString())
        assertEquals(View.VISIBLE, activity.ui.shutdownOverlay.visibility)
    }

    @Test
    fun panelsSwitchByButtonsAndBack() {
        val activity = launch()
        // Full screen shows the WebView and the floating toggle and hides the panel; the toggle
        // reverses this.
        activity.ui.btnFullscreen.performClick()
        idle(1)
        assertEquals(View.VISIBLE, activity.ui.webView.visibility)
        assertEquals(View.VISIBLE, activity.ui.fabToggle.visibility)
        assertEquals(View.GONE, activity.ui.controlPanel.visibility)
        activity.ui.fabToggle.performClick()
        idle(1)
        assertEquals(View.VISIBLE, activity.ui.controlPanel.visibility)
        assertEquals(View.GONE, activity.ui.fabToggle.visibility)

        activity.ui.btnFullscreen.performClick()
        // The first back only leaves full screen; a second back, from the panel, finishes the
        // activity.
        activity.onBackPressedDispatcher.onBackPressed()
        idle(1)
        assertEquals(View.GONE, activity.ui.webView.visibility)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun reconnectPicksAnEnvironment() {
        val activity = launchCustom()
        CookieManager.getInstance().setCookie(BASE, "session=1")
        // The dialog's item index is the environment spinner position. Choosing one clears the
        // WebView cookies and, for position 1, loads its login page at once.
        activity.reconnectTo(1)
        idle(1)
        assertEquals(1, activity.ui.spinnerEnv.selectedItemPosition)
        assertFalse(CookieManager.getInstance().hasCookies())
        assertEquals("http://localhost/www.mnj-topik.com/lab/login", activity.page.lastLoadedUrl)

        // Choosing Custom unlocks the URL field again.
        activity.reconnectTo(2)
        idle(1)
        assertEquals(2, activity.ui.spinnerEnv.selectedItemPosition)
        assertTrue(activity.ui.editUrl.isEnabled)
    }

    @Test
    fun stopEndsMonitoringAndBlanksThePage() {
        val activity = launchCustom()
        activity.signInToWaitingPage()
        activity.ui.btnStop.performClick()
        // A status offered after Stop must not reach the status line: four seconds of idling leave
        // "Stopped" and the blank page.
        activity.page.page["software-status"] = "Exam starts at 10:00"
        idle(4)
        assertEquals("about:blank", activity.page.lastLoadedUrl)
        assertEquals("Stopped", activity.ui.tvStatus.text.toString())
        assertTrue(activity.ui.btnSignIn.isEnabled)
    }

    @Test
    fun clearLogEmptiesTheLog() {
        val activity = launch()
        activity.ui.btnClearLog.performClick()
        assertEquals("", activity.ui.tvLog.text.toString())
    }

    @Test
    fun mainFrameErrorsAloneFailTheConnection() {
        val activity = launchCustom()
        activity.ui.btnSignIn.performClick()
        // A failed subresource leaves the sign-in running, with the button still disabled; only a
        // main-frame failure ends it.
        activity.page.webViewClient.onReceivedError(activity.ui.webView, request(mainFrame = false), error)
        assertFalse(activity.ui.btnSignIn.isEnabled)
        activity.page.webViewClient.onReceivedError(activity.ui.webView, request(mainFrame = true), error)
        assertEquals("Connection failed", activity.ui.tvStatus.text.toString())
        assertTrue(activity.ui.btnSignIn.isEnabled)
    }

    /**
     * Opens the reconnect dialog and clicks the list row at item, as a tap would, passing null for
     * the row's view.
     */
    private fun MainActivity.reconnectTo(item: Int) {
        ui.btnReconnect.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, item.toLong())
    }

    /**
     * A host-lookup failure, shared by both error calls so that only the request's main-frame flag
     * differs.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * A GET of the login page whose isForMainFrame is chosen by the caller.
     */
    private fun request(mainFrame: Boolean) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse("$BASE/lab/login")
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
