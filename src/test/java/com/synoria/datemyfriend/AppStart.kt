package com.synoria.datemyfriend

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import restbackend.ReplacementBackend
import java.io.File
import java.time.Duration

/**
 * The start command (see README): runs the app under Robolectric from the launcher activity the
 * manifest declares, App.onCreate first, follows each activity it starts, and prints the screen it
 * reaches: the activity and the texts and ids of its view tree, and a picture of it in target/screen.png.
 * The replacement backend keeps running in this JVM while the app runs.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        // Replacements for what is absent here, in place before the launcher activity starts: Facebook's
        // Graph servers (FakeGraph; no outside host is reached), the manifest's content providers as Android
        // creates them at process start, and the REST backend (restbackend.ReplacementBackend) as api.base.url.
        FakeGraph.install()
        TestBackend.startProviders()
        System.setProperty("api.base.url", ReplacementBackend.start())
        println("Backend: ${ReplacementBackend.baseUrl}")
        val context = RuntimeEnvironment.getApplication()
        var intent: Intent? = context.packageManager.getLaunchIntentForPackage(context.packageName)
        var activity: Activity? = null
        while (intent != null) {
            val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
            activity = Robolectric.buildActivity(type, intent).setup().get()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            intent = shadowOf(activity).nextStartedActivity
        }
        println("Screen: ${activity!!.javaClass.name}")
        dump(activity.window.decorView, "")
        // Robolectric draws only in its native graphics mode, which the pom turns on where this
        // machine has its native runtime.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") return
        val root = activity.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        File("target/screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: target/screen.png")
    }

    private fun dump(view: View, indent: String) {
        if (view.visibility != View.VISIBLE) return
        val id = if (view.id > 0) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        val text = (view as? TextView)?.let { listOf(it.text, it.hint).filter { s -> !s.isNullOrEmpty() }.joinToString(" / ") }
        if (id != null || !text.isNullOrEmpty()) {
            println("$indent${view.javaClass.simpleName}" + (id?.let { " #$it" } ?: "") + (text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""))
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i), "$indent  ")
    }
}
