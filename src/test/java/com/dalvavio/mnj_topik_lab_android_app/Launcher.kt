/*
 * Runs MainActivity through the test helpers ui and idle. Because the main looper is paused, each
 * posted or delayed step of the app runs only inside an idle call, which is why every input here
 * is followed by one.
 */
package com.dalvavio.mnj_topik_lab_android_app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app on Robolectric, on request only (README): types the server URL, username and
 * password given as -Dserver, -Dusername and -Dpassword into the Custom environment, lets the
 * auto-login countdown run out, prints the log and status and saves the screen to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val ui = activity.ui
        // The idle lets the environment callback fill the fields and lock or unlock them before
        // they are typed over.
        ui.spinnerEnv.setSelection(2)
        idle(1)
        ui.editUrl.setText(System.getProperty("server", ""))
        ui.editUsername.setText(System.getProperty("username", ""))
        ui.editPassword.setText(System.getProperty("password", ""))
        // With a delay of 3 the clock moves 4 s, one past the countdown's zero; an empty delay
        // field throws on toLong.
        idle(ui.editDelay.text.toString().toLong() + 1)

        print(ui.tvLog.text)
        println("Status: ${ui.tvStatus.text}")
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
