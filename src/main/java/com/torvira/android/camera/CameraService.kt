/*
 * Runs the back camera through CameraX. attach fetches the process camera provider asynchronously,
 * then bind builds a preview and an image-analysis use case and binds both to the stored lifecycle
 * owner. Both use cases are locked to one frame rate. Each analysed frame is wrapped as a luma
 * frame and handed, with its timestamp in seconds, to frameHandler on one background thread.
 * Failures go into configurationError instead of being thrown. bind does nothing until attach has
 * stored an owner and view and the provider has arrived; stop unbinds and drops the camera, and
 * release ends the analysis thread.
 */
package com.torvira.android.camera

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.Surface
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.torvira.android.detection.LumaFrame
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.Executors

class CameraService(private val context: Context) {
    /**
     * Only setPermissionDenied and dismissPermissionAlert write this flag; nothing in this class
     * reads it.
     */
    val permissionDenied = MutableStateFlow(false)
    /**
     * Holds the message from the last failed attach or bind, and is reset to null by a successful
     * bind.
     */
    val configurationError = MutableStateFlow<String?>(null)
    /**
     * Invoked on the analysis thread, not the main thread; the frame is valid only during the call
     * because the image is closed right after it.
     */
    var frameHandler: ((LumaFrame, Double) -> Unit)? = null

    /**
     * A single thread delivers frames to frameHandler one at a time and in order.
     */
    private val analysisExecutor = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var provider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var lifecycleOwner: LifecycleOwner? = null
    private var previewView: PreviewView? = null
    /**
     * Holds only 30 or 60; bind can still lower 60 to 30 when the back camera does not advertise
     * it.
     */
    private var preferredFrameRate = 30
    private var appliedFrameRate = 0

    fun setPreferredFrameRate(fps: Int) {
        // Any request of 60 or more becomes 60 and anything lower becomes 30, so 45 gives 30 and
        // 120 gives 60.
        preferredFrameRate = if (fps >= 60) 60 else 30
        // Before the provider exists, the new rate is simply picked up by the bind that attach
        // triggers.
        if (provider != null) {
            bind()
        }
    }

    fun setPermissionDenied(denied: Boolean) {
        permissionDenied.value = denied
    }

    fun dismissPermissionAlert() {
        permissionDenied.value = false
    }

    fun rebind() {
        // Rebinds directly once the provider is ready; otherwise it retries attach with the stored
        // owner and view. If attach was never called, it does nothing.
        when {
            provider != null -> bind()
            previewView != null && lifecycleOwner != null -> attach(lifecycleOwner!!, previewView!!)
        }
    }

    fun attach(owner: LifecycleOwner, view: PreviewView) {
        lifecycleOwner = owner
        previewView = view
        val future = ProcessCameraProvider.getInstance(context)
        // The listener runs on the main executor, so provider assignment and bind happen on the
        // main thread.
        future.addListener({
            try {
                provider = future.get()
                bind()
            } catch (error: Exception) {
                configurationError.value = error.message ?: "Camera unavailable"
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun stop() {
        // The torch is turned off first, while camera is still set, because setTorch reaches it
        // through camera.
        setTorch(false)
        provider?.unbindAll()
        // With camera cleared, pulseTorch returns at once until the next successful bind.
        camera = null
    }

    /** Ends the analysis thread once the service is discarded. */
    fun release() {
        analysisExecutor.shutdown()
    }

    fun pulseTorch(durationMs: Long = 180) {
        val activeCamera = camera ?: return
        if (!activeCamera.cameraInfo.hasFlashUnit()) return
        setTorch(true)
        // If stop runs before this delayed call, camera is already null and the call does nothing.
        main.postDelayed({ setTorch(false) }, durationMs)
    }

    private fun setTorch(enabled: Boolean) {
        try {
            // Torch errors are swallowed, so neither a pulse nor stop can throw from here.
            camera?.cameraControl?.enableTorch(enabled)
        } catch (_: Exception) {
        }
    }

    @SuppressLint("UnsafeOptInUsageError")
    private fun bind() {
        // Any missing piece makes bind a silent no-op.
        val provider = provider ?: return
        val owner = lifecycleOwner ?: return
        val preview = previewView ?: return

        try {
            // The same value becomes a fixed AE range [fps, fps] on both use cases.
            val fps = supportedFrameRate(preferredFrameRate)
            appliedFrameRate = fps
            // The display is null while the view is not attached to a window, which falls back to
            // ROTATION_0.
            val currentRotation = preview.display?.rotation ?: Surface.ROTATION_0
            // Only the analysis use case gets this selector: it aims for 1920x1080 and tries the
            // nearest larger size before smaller ones.
            val resolutionSelector = ResolutionSelector.Builder()
                .setResolutionStrategy(
                    ResolutionStrategy(
                        Size(1920, 1080),
                        ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                    ),
                )
                .build()

            val previewUseCase = Preview.Builder()
                .setTargetRotation(currentRotation)
                .also { builder ->
                    Camera2Interop.Extender(builder).setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        Range(fps, fps),
                    )
                }
                .build()
                .also { useCase ->
                    useCase.setSurfaceProvider(preview.surfaceProvider)
                }

            val analysis = ImageAnalysis.Builder()
                .setResolutionSelector(resolutionSelector)
                .setTargetRotation(currentRotation)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .also { builder ->
                    Camera2Interop.Extender(builder).setCaptureRequestOption(
                        CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        Range(fps, fps),
                    )
                }
                .build()
                .also { it.setAnalyzer(analysisExecutor, ::analyze) }
            // Unbinding first makes rebinds replace the earlier use cases instead of adding to
            // them.
            provider.unbindAll()
            camera = provider.bindToLifecycle(
                owner,
                CameraSelector.DEFAULT_BACK_CAMERA,
                previewUseCase,
                analysis,
            )
            configurationError.value = null
        } catch (error: Exception) {
            configurationError.value = error.message ?: "Rear camera unavailable"
        }
    }

    private fun analyze(image: androidx.camera.core.ImageProxy) {
        try {
            // The sensor timestamp is in nanoseconds, so 2_500_000_000 becomes 2.5.
            val seconds = image.imageInfo.timestamp / 1_000_000_000.0
            frameHandler?.invoke(ImageProxyLumaFrame(image), seconds)
        } finally {
            // Closing in finally frees the image even if the handler throws; with
            // KEEP_ONLY_LATEST, no new frame is delivered until this one is closed.
            image.close()
        }
    }

    /**
     * Returns requested only if an advertised AE range of the first back-facing camera contains
     * it. With ranges [15,30] and [30,30], a request for 60 gives 30. A missing camera, missing
     * ranges or any lookup error also gives 30.
     */
    private fun supportedFrameRate(requested: Int): Int {
        return try {
            val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            val backCamera = manager.cameraIdList.firstOrNull {
                manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: return 30
            val ranges = manager.getCameraCharacteristics(backCamera)
                .get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                ?: return 30
            if (ranges.any { it.lower <= requested && it.upper >= requested }) requested else 30
        } catch (_: Exception) {
            30
        }
    }
}
