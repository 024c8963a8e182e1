/*
 * Runs a single-screen client that signs into a lab server inside a WebView, watches which page
 * the server shows, and reacts to exam, waiting and shutdown signals. Settings live in
 * SharedPreferences and are mirrored to the form fields; a sign-in starts from the button, the
 * reconnect dialog or an auto-login countdown. Each main-frame page finish goes to handlePageLoad,
 * which fills credentials, starts the polling loop or updates status depending on the URL. Once
 * the waiting page is reached, a main-thread Handler polls the page every interval and can raise a
 * timed shutdown overlay. Most work runs on the UI thread, and the flags below coordinate these
 * callbacks.
 */
package com.dalvavio.mnj_topik_lab_android_app

import android.annotation.SuppressLint
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.content.SharedPreferences
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.google.android.material.snackbar.Snackbar
import com.dalvavio.mnj_topik_lab_android_app.databinding.ActivityMainBinding
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The private flags below are read and written by WebView callbacks, Handler runnables, timers and
 * click listeners, all of which run on the main thread.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The layout binding is assigned in onCreate, so no method here may run before that point.
     */
    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: SharedPreferences
    /**
     * The Handler is bound to the main looper, so the monitor loop, the notification hiding and
     * the delayed WebView reveal all run on the UI thread, in order with the WebView callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    // ── State ─────────────────────────────────────────────────────────────────
    private var isSigningIn            = false
    /**
     * isSigningIn and hasSubmittedCredentials are set together by startSignIn. Credentials are
     * injected only while signing in and not yet submitted. Once submitted, a later load of the
     * login page counts as a failed login.
     */
    private var hasSubmittedCredentials = false
    /**
     * Guards startMonitoring against starting a second loop. The posted runnable checks it on each
     * tick and stops rescheduling once it is false.
     */
    private var isMonitoring           = false
    /**
     * Set by the first exam-page load, so the "Exam started" notice fires once per exam rather
     * than on every question page. It is cleared by completion, by the waiting page and by a new
     * sign-in.
     */
    private var examActive             = false
    /**
     * The last URL that handlePageLoad saw. Polling compares against it so that a navigation not
     * reported through onPageFinished is handled exactly once.
     */
    private var currentUrl             = ""
    /**
     * Keeps the last server status text, so an unchanged message is not logged again every poll.
     */
    private var lastStatusMsg          = ""
    /**
     * Host of the login URL built in startSignIn. isExpectedLoginHost compares page hosts against
     * it, and while it is null no page matches.
     */
    private var expectedLoginHost: String? = null

    /**
     * Both timers are cancelled before being replaced and again in onDestroy, so at most one of
     * each is ticking.
     */
    private var countdownTimer: CountDownTimer? = null
    private var shutdownTimer:  CountDownTimer? = null

    // ── Runnables ─────────────────────────────────────────────────────────────
    private var monitorRunnable:   Runnable? = null
    /**
     * Holds the pending hide action for the notification bar, so a newer message can cancel it and
     * get its own full display time.
     */
    private var notifHideRunnable: Runnable? = null
    /**
     * Tracks which of the two panels is showing. The two transition methods use it to ignore
     * repeated calls, and the back handler and notify also read it.
     */
    private var isWebViewVisible   = false

    // ── Constants ─────────────────────────────────────────────────────────────
    companion object {
        /**
         * Name of the private preferences file that loadSettings and saveSettings both use.
         */
        private const val PREF_NAME       = "lab_settings"
        private const val KEY_ENV         = "environment"
        private const val KEY_URL         = "server_url"
        private const val KEY_USERNAME    = "username"
        private const val KEY_PASSWORD    = "password"
        private const val KEY_MODE        = "login_mode"
        /**
         * Auto-login delay in seconds, stored as an Int. It falls back to 10 when missing or
         * unparsable.
         */
        private const val KEY_DELAY       = "auto_delay"

        /**
         * Matched as a plain substring anywhere in the URL, like the keyword arrays below.
         */
        private const val WAITING_URL_KW  = "lab/waiting"
        /**
         * Length of the shutdown countdown. The progress bar works in milliseconds, so its range
         * is 30 × 1000 = 30000.
         */
        private const val SHUTDOWN_SECONDS = 30
        /**
         * Milliseconds between polls of the page in the monitor loop.
         */
        private const val MONITOR_INTERVAL = 2000L

        // URL fragments that mark an exam page
        private val EXAM_URL_KEYWORDS = arrayOf(
            "/exam", "/test", "/question", "/score", "/finish"
        )

        // URL fragments that mark a pre-exam screen
        private val PRE_EXAM_KEYWORDS = arrayOf(
            "/instruction", "/rules", "/ready"
        )

        // Server presets
        private val URL_PRESETS = mapOf(
            "Production" to "https://mnj-topik.com",
            "Local"      to "http://localhost/www.mnj-topik.com",
            "Custom"     to ""
        )
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Lifecycle
    // ══════════════════════════════════════════════════════════════════════════

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen is installed before super.onCreate, which is the order the splash
        // screen library requires.
        installSplashScreen()
        super.onCreate(savedInstanceState)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // prefs must exist before the setup calls, because the spinner listeners attached next
        // call saveSettings.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE)

        // Keep screen on during the entire app session
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Adapters go in first so that loadSettings can select items by index. Listeners are
        // attached before loadSettings, so selections made while loading can reach them and save
        // settings back.
        setupSpinners()
        setupWebView()
        setupListeners()
        loadSettings()
        setupBackHandler()

        // Enable remote debugging of WebView contents in debuggable builds only
        try { WebView.setWebContentsDebuggingEnabled((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) } catch (_: Throwable) {}

        // log appends to the on-screen log view, which setContentView has already created.
        log("Application started")
        log("Device: ${Build.MANUFACTURER} ${Build.MODEL}")

        // The stored mode decides whether sign-in starts on its own after a countdown or waits for
        // the button.
        if (prefs.getString(KEY_MODE, "Auto") == "Auto") {
            // A stored delay of 0 or below becomes 1 second, so the countdown always has a
            // positive length.
            val delay = prefs.getInt(KEY_DELAY, 10).coerceAtLeast(1)
            log("Auto-login in $delay")
            startAutoCountdown(delay)
        } else {
            log("Manual mode — press Sign In when ready")
        }
    }

    /**
     * Stops the poll loop and both timers and drops the pending notification hide, so no queued
     * callback touches the WebView after it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopMonitoring()
        countdownTimer?.cancel()
        shutdownTimer?.cancel()
        notifHideRunnable?.let { handler.removeCallbacks(it) }
        binding.webView.destroy()
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Setup
    // ══════════════════════════════════════════════════════════════════════════

    private fun setupSpinners() {
        // Item order is relied on elsewhere: index 0 is Production, 1 is Local and 2 is Custom, as
        // loadSettings and showReconnectOptions assume.
        val envAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            arrayOf("Production", "Local", "Custom")).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spinnerEnv.adapter = envAdapter

        val modeAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item,
            arrayOf("Auto", "Manual")).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        binding.spinnerMode.adapter = modeAdapter
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() = binding.webView.apply {
        settings.apply {
            javaScriptEnabled               = true
            domStorageEnabled               = true
            loadWithOverviewMode            = true
            useWideViewPort                 = true
            allowFileAccess                 = false
            allowContentAccess              = true
            builtInZoomControls             = false
            setSupportZoom(false)
            cacheMode                       = WebSettings.LOAD_DEFAULT
            mixedContentMode                = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            // Default user agent. startSignIn replaces it with a desktop string for HTTPS
            // production logins, and nothing here sets it back.
            userAgentString                 = "MNJ-TOPIK-Lab-Android/1.0"
        }

        // CookieManager: accept all cookies including third-party
        val cm = CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Third-party cookies are enabled per WebView, so this applies only to this instance.
        cm.setAcceptThirdPartyCookies(this, true)

        webViewClient = object : WebViewClient() {

            // Returning false lets the WebView load every navigation itself instead of handing
            // links to another app.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean = false

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                url?.let { log("Page started: $it") }
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Every finished load feeds the URL into handlePageLoad, which drives the sign-in
                // and exam states.
                url?.let { handlePageLoad(it) }
            }

            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only a main-frame failure resets the UI. A failed image or script on a page that
                // otherwise loaded leaves the flow alone.
                if (request?.isForMainFrame == true) {
                    log("Connection error: ${error?.description}")
                    setStatus("Connection failed")
                    resetSignInButton()
                }
            }
        }

        webChromeClient = WebChromeClient()
    }

    private fun setupListeners() {
        binding.spinnerEnv.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // If parent is null this yields the text "null". That matches no preset, so the
                // URL field stays as it is and is disabled.
                val env = parent?.getItemAtPosition(pos).toString()
                // Choosing Production or Local overwrites the URL field with its preset, replacing
                // any URL typed earlier. Custom keeps whatever is in the field.
                if (env != "Custom") {
                    binding.editUrl.setText(URL_PRESETS[env] ?: "")
                }
                // The URL can only be edited under Custom, so a preset environment always uses its
                // fixed address.
                binding.editUrl.isEnabled = (env == "Custom")
                saveSettings()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        binding.spinnerMode.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Position 0 is Auto, matching the adapter order. The delay field is only editable
                // in Auto mode.
                val isAuto = (pos == 0)
                binding.editDelay.isEnabled = isAuto
                saveSettings()
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Every button routes to a method below. The fullscreen button and the floating toggle
        // just switch panels.
        binding.btnSignIn.setOnClickListener     { startSignIn() }
        binding.btnFullscreen.setOnClickListener { showWebView() }
        binding.btnReconnect.setOnClickListener  { showReconnectOptions() }
        binding.btnStop.setOnClickListener       { stopAndReset() }
        binding.fabToggle.setOnClickListener     { showControlPanel() }

        binding.btnShutdownConfirm.setOnClickListener { confirmShutdown() }
        binding.btnShutdownCancel.setOnClickListener  { cancelShutdown()  }

        binding.btnCancelCountdown.setOnClickListener { cancelAutoCountdown() }

        // Clears only the on-screen log; nothing else stores the log.
        binding.btnClearLog.setOnClickListener { binding.tvLog.text = "" }
    }

    /**
     * Stops polling and clears both sign-in flags, so the next load of the login page neither
     * injects credentials nor reports a failure.
     */
    private fun stopAndReset() {
        log("Manual stop requested")
        stopMonitoring()
        isSigningIn             = false
        hasSubmittedCredentials = false
        // Posting the blank-page load queues it on the WebView's thread, after the current
        // callback returns.
        binding.webView.post { binding.webView.loadUrl("about:blank") }
        showControlPanel()
        resetSignInButton()
        setStatus("Stopped")
    }

    /**
     * Production and Local switch the environment, wipe the session and sign in at once. Custom
     * only selects the environment and focuses the URL field, leaving sign-in to the user.
     */
    private fun showReconnectOptions() {
        val options = arrayOf("Production", "Local", "Custom")
        AlertDialog.Builder(this)
            .setTitle("Reconnect to…")
            .setItems(options) { _, which ->
                when (options[which]) {
                    "Production" -> {
                        // The selection can fire the environment listener, which writes the same
                        // preset. Setting the text here as well means the field is already right
                        // for the immediate saveSettings and startSignIn.
                        binding.spinnerEnv.setSelection(0)
                        binding.editUrl.setText(URL_PRESETS["Production"])
                        saveSettings()
                        // Fully clear session so next login gets fresh cookies
                        clearCookiesAndCache()
                        startSignIn()
                    }
                    "Local" -> {
                        binding.spinnerEnv.setSelection(1)
                        binding.editUrl.setText(URL_PRESETS["Local"])
                        saveSettings()
                        clearCookiesAndCache()
                        startSignIn()
                    }
                    "Custom" -> {
                        // Selecting Custom enables the URL field through the listener, so the
                        // focus request lands on an editable field.
                        binding.spinnerEnv.setSelection(2)
                        binding.editUrl.requestFocus()
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Wrapped in runOnUiThread because WebView methods must run on the UI thread.
     */
    private fun clearCookiesAndCache() {
        runOnUiThread {
            try {
                // removeAllCookies with a null callback runs asynchronously. flush then writes the
                // cookie store to persistent storage.
                CookieManager.getInstance().removeAllCookies(null)
                CookieManager.getInstance().flush()
            } catch (_: Throwable) {
                // Ignore if CookieManager is unavailable
            }
            binding.webView.clearCache(true)
            binding.webView.clearHistory()
            log("Cleared cookies & cache")
        }
    }

    /**
     * While the WebView is showing, back returns to the control panel. Otherwise this callback
     * disables itself and dispatches back again, so the default handling can close the screen.
     */
    private fun setupBackHandler() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (isWebViewVisible) showControlPanel()
                else { isEnabled = false; onBackPressedDispatcher.onBackPressed() }
            }
        })
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Settings
    // ══════════════════════════════════════════════════════════════════════════

    private fun loadSettings() {
        // Each string falls back to a default if the stored value is missing or null.
        val env      = prefs.getString(KEY_ENV, "Production") ?: "Production"
        val url      = prefs.getString(KEY_URL, "") ?: ""
        val username = prefs.getString(KEY_USERNAME, "") ?: ""
        val password = prefs.getString(KEY_PASSWORD, "") ?: ""
        val mode     = prefs.getString(KEY_MODE, "Auto") ?: "Auto"
        val delay    = prefs.getInt(KEY_DELAY, 10)

        // Any environment name other than Production or Local selects Custom.
        binding.spinnerEnv.setSelection(when (env) {
            "Production" -> 0; "Local" -> 1; else -> 2
        })
        // An empty stored URL leaves the field alone, so a preset that the environment listener
        // wrote is not blanked.
        if (url.isNotEmpty()) binding.editUrl.setText(url)
        binding.editUsername.setText(username)
        binding.editPassword.setText(password)
        // Any stored mode other than "Auto" shows as Manual.
        binding.spinnerMode.setSelection(if (mode == "Auto") 0 else 1)
        binding.editDelay.setText(delay.toString())
        binding.editDelay.isEnabled = (mode == "Auto")
    }

    /**
     * Writes the whole form at once and commits asynchronously with apply(). Every caller saves
     * every field, not only the one that changed.
     */
    private fun saveSettings() {
        prefs.edit().apply {
            putString(KEY_ENV,      binding.spinnerEnv.selectedItem?.toString() ?: "Production")
            putString(KEY_URL,      binding.editUrl.text.toString().trim().trimEnd('/'))
            putString(KEY_USERNAME, binding.editUsername.text.toString())
            putString(KEY_PASSWORD, binding.editPassword.text.toString())
            putString(KEY_MODE,     binding.spinnerMode.selectedItem?.toString() ?: "Auto")
            // A non-numeric delay such as "abc" is saved as 10.
            putInt   (KEY_DELAY,    binding.editDelay.text.toString().toIntOrNull() ?: 10)
            apply()
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Auto countdown
    // ══════════════════════════════════════════════════════════════════════════

    private fun startAutoCountdown(seconds: Int) {
        // Shows the card and fills the progress bar in milliseconds. For a 10-second delay, max
        // and progress both start at 10000.
        binding.countdownCard.visibility = View.VISIBLE
        binding.progressCountdown.max      = seconds * 1000
        binding.progressCountdown.progress = seconds * 1000
        countdownTimer?.cancel()
        // Any earlier countdown is cancelled first, so two timers can never both call startSignIn.
        // Ticks come every 100 ms.
        countdownTimer = object : CountDownTimer(seconds * 1000L, 100L) {
            override fun onTick(ms: Long) {
                // Rounds the remaining time up to whole seconds: 9950 ms shows 10 and 950 ms shows
                // 1, so 0 is never displayed.
                val secs = (ms / 1000).toInt() + 1
                binding.tvCountdownBig.text = secs.toString()
                binding.tvCountdown.text    = "seconds until auto-login"
                // The bar counts down from max toward 0 as the remaining milliseconds fall.
                binding.progressCountdown.progress = ms.toInt()
            }
            override fun onFinish() {
                binding.countdownCard.visibility = View.GONE
                startSignIn()
            }
        }.start()
    }

    /**
     * Cancelling switches the mode spinner to Manual, so the next launch will not start a
     * countdown either.
     */
    private fun cancelAutoCountdown() {
        countdownTimer?.cancel()
        binding.countdownCard.visibility = View.GONE
        binding.spinnerMode.setSelection(1)   // Switch UI to Manual
        saveSettings()
        log("Auto-login cancelled — switched to Manual")
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Sign-in
    // ══════════════════════════════════════════════════════════════════════════

    private fun startSignIn() {
        // The same trimming as saveSettings, so the URL has no trailing slash before "/lab/login"
        // is appended.
        val url      = binding.editUrl.text.toString().trim().trimEnd('/')
        val username = binding.editUsername.text.toString().trim()
        val password = binding.editPassword.text.toString().trim()

        // Fails early and leaves all state untouched when the URL or either credential is empty
        // after trimming.
        if (url.isEmpty()) { notify("Please enter server URL", "warn"); return }
        if (username.isEmpty() || password.isEmpty()) {
            notify("Please enter username and password", "warn"); return
        }

        // The form is saved and the countdown stopped before navigating, so a manual sign-in
        // during the countdown cannot start a second one.
        saveSettings()
        countdownTimer?.cancel()
        binding.countdownCard.visibility = View.GONE

        // A fresh attempt. The cleared submitted flag allows one injection on the next login page,
        // and examActive is reset so the next exam page reports a start.
        isSigningIn             = true
        hasSubmittedCredentials = false
        examActive              = false

        binding.btnSignIn.isEnabled  = false
        binding.btnSignIn.text       = getString(R.string.btn_signing_in)

        // On an emulator, local hosts are rewritten first so that the login URL and the expected
        // host are built from the address that will actually be loaded.
        val resolvedBase = resolveHostForDevice(url)
        if (resolvedBase != url) log("Rewrote host for device: $url -> $resolvedBase")

        // Production URLs are normalised and the session is cleared before loading. Other bases
        // only get the login path appended.
        val loginUrl = if (resolvedBase.contains("mnj-topik.com")) {
            val normalized = normalizeProductionBase(resolvedBase)
            // Clear cookies and cache before loading the login page
            clearCookiesAndCache()
            "$normalized/lab/login"
        } else "${resolvedBase}/lab/login"

        // For HTTPS connections switch to a desktop user-agent
        if (resolvedBase.startsWith("https://") && resolvedBase.contains("mnj-topik.com")) {
            // The desktop user agent is only set for HTTPS production bases, and it stays on the
            // WebView for later loads.
            val desktopUa = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/119.0.0.0 Safari/537.36"
            binding.webView.settings.userAgentString = desktopUa
            log("Using desktop user-agent for production")
        }

        // The expected host is taken from the final login URL, after the emulator rewrite and
        // normalisation, so it is the host the page will really report.
        expectedLoginHost = Uri.parse(loginUrl).host
        setStatus("Connecting to $loginUrl")
        log("Navigating to $loginUrl")
        // The rest of the flow continues asynchronously in onPageFinished and handlePageLoad.
        binding.webView.loadUrl(loginUrl)
    }

    // Ensures the URL has a scheme and rewrites the production host
    private fun normalizeProductionBase(url: String): String {
        var u = url.trim()
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "https://$u"
        u = u.replace("https://mnj-topik.com", "https://www.mnj-topik.com").replace("http://mnj-topik.com", "https://www.mnj-topik.com")
        return u
    }
    /**
     * Only URLs containing a local host name are candidates. Any other URL is returned unchanged.
     */
    private fun resolveHostForDevice(url: String): String {
        // On an emulator, rewrite local hosts to the emulator's host alias
        if (!url.contains("localhost") && !url.contains("127.0.0.1")) return url

        val fp = Build.FINGERPRINT ?: ""
        val product = Build.PRODUCT ?: ""
        val model = Build.MODEL ?: ""
        // Treats the device as an emulator when the build fingerprint, product or model carries
        // the usual emulator markers. Any single match is enough.
        val isEmulator = fp.contains("generic") || product.contains("sdk") || model.contains("Emulator")
        // On an emulator, both local host spellings are replaced with the emulator's alias for the
        // host machine. On a real device the URL is returned as is.
        return if (isEmulator) url.replace("localhost", "10.0.2.2").replace("127.0.0.1", "10.0.2.2") else url
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Page-load handler
    // ══════════════════════════════════════════════════════════════════════════

    private fun handlePageLoad(url: String) {
        // Records the URL first, so the polling comparison does not handle this same URL again.
        currentUrl = url

        // ── Login page: inject credentials ───────────────────────────────────
        val onLoginPage = url.contains("/lab/login") || url.contains("/login.php")
        // Injects only once per attempt, only while signing in and only on the host the attempt
        // targeted. A login page on another host falls through the checks below without action.
        if (onLoginPage && isSigningIn && !hasSubmittedCredentials && isExpectedLoginHost(url)) {
            injectCredentials()
            return
        }

        // ── Waiting room ──────────────────────────────────────────────────────
        val onWaiting = url.contains(WAITING_URL_KW)
        // The waiting page ends the sign-in phase. It reveals the WebView and starts polling, and
        // a repeat visit is harmless because startMonitoring ignores a running loop.
        if (onWaiting) {
            log("Reached waiting page")
            setStatus("On waiting page — monitoring …")
            isSigningIn = false
            examActive  = false
            showWebView()
            startMonitoring()
            return
        }

        // Exam keywords are checked before pre-exam ones, so a URL containing both is treated as
        // an exam page.
        val onExamPage = EXAM_URL_KEYWORDS.any { url.contains(it) }
        if (onExamPage) {
            // A score or finish URL counts as completion even if no start was seen, and it clears
            // examActive for the next exam.
            if (url.contains("/score") || url.contains("/finish")) {
                log("Exam completed — URL: $url")
                setStatus("Exam completed")
                notify("Exam completed!", "ok")
                examActive = false
            } else if (!examActive) {
                // Only the first exam page after a start or reset announces the exam. Later
                // question pages only return.
                examActive = true
                log("Exam started — URL: $url")
                setStatus("In exam …")
                notify("Exam in progress", "info")
            }
            return
        }

        // Reached only when no waiting or exam keyword matched. It updates the status and changes
        // no flags.
        val onPreExam = PRE_EXAM_KEYWORDS.any { url.contains(it) }
        if (onPreExam) {
            log("Pre-exam screen: $url")
            setStatus("Pre-exam screen")
            return
        }

        // ── Still on login page after submission — login failed ───────────────
        if (onLoginPage && hasSubmittedCredentials) {
            // A login page that loads after credentials were submitted is taken as a rejected
            // login. Both flags are cleared, so a new sign-in is needed before injection happens
            // again.
            log("Still on login page — check credentials")
            setStatus("Login failed — check credentials")
            resetSignInButton()
            isSigningIn             = false
            hasSubmittedCredentials = false
        }
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Credential injection: fills the login form and submits it.
    // ──────────────────────────────────────────────────────────────────────────
    private fun injectCredentials() {
        // The values are trimmed the same way startSignIn validated them, then escaped so they fit
        // inside the single-quoted JavaScript literals below.
        val escapedUser = escapeForJs(binding.editUsername.text.toString().trim())
        val escapedPass = escapeForJs(binding.editPassword.text.toString().trim())

        // The script looks up each field by name and then by id, and does nothing if either is
        // missing. After firing input and change events it waits 200 ms, then clicks a submit
        // control, or submits the enclosing form when no button is found.
        val js = """
            (function() {
                var u = document.querySelector('input[name="username"]') || document.getElementById('username');
                var p = document.querySelector('input[name="password"]') || document.getElementById('password');
                if (u && p) {
                    u.value = '$escapedUser';
                    p.value = '$escapedPass';
                    // Dispatch input/change so any validation listeners see the values
                    ['input', 'change'].forEach(function(ev) {
                        u.dispatchEvent(new Event(ev, {bubbles: true}));
                        p.dispatchEvent(new Event(ev, {bubbles: true}));
                    });
                    // Click the actual submit button (triggers form submit event + server-side handling)
                    setTimeout(function() {
                        var btn = document.getElementById('submit')
                                  || document.querySelector('button[type="submit"]')
                                  || document.querySelector('input[type="submit"]');
                        if (btn) {
                            btn.click();
                        } else {
                            var form = u.closest('form');
                            if (form) form.submit();
                        }
                    }, 200);
                }
            })();
        """.trimIndent()

        // The script runs asynchronously, and its result is ignored.
        binding.webView.evaluateJavascript(js, null)
        // Set as soon as the script is queued, whether or not the fields were found, so the next
        // login-page load is treated as a failed attempt.
        hasSubmittedCredentials = true
        log("Credentials submitted")
        setStatus("Credentials submitted, waiting for redirect …")

        // Auto mode: show WebView after a short delay
        if (binding.spinnerMode.selectedItemPosition == 0) {
            // Position 0 is Auto. In Auto mode the WebView is revealed 400 ms later, while Manual
            // mode leaves the control panel in front.
            handler.postDelayed({ showWebView() }, 400)
        }
    }

    // Credentials are only filled in on the host the sign-in was started against
    private fun isExpectedLoginHost(url: String): Boolean {
        // Surrounding double quotes are stripped before parsing, so a quoted URL from polling
        // still yields a host. A URL with no host returns false.
        val host = Uri.parse(url.trim('"')).host ?: return false
        // Case-insensitive, so "Example.COM" matches "example.com". When expectedLoginHost is
        // null, equals returns false.
        return host.equals(expectedLoginHost, ignoreCase = true)
    }

    // Escapes backslashes and quotes and strips line breaks
    private fun escapeForJs(input: String): String =
        input.replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\"", "\\\"")
            .replace("\n", "")
            .replace("\r", "")

    // ══════════════════════════════════════════════════════════════════════════
    //  Monitoring
    // ══════════════════════════════════════════════════════════════════════════

    private fun startMonitoring() {
        // The early return keeps handlePageLoad's repeated waiting-page visits from posting a
        // second loop on the Handler.
        if (isMonitoring) return
        isMonitoring = true
        log("Monitor loop started (${MONITOR_INTERVAL}ms intervals)")
        binding.btnSignIn.isEnabled = false
        binding.btnSignIn.text      = getString(R.string.btn_monitoring)
        // Each run polls the page and then reschedules itself. The isMonitoring check lets
        // stopMonitoring end the loop even if a run is already queued.
        monitorRunnable = object : Runnable {
            override fun run() {
                if (!isMonitoring) return
                checkPageState()
                // Polls start MONITOR_INTERVAL after the previous poll was issued, not after its
                // asynchronous JavaScript results arrive.
                handler.postDelayed(this, MONITOR_INTERVAL)
            }
        }
        // The first poll is posted without delay, so it runs right after the current callback.
        handler.post(monitorRunnable!!)
    }

    /**
     * Clears the flag and removes any queued run, so the loop stops on both paths. It also
     * re-enables the sign-in button, which startMonitoring had disabled.
     */
    private fun stopMonitoring() {
        isMonitoring = false
        monitorRunnable?.let { handler.removeCallbacks(it) }
        monitorRunnable = null
        resetSignInButton()
        log("Monitor loop stopped")
    }

    /**
     * Issues three independent asynchronous script calls. Their callbacks arrive later on the UI
     * thread, and each one acts only on its own result.
     */
    private fun checkPageState() {
        // URL check — catches exam start / score pages
        binding.webView.evaluateJavascript("window.location.href") { result ->
            val url = result?.trim('"') ?: ""
            // evaluateJavascript returns a JSON-encoded value, so quotes are trimmed. The text
            // "null" means no value. Only a URL different from the last handled one is passed to
            // handlePageLoad.
            if (url.isNotEmpty() && url != "null" && url != currentUrl) {
                currentUrl = url
                handlePageLoad(url)
            }
        }

        // READ #software-status — mirror server message into the status bar
        binding.webView.evaluateJavascript(
            """
            (function() {
                var el = document.getElementById('software-status');
                return el ? el.textContent.trim() : '';
            })()
            """.trimIndent()
        ) { result ->
            val msg = result?.trim('"') ?: ""
            // An element that is missing or empty yields an empty string and is ignored. Only a
            // new message is logged and shown as status.
            if (msg.isNotEmpty() && msg != "null" && msg != lastStatusMsg) {
                lastStatusMsg = msg
                log("Status: $msg")
                setStatus(msg)
            }
        }

        // READ #shutdown_pc — server sets this when the session should end
        binding.webView.evaluateJavascript(
            """
            (function() {
                var el = document.getElementById('shutdown_pc');
                return el ? el.textContent.trim() : '';
            })()
            """.trimIndent()
        ) { result ->
            val shutdown = result?.trim('"') ?: ""
            // Accepts "1" or any casing of "true". Since this is checked on every poll,
            // startShutdown must ignore repeats itself.
            if (shutdown == "1" || shutdown.lowercase() == "true") {
                startShutdown()
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Shutdown
    // ══════════════════════════════════════════════════════════════════════════

    private fun startShutdown() {
        // The overlay's visibility doubles as the running flag, so a shutdown flag that stays set
        // across polls does not restart the 30-second timer.
        if (binding.shutdownOverlay.visibility == View.VISIBLE) return  // already running
        log("⚠ Shutdown command received!")
        notify("Shutdown command received!", "error")
        showControlPanel()
        binding.shutdownOverlay.visibility = View.VISIBLE

        // The progress bar starts full at 30000 ms and drains with the timer.
        shutdownTimer?.cancel()
        binding.shutdownProgress.max      = SHUTDOWN_SECONDS * 1000
        binding.shutdownProgress.progress = SHUTDOWN_SECONDS * 1000

        // Ticks every 100 ms. When the timer finishes, the same path as the confirm button runs.
        shutdownTimer = object : CountDownTimer(SHUTDOWN_SECONDS * 1000L, 100L) {
            override fun onTick(ms: Long) {
                // Rounds up to whole seconds: 29950 ms shows "Closing in 30" and 400 ms shows
                // "Closing in 1".
                val secs = (ms / 1000).toInt() + 1
                binding.tvShutdownTimer.text      = "Closing in $secs"
                binding.shutdownProgress.progress = ms.toInt()
            }
            override fun onFinish() { doShutdown() }
        }.start()
    }

    /**
     * Closes immediately instead of waiting out the countdown.
     */
    private fun confirmShutdown() {
        shutdownTimer?.cancel()
        doShutdown()
    }

    /**
     * Hides the overlay, so a later poll that still reads the flag as set will start a fresh
     * countdown.
     */
    private fun cancelShutdown() {
        shutdownTimer?.cancel()
        binding.shutdownOverlay.visibility = View.GONE
        log("Shutdown cancelled by user")
        notify("Shutdown cancelled", "info")
        // Tell server to clear the shutdown flag
        val base = binding.editUrl.text.toString().trim().trimEnd('/')
        // The request runs on a background thread because network calls are not allowed on the
        // main thread. Failures are logged through runOnUiThread.
        thread {
            try {
                val url  = URL("$base/api/lab/cancel-shutdown")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                try {
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    // Reading responseCode makes the POST actually go out and waits for the reply.
                    // The value itself is discarded.
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (e: Exception) {
                runOnUiThread { log("Cancel-shutdown API error: ${e.message}") }
            }
        }
    }

    /**
     * Sends the reset request without waiting for it, stops polling and closes the task, so the
     * network thread may outlive the screen.
     */
    private fun doShutdown() {
        binding.shutdownOverlay.visibility = View.GONE
        log("Shutdown confirmed — closing app")
        // Tell server to reset the shutdown flag
        val base = binding.editUrl.text.toString().trim().trimEnd('/')
        thread {
            try {
                val url  = URL("$base/api/lab/reset-shutdown")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.doOutput = true
                try {
                    conn.outputStream.use { it.write("{}".toByteArray()) }
                    conn.responseCode
                } finally {
                    conn.disconnect()
                }
            } catch (_: Exception) {
                // Best-effort — app closes regardless
            }
        }
        stopMonitoring()
        // Finishes the activity and also removes its task from the recent-apps list.
        finishAndRemoveTask()
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  Panel transitions
    // ══════════════════════════════════════════════════════════════════════════

    private fun showWebView() {
        // The guard makes repeated calls from the loader, timers and buttons harmless while the
        // WebView is already in front.
        if (isWebViewVisible) return
        isWebViewVisible = true

        // Both views slide by the full screen width over 320 ms, so the panel leaves to the left
        // while the WebView enters from the right.
        val panelSlide = resources.displayMetrics.widthPixels.toFloat()
        binding.controlPanel.animate()
            .translationX(-panelSlide).setDuration(320)
            .setInterpolator(AccelerateInterpolator()).withEndAction {
                binding.controlPanel.visibility = View.GONE
            }.start()

        // The WebView is placed off-screen before it is made visible, so it never flashes in its
        // final position.
        binding.webView.translationX = panelSlide
        binding.webView.visibility   = View.VISIBLE
        binding.webView.animate()
            .translationX(0f).setDuration(320)
            .setInterpolator(DecelerateInterpolator()).start()

        binding.fabToggle.visibility = View.VISIBLE
        // Hides the status and navigation bars. With sticky immersive mode a swipe shows them only
        // briefly.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        )
    }

    /**
     * Mirror of showWebView. It also runs from the back handler, stopAndReset and startShutdown,
     * and the guard turns it into a no-op while the panel is already showing.
     */
    private fun showControlPanel() {
        if (!isWebViewVisible) return
        isWebViewVisible = false

        val panelSlide = resources.displayMetrics.widthPixels.toFloat()
        binding.webView.animate()
            .translationX(panelSlide).setDuration(320)
            .setInterpolator(AccelerateInterpolator()).withEndAction {
                binding.webView.visibility   = View.GONE
                // Resets the WebView's offset after hiding, so the next showWebView starts from a
                // known position.
                binding.webView.translationX = 0f
            }.start()

        // The panel starts one screen width to the left, then slides back to 0.
        binding.controlPanel.translationX = -panelSlide
        binding.controlPanel.visibility   = View.VISIBLE
        binding.controlPanel.animate()
            .translationX(0f).setDuration(320)
            .setInterpolator(DecelerateInterpolator()).start()

        binding.fabToggle.visibility = View.GONE
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }

    // ══════════════════════════════════════════════════════════════════════════
    //  UI helpers
    // ══════════════════════════════════════════════════════════════════════════

    private fun notify(message: String, level: String) {
        // Runs on the UI thread, so background callers can use it too. Unknown levels fall back to
        // the info colour.
        runOnUiThread {
            val colorRes = when (level) {
                "ok"    -> R.color.success_green
                "warn"  -> R.color.warning_amber
                "error" -> R.color.danger_red
                else    -> R.color.info_blue
            }
            binding.notifBar.setBackgroundColor(getColor(colorRes))
            binding.notifBar.text       = message
            binding.notifBar.visibility = View.VISIBLE

            // Cancels the previous hide before scheduling a new one 8 seconds out, so each message
            // gets its full display time.
            notifHideRunnable?.let { handler.removeCallbacks(it) }
            notifHideRunnable = Runnable { binding.notifBar.visibility = View.GONE }
            handler.postDelayed(notifHideRunnable!!, 8000)

            // Also show a Snackbar while the WebView is visible
            if (isWebViewVisible) {
                // The notification bar sits in the control panel layout, so while the WebView
                // covers it the message also appears as a Snackbar.
                Snackbar.make(binding.root, message, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The colour comes from keywords, checked in order with case ignored. "Login failed — check
     * credentials" is red, "Exam completed" hits the exam branch first and is blue, and "Stopped"
     * falls through to amber.
     */
    private fun setStatus(text: String) {
        runOnUiThread {
            binding.tvStatus.text = text
            val color = when {
                text.contains("fail", true) || text.contains("error", true) -> R.color.danger_red
                text.contains("exam", true) || text.contains("monitor", true) -> R.color.info_blue
                text.contains("complet", true) || text.contains("Ready", true) -> R.color.success_green
                else -> R.color.warning_amber
            }
            binding.tvStatus.setTextColor(getColor(color))
        }
    }

    private fun log(message: String) {
        // The timestamp is taken on the calling thread before the hop to the UI thread, so it
        // records when log was called.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        runOnUiThread {
            binding.tvLog.append("[$time] $message\n")
            // The scroll is posted so that it runs after the appended text has been laid out,
            // leaving the newest line in view.
            binding.logScrollView.post {
                binding.logScrollView.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    /**
     * Posted to the UI thread because it is called from the WebView error callback and from
     * stopMonitoring, as well as from the page handler.
     */
    private fun resetSignInButton() {
        runOnUiThread {
            binding.btnSignIn.isEnabled = true
            binding.btnSignIn.text      = getString(R.string.btn_sign_in)
        }
    }
}
