/*
 * Launches whatever activity the manifest marks as the launcher, found through the package manager
 * rather than a fixed class. It then walks that activity's view tree into an indented text
 * outline. Only under native graphics mode does it also render the root view to a PNG file.
 */
package com.calderel.sicuropeople

import android.content.Intent
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import java.io.File

/**
 * Starts the app under Robolectric as Android does: the Application named by the manifest is
 * created, then the launcher activity is launched; its screen is printed as text and, when
 * rendered natively (-Drobolectric.graphicsMode=NATIVE, x86 only), saved as target/screen.png.
 * Not part of the test run (its name matches no test pattern); README runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The launch intent comes from the manifest's launcher entry, and the !! stops the run if
        // none is declared.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // Class.forName loads the launcher class by name, and asSubclass checks that it is an
        // Activity before Robolectric builds and resumes it. NEW_TASK is the flag an app launch
        // from outside an activity carries.
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className)
            .asSubclass(android.app.Activity::class.java), launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            .setup().get()
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName} ==")
        print(root, 0)
        // Outside native mode the views are not drawn to real pixels, so the run ends after the
        // outline.
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) != GraphicsMode.Mode.NATIVE) return
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        // The path is relative to the working directory. PNG is lossless, so the quality value of
        // 100 has no effect.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/screen.png")
    }

    private fun print(view: View, depth: Int) {
        // Invisible and gone views are skipped, and so is everything beneath them.
        if (view.visibility != View.VISIBLE) return
        // Looking up an id that has no resource entry throws, and runCatching turns that into an
        // empty name.
        val id = if (view.id == View.NO_ID) "" else runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault("")
        // TextViews, buttons and edit fields among them, add their text in quotes and, when one is
        // set, their hint.
        val text = (view as? TextView)?.let { " \"${it.text}\"" + if (it.hint != null) " hint \"${it.hint}\"" else "" } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + (if (id.isNotEmpty()) " #$id" else "") + text)
        // Each child is printed one level deeper, with two spaces per level.
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), depth + 1)
    }
}
