/*
 * Captures a window's views into a bitmap through PixelCopy and saves bitmaps as PNG files under
 * target for inspection.
 */
package com.torvira.android

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import java.io.File
import org.robolectric.Shadows.shadowOf

/** Screenshot helpers for Robolectric native graphics (@GraphicsMode(NATIVE)). */
object Screens {
    /** PixelCopy of a whole window (Robolectric's ShadowPixelCopy renders the window's views). */
    fun captureWindow(window: Window): Bitmap {
        val view = window.decorView
        val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Int.MIN_VALUE marks that the listener has not run, so a missed callback fails the check
        // below with that value.
        var result = Int.MIN_VALUE
        PixelCopy.request(window, bmp, { result = it }, Handler(Looper.getMainLooper()))
        // The listener is posted to the main looper; idling that looper runs it before result is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy returned $result" }
        return bmp
    }

    fun save(bmp: Bitmap, name: String): File {
        val out = File("target", name)
        out.parentFile.mkdirs()
        out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${out.absolutePath} ${bmp.width}x${bmp.height}")
        return out
    }
}
