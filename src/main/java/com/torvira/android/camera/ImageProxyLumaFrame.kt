/*
 * Reads luma directly from the first plane of a CameraX image, so an instance must not be used
 * after its image is closed.
 */
package com.torvira.android.camera

import androidx.camera.core.ImageProxy
import com.torvira.android.detection.LumaFrame

internal class ImageProxyLumaFrame(image: ImageProxy) : LumaFrame {
    override val width = image.width
    override val height = image.height
    override val rotationDegrees = image.imageInfo.rotationDegrees
    private val plane = image.planes[0]
    private val buffer = plane.buffer
    private val rowStride = plane.rowStride
    private val pixelStride = plane.pixelStride

    override fun luma(x: Int, y: Int): Int {
        // Row and pixel strides are applied because rows can be padded beyond the image width.
        val index = y * rowStride + x * pixelStride
        return buffer.get(index).toInt() and 0xff
    }
}
