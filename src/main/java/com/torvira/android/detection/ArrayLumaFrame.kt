/*
 * Luma frame over a packed row-major byte array, one unsigned byte per pixel.
 */
package com.torvira.android.detection

class ArrayLumaFrame(
    override val width: Int,
    override val height: Int,
    private val pixels: ByteArray,
    override val rotationDegrees: Int = 0,
) : LumaFrame {
    override fun luma(x: Int, y: Int): Int = pixels[y * width + x].toInt() and 0xff
}
