/*
 * Builds the camera timing screen in Compose from a CameraViewModel: a live CameraX preview, a
 * darkening gradient, a timing line the user can drag and rotate, and a column of status,
 * telemetry and controls. CameraScreen stacks these in a Box, so each later child draws over the
 * earlier ones, with the start/finish cue flash on top and the permission dialog outside the Box.
 * Data flows one way: composables read model properties, and buttons or gestures call model
 * methods (arm, reset, updateGeometry, refreshResults) whose state changes drive recomposition.
 * The timing line's geometry holds a 0..1 center and an angle in radians, and pixels come in only
 * through the measured overlay size. The result screen opens either from the VIEW RESULT button or
 * on its own shortly after the state turns COMPLETE.
 */
package com.torvira.android.ui

import androidx.camera.view.PreviewView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torvira.android.R
import com.torvira.android.models.DetectionGeometry
import com.torvira.android.models.TimingCue
import com.torvira.android.timing.TimingState
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay

/**
 * Root composable of the screen; onShowResult is reachable from two paths, the delayed effect
 * below and the COMPLETE-state button in Controls.
 */
@Composable
fun CameraScreen(
    model: CameraViewModel,
    onOpenHub: () -> Unit,
    onShowResult: () -> Unit
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val context = LocalContext.current
    val timingState = model.timingState
    // Stays IntSize.Zero until the first layout pass reports a size; until then TimingLineOverlay
    // neither draws nor reacts to gestures.
    var overlaySize by remember { mutableStateOf(IntSize.Zero) }

    // Keyed on timingState, so any state change cancels a pending delay and restarts the effect;
    // only the COMPLETE case goes on past the first check.
    LaunchedEffect(timingState) {
        if (timingState != TimingState.COMPLETE) return@LaunchedEffect
        // Wait briefly, then only navigate if the run is still complete.
        delay(340)
        // Reads the model again instead of the captured key, so a state that moved away from
        // COMPLETE during the 340 ms wait blocks navigation.
        if (model.timingState == TimingState.COMPLETE) {
            onShowResult()
        }
    }

    Box(Modifier.fillMaxSize().background(SSTTColors.black)) {
        // The factory runs once when the view is created, so the camera is attached a single time
        // with the lifecycle owner taken from composition.
        AndroidView(
            factory = { context ->
                PreviewView(context).apply {
                    // FILL_CENTER crops the preview to cover the screen while keeping its aspect
                    // ratio; COMPATIBLE makes PreviewView use a TextureView, which composes with
                    // the overlays drawn above it.
                    scaleType = PreviewView.ScaleType.FILL_CENTER
                    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                    model.camera.attach(lifecycleOwner, this)
                }
            },
            modifier = Modifier.fillMaxSize()
        )
        // Darkens the top (0.78 alpha) and bottom (0.88 alpha) while leaving the middle clear, so
        // the text rows stay readable over a bright preview.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        listOf(SSTTColors.black.copy(alpha = 0.78f), Color.Transparent, SSTTColors.black.copy(alpha = 0.88f))
                    )
                )
        )
        // onSizeChanged writes the measured size back into overlaySize, which recomposes this call
        // with the real size; the first frame therefore passes zero.
        TimingLineOverlay(
            geometry = model.geometry,
            onGeometryChange = model::updateGeometry,
            modifier = Modifier
                .fillMaxSize()
                .onSizeChanged { overlaySize = it },
            size = overlaySize
        )
        // The Spacer's weight pushes telemetry, the log line and controls to the bottom, with the
        // top bar and timer kept under the status bar.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 14.dp).padding(bottom = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            TopBar(model = model, onOpenHub = onOpenHub)
            SSTTTimerDisplay(time = model.elapsedText, message = stateMessage(model))
            if (model.hasSkaterQueue) {
                CurrentSkaterCard(model)
            }
            Spacer(Modifier.weight(1f))
            Telemetry(model = model)
            // Shows only the first entry of eventLog, cut to one ellipsized line; nothing appears
            // when the log is empty.
            model.eventLog.firstOrNull()?.let { entry ->
                Text(
                    text = entry,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    color = SSTTColors.muted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Controls(model = model, onShowResult = onShowResult)
        }
        // Visibility follows activeTimingCue being non-null; the inner let needs the value itself,
        // so once the cue clears, the content composes empty while the exit fade runs.
        AnimatedVisibility(
            visible = model.activeTimingCue != null,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            model.activeTimingCue?.let { timingCue ->
                TimingCueOverlay(timingCue)
            }
        }
    }
    // Shown while cameraPermissionDenied is true; dismissing by tapping outside and pressing OK
    // both go through dismissPermissionAlert.
    if (model.cameraPermissionDenied) {
        AlertDialog(
            onDismissRequest = model::dismissPermissionAlert,
            confirmButton = { TextButton(onClick = model::dismissPermissionAlert) { Text("OK") } },
            title = { Text("Camera Access Required") },
            text = { Text(context.getString(R.string.camera_usage) + " Enable camera access in Settings to time a run.") }
        )
    }
}


/**
 * Full-screen flash at 0.90 alpha: green with a play icon and START for TimingCue.STARTED, red
 * with a flag and FINISH for every other cue.
 */
@Composable
private fun TimingCueOverlay(cue: TimingCue) {
    val isStart = cue == TimingCue.STARTED
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                if (isStart) SSTTColors.neonGreen.copy(alpha = 0.90f)
                else SSTTColors.timingRed.copy(alpha = 0.90f)
            ),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = if (isStart) Icons.Filled.PlayArrow else Icons.Filled.Flag,
                contentDescription = cue.announcement,
                modifier = Modifier.size(64.dp),
                tint = if (isStart) SSTTColors.black else SSTTColors.white
            )
            Text(
                text = if (isStart) "START" else "FINISH",
                color = if (isStart) SSTTColors.black else SSTTColors.white,
                fontSize = 52.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.sp
            )
        }
    }
}

/**
 * The state badge is centered in the 50 dp box and the Row is laid over it, so the hub button and
 * camera indicator sit at the edges without shifting the badge.
 */
@Composable
private fun TopBar(model: CameraViewModel, onOpenHub: () -> Unit) {
    Box(Modifier.fillMaxWidth().height(50.dp), contentAlignment = Alignment.Center) {
        SSTTStateBadge(model.timingState)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Results are refreshed before the hub opens, so the hub starts from reloaded results.
            IconButton(
                onClick = { model.refreshResults(); onOpenHub() },
                modifier = Modifier.size(48.dp)
            ) { Icon(Icons.Filled.Person, contentDescription = "Open hub", tint = SSTTColors.muted.copy(alpha = 0.45f)) }
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier
                    .background(SSTTColors.black.copy(alpha = 0.75f), RoundedCornerShape(12.dp))
                    .border(1.dp, SSTTColors.border.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // fps above zero counts as a live camera; it drives both the icon's description
                // and the green/red dot.
                Icon(
                    Icons.Filled.Videocam,
                    contentDescription = if (model.fps > 0) "Camera active" else "Camera inactive",
                    tint = SSTTColors.electricBlue,
                    modifier = Modifier.size(20.dp)
                )
                Box(
                    Modifier.size(8.dp).background(
                        if (model.fps > 0) SSTTColors.neonGreen else SSTTColors.timingRed,
                        CircleShape
                    )
                )
            }
        }
    }
}

/**
 * With a queue present, the card shows the active skater while any remain, falling back to "No
 * skater selected" when none is active, and a completion message once everyone has a saved time.
 */
@Composable
private fun CurrentSkaterCard(model: CameraViewModel) {
    SSTTGlassCard {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (model.hasRemainingSkaters) Icons.Filled.Person else Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = SSTTColors.neonGreen,
                modifier = Modifier.size(28.dp)
            )
            Column(Modifier.weight(1f)) {
                Text(
                    if (model.hasRemainingSkaters) "CURRENT SKATER" else "SESSION COMPLETE",
                    color = SSTTColors.electricBlue,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 1.sp
                )
                Text(
                    if (model.hasRemainingSkaters) model.activeCurrentSkater?.name ?: "No skater selected"
                    else "All skaters have a saved time",
                    color = SSTTColors.white,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(
                text = model.queueProgressText,
                color = SSTTColors.neonGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}

/**
 * Two rows of metrics, each formatted with Locale.US so the decimal separator is a dot on every
 * device; for example fps 29.97 shows "30.0" and motion 0.1234 shows "0.123".
 */
@Composable
private fun Telemetry(model: CameraViewModel) {
    val state = model.timingState
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        SSTTGlassCard {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                SSTTMetric("FPS", String.format(Locale.US, "%.1f", model.fps), modifier = Modifier.weight(1f))
                SSTTMetricDivider()
                SSTTMetric("MOTION", String.format(Locale.US, "%.3f", model.motionScore), modifier = Modifier.weight(1f))
                SSTTMetricDivider()
                SSTTMetric("THRESHOLD", String.format(Locale.US, "%.3f", model.sensitivity.threshold), modifier = Modifier.weight(1f))
            }
        }
        SSTTGlassCard {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both running sub-states collapse to "RUNNING"; other states show their rawValue,
                // and every state except IDLE is highlighted.
                SSTTMetric("STATE", when (state) { TimingState.RUNNING_LOCKOUT, TimingState.RUNNING_READY -> "RUNNING"; else -> state.rawValue }, highlight = state != TimingState.IDLE, modifier = Modifier.weight(1f))
                SSTTMetricDivider()
                SSTTMetric("LAPS", model.lapProgressText, highlight = model.machine.completedLapCount > 0, modifier = Modifier.weight(1f))
                SSTTMetricDivider()
                // Lockout seconds to two decimals, so 0.456 shows "0.46".
                SSTTMetric("LOCKOUT", String.format(Locale.US, "%.2f", model.lockoutRemaining), modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * The when covers every TimingState, so exactly one control set is shown; reset serves as cancel
 * while armed and stop while running.
 */
@Composable
private fun Controls(model: CameraViewModel, onShowResult: () -> Unit) {
    when (model.timingState) {
        TimingState.IDLE -> {
            // True only when a queue exists and nobody is left; then the primary button reads
            // COMPLETE and is disabled, while without a queue it always offers ARM.
            val queueComplete = model.hasSkaterQueue && !model.hasRemainingSkaters
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                SSTTActionButton(
                    title = if (queueComplete) "COMPLETE" else "ARM",
                    icon = if (queueComplete) Icons.Filled.Check else Icons.Filled.Shield,
                    kind = SSTTButtonKind.PRIMARY,
                    modifier = Modifier.weight(1f),
                    disabled = queueComplete,
                    onClick = model::arm
                )
                SSTTActionButton("RESET", Icons.Filled.Refresh, SSTTButtonKind.SECONDARY, modifier = Modifier.weight(1f), onClick = model::reset)
            }
        }
        TimingState.ARMED -> SSTTActionButton("CANCEL", Icons.Filled.Close, SSTTButtonKind.SECONDARY, onClick = model::reset)
        TimingState.RUNNING_LOCKOUT, TimingState.RUNNING_READY ->
            SSTTActionButton("STOP", Icons.Filled.Stop, SSTTButtonKind.DESTRUCTIVE, onClick = model::reset)
        TimingState.COMPLETE ->
            SSTTActionButton("VIEW RESULT", Icons.Filled.Flag, SSTTButtonKind.PRIMARY, onClick = onShowResult)
        TimingState.ERROR ->
            SSTTActionButton("RESET", Icons.Filled.Refresh, SSTTButtonKind.DESTRUCTIVE, onClick = model::reset)
    }
}

/**
 * Builds the line under the timer; in lockout it adds a one-decimal countdown only while time
 * remains, e.g. lap 2 of 3 with 0.46 s left gives "LAP 2 OF 3 · READY IN 0.5".
 */
private fun stateMessage(model: CameraViewModel): String = when (model.timingState) {
    TimingState.IDLE -> "READY TO ARM"
    TimingState.ARMED -> "WAITING FOR START"
    TimingState.RUNNING_LOCKOUT -> if (model.lockoutRemaining > 0) {
        String.format(
            Locale.US,
            "LAP %d OF %d · READY IN %.1f",
            model.machine.currentLapNumber,
            model.machine.targetLapCount,
            model.lockoutRemaining
        )
    } else {
        "LAP ${model.machine.currentLapNumber} OF ${model.machine.targetLapCount}"
    }
    TimingState.RUNNING_READY -> "LAP ${model.machine.currentLapNumber} OF ${model.machine.targetLapCount}"
    TimingState.COMPLETE -> "FINISH DETECTED"
    TimingState.ERROR -> "CHECK CAMERA"
}

@Composable
private fun TimingLineOverlay(
    geometry: DetectionGeometry,
    onGeometryChange: (DetectionGeometry) -> Unit,
    modifier: Modifier,
    size: IntSize
) {
    // The gesture loop outlives recompositions and may get several events between two of them, so
    // it builds on the newest geometry: the one passed in, or the one it sent last.
    val current = remember { mutableStateOf(geometry) }.apply { value = geometry }
    Canvas(
        modifier = modifier.pointerInput(size) {
            // Zoom and centroid are ignored; rotation in degrees is converted to radians and added
            // to the angle, and pan pixels become a fraction of the overlay, e.g. a 108 px drag on
            // a 1080 px width moves centerX by 0.1, clamped to 0..1.
            detectTransformGestures { _, pan, _, rotation ->
                if (size.width == 0 || size.height == 0) return@detectTransformGestures
                current.value = current.value.copy(
                    angle = current.value.angle + Math.toRadians(rotation.toDouble()).toFloat(),
                    centerX = (current.value.centerX + pan.x / size.width).coerceIn(0f, 1f),
                    centerY = (current.value.centerY + pan.y / size.height).coerceIn(0f, 1f)
                )
                // Sent on every gesture event; the Canvas draws from the geometry parameter, so
                // the line moves only once the updated geometry comes back through recomposition.
                onGeometryChange(current.value)
            }
        }
    ) {
        if (size.width == 0 || size.height == 0) return@Canvas
        // Converts the normalized center to pixels; length is 1.5 times the longer side, e.g. 3600
        // px on 1080x2400, whose half of 1800 exceeds the 1316 px half-diagonal, so a centered
        // line spans the screen at any angle.
        val center = Offset(geometry.centerX * size.width, geometry.centerY * size.height)
        val length = max(size.width, size.height).toFloat() * 1.5f
        // Band thickness is a fraction of the shorter side with a 16 px floor: 0.02 on a 1080 px
        // width gives 21.6 px, while 0.01 gives 10.8 and is raised to 16.
        val thickness = max(16f, geometry.thickness * min(size.width, size.height))
        // Bars are drawn horizontal and rotated about the line's center, converting the stored
        // radians to the degrees rotate expects.
        withTransform({ rotate(Math.toDegrees(geometry.angle.toDouble()).toFloat(), center) }) {
            // Drawn in order so each later bar sits on top: a wide translucent band, a dark 7 px
            // outline, a 3 px green line and a 1 px white core.
            drawBar(center, length, thickness, SSTTColors.neonGreen.copy(alpha = 0.13f))
            drawBar(center, length, 7f, Color.Black.copy(alpha = 0.72f))
            drawBar(center, length, 3f, SSTTColors.neonGreen)
            drawBar(center, length, 1f, Color.White.copy(alpha = 0.80f))
        }
    }
}

/**
 * Draws an axis-aligned rectangle centered on center; any tilt comes from the caller's transform.
 */
private fun DrawScope.drawBar(center: Offset, length: Float, thickness: Float, color: Color) {
    drawRect(color, Offset(center.x - length / 2f, center.y - thickness / 2f), Size(length, thickness))
}
