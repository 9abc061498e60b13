package com.torvira.android

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

/**
 * Not a test of behaviour: starts the app under Robolectric and writes a screenshot.
 * Its name matches none of Surefire's default patterns, so `mvn test` skips it; run it with
 *   mvn -B test -Dtest=RunApp            (writes target/app.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class RunApp {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        val file = Screens.save(Screens.captureWindow(activity.window), "app.png")
        println("RunApp: ${activity.javaClass.name} resumed; screenshot ${file.path}")
        dump(activity.window.decorView)
        controller.pause().stop().destroy()
    }
}

/** Prints each text on screen, from every Compose root below v. */
fun dump(v: android.view.View) {
    val owner = (v as? android.view.ViewGroup)
    if (v is androidx.compose.ui.platform.ViewRootForTest) {
        val root = v.semanticsOwner.unmergedRootSemanticsNode
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            n.config.getOrElseNullable(androidx.compose.ui.semantics.SemanticsProperties.Text) { null }?.let { println("TEXT: " + it.joinToString()) }
            n.children.forEach { walk(it) }
        }
        walk(root)
    }
    if (owner != null) for (i in 0 until owner.childCount) dump(owner.getChildAt(i))
}
