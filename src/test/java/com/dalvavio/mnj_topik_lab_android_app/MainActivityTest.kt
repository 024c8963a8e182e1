package com.dalvavio.mnj_topik_lab_android_app

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import com.dalvavio.mnj_topik_lab_android_app.databinding.ActivityMainBinding
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageWebView::class])
class MainActivityTest {

    private fun launch(mode: String = "Manual", vararg settings: Pair<String, String>): MainActivity {
        RuntimeEnvironment.getApplication().getSharedPreferences("lab_settings", Context.MODE_PRIVATE).edit().apply {
            putString("login_mode", mode)
            settings.forEach { (key, value) -> putString(key, value) }
            putInt("auto_delay", 3)
        }.commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private val MainActivity.ui get() = ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test
    fun launchShowsLogAndAutoCountdown() {
        val activity = launch("Auto")
        val log = activity.ui.tvLog.text.toString()
        assertTrue(log, log.contains("Application started"))
        assertTrue(log, log.contains("Device: "))
        assertEquals(View.VISIBLE, activity.ui.countdownCard.visibility)
        assertEquals("3", activity.ui.tvCountdownBig.text.toString())
    }
}
