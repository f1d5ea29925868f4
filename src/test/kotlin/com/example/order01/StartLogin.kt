package com.example.order01

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

// README's start command: Robolectric, Android's host here, launches LoginActivity as on a new device,
// prints what the screen and the activation dialog show and writes target/login.png.
// Not named *Test, so the plain test run leaves it out.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartLogin {
    /**
     * Collects each TextView's text, or its hint when the text is empty, and drops what stays
     * empty.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf((if (v.text.isEmpty()) v.hint ?: "" else v.text).toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    @Test
    fun start() {
        val screen = Robolectric.setupActivity(LoginActivity::class.java).window.decorView
        // On a device with no activation stored, LoginActivity opens the activation dialog at
        // start.
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        val dialog = alert.window!!.decorView
        println("Screen: " + texts(screen))
        println("Dialog: " + shadowOf(alert).title + " " + texts(dialog))
        // Drawing real pixels needs the native graphics mode set on the class.
        val png = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(png)
        screen.draw(canvas)
        // Centres the dialog on the screen before drawing it.
        canvas.translate((screen.width - dialog.width) / 2f, (screen.height - dialog.height) / 2f)
        dialog.draw(canvas)
        // The path is relative to the working directory, and target must already exist there.
        File("target/login.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/login.png")
    }
}
