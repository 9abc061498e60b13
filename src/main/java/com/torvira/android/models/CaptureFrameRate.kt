/*
 * Lists the two supported capture rates; fromFps returns null for any rate other than 30 or 60.
 */
package com.torvira.android.models

enum class CaptureFrameRate(val fps: Int) {
    FPS30(30),
    FPS60(60);

    val title: String
        get() = "$fps FPS"

    companion object {
        fun fromFps(fps: Int): CaptureFrameRate? = entries.firstOrNull { it.fps == fps }
    }
}
