/*
 * Runs a camera-based time trial. Each camera frame goes through the detection pipeline inside the
 * camera's frame handler. The resulting metrics are posted to the main thread, where accepted
 * crossings advance the timing state machine and fire cues. Settings are read from shared
 * preferences at construction and written back on every change. Sessions, skater queues and
 * results live in a file-backed store; each change to them ends in refreshSessions, which reloads
 * everything and re-resolves the selected session. The machine is a plain object, so a revision
 * counter is bumped after each change, and start must be running for its clock to tick.
 */
package com.torvira.android.ui

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.torvira.android.camera.CameraService
import com.torvira.android.models.CaptureFrameRate
import com.torvira.android.models.DetectionGeometry
import com.torvira.android.models.DetectionSensitivity
import com.torvira.android.models.FrameMetrics
import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession
import com.torvira.android.models.SessionSkater
import com.torvira.android.models.TimingCue
import com.torvira.android.storage.ResultStore
import com.torvira.android.timing.CrossingKind
import com.torvira.android.timing.TimingState
import com.torvira.android.timing.TimingStateMachine
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class CameraViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = application.getSharedPreferences("sstt", Context.MODE_PRIVATE)
    val machine = TimingStateMachine()
    /**
     * Bumped by touchMachine after every machine change. Only the change matters, not the number,
     * because the derived getters read it so that Compose re-reads the machine.
     */
    var machineRevision by mutableIntStateOf(0)
        private set
    var geometry by mutableStateOf(DetectionGeometry())
        private set
    var motionScore by mutableStateOf(0f)
        private set
    var fps by mutableStateOf(0.0)
        private set
    var eventLog by mutableStateOf<List<String>>(emptyList())
        private set
    var saveMessage by mutableStateOf<String?>(null)
        private set
    var startScore by mutableStateOf(0f)
        private set
    var finishScore by mutableStateOf(0f)
        private set
    var cameraPermissionDenied by mutableStateOf(false)
        private set
    var savedResults by mutableStateOf<List<SavedResult>>(emptyList())
        private set
    var savedSessions by mutableStateOf<List<SavedSession>>(emptyList())
        private set
    var selectedSessionID by mutableStateOf<String?>(null)
        private set
    var currentSkaterName by mutableStateOf("")
    var activeTimingCue by mutableStateOf<TimingCue?>(null)
        private set
    /**
     * Seconds on the monotonic clock, refreshed by the tick loop. It serves as "now" for elapsed
     * and lockout readouts and for the elapsed value written on save.
     */
    var displayNow by mutableStateOf(monotonicNow())
        private set
    var sensitivity by mutableStateOf(DetectionSensitivity.HIGH)
        private set
    var selectedLapCount by mutableIntStateOf(1)
        private set
    var captureFrameRate by mutableStateOf(CaptureFrameRate.FPS30)
        private set
    var visualTimingCuesEnabled by mutableStateOf(true)
        private set
    var soundTimingCuesEnabled by mutableStateOf(true)
        private set

    val camera = CameraService(application)
    private val pipeline = DetectionPipeline()
    private val store = ResultStore(File(application.filesDir, "camera-time-trial-results.json"))
    private val timingCueService = TimingCueService(application)
    private val main = Handler(Looper.getMainLooper())
    /**
     * Null while stopped; start replaces it and stop clears it.
     */
    private var displayJob: Job? = null

    /**
     * Resolved on every read, so it is null whenever selectedSessionID matches none of the loaded
     * sessions.
     */
    val activeSession: SavedSession?
        get() = savedSessions.firstOrNull { it.id == selectedSessionID }
    val activeSessionName: String get() = activeSession?.displayName ?: "No Session"
    val activeSkaters: List<SessionSkater> get() = activeSession?.resolvedSkaters.orEmpty()
    val activeCurrentSkater: SessionSkater? get() = activeSession?.currentSkater
    /**
     * Counts completed skaters over the queue size. For example, three skaters with one done gives
     * "1/3", and no session gives "0/0".
     */
    val queueProgressText: String get() = "${activeSkaters.count { it.isComplete }}/${activeSkaters.size}"
    val hasSkaterQueue: Boolean get() = activeSkaters.isNotEmpty()
    val hasRemainingSkaters: Boolean get() = activeSkaters.any { !it.isComplete }

    init {
        DetectionSensitivity.fromKey(prefs.getString("detectionSensitivity", null))?.let { sensitivity = it }
        // A stored 0 means the key was never written and becomes 1. A stored 25 is capped at 20.
        val storedLapCount = prefs.getInt("selectedLapCount", 0)
        selectedLapCount = if (storedLapCount > 0) minOf(storedLapCount, 20) else 1
        machine.targetLapCount = selectedLapCount
        // An unrecognised stored rate falls back to 30 fps.
        captureFrameRate = CaptureFrameRate.fromFps(prefs.getInt("captureFrameRate", 0)) ?: CaptureFrameRate.FPS30
        if (prefs.contains("visualTimingCuesEnabled")) visualTimingCuesEnabled = prefs.getBoolean("visualTimingCuesEnabled", true)
        if (prefs.contains("soundTimingCuesEnabled")) soundTimingCuesEnabled = prefs.getBoolean("soundTimingCuesEnabled", true)
        // Pushes the loaded settings into the camera and the pipeline before any frame can arrive.
        camera.setPreferredFrameRate(captureFrameRate.fps)
        pipeline.update(sensitivity.threshold)
        // Makes sure a session exists at startup, unless the store fails to create one.
        refreshSessions(createIfNeeded = true)
        viewModelScope.launch {
            camera.permissionDenied.collect { cameraPermissionDenied = it }
        }
        // The pipeline runs wherever the camera invokes this handler. Only receive, posted to the
        // main looper, writes the observable state.
        camera.frameHandler = { frame, timestamp ->
            val metrics = pipeline.process(frame, timestamp)
            main.post { receive(metrics) }
        }
    }

    fun updateGeometry(value: DetectionGeometry) { geometry = value; pipeline.update(value) }
    fun updateSensitivity(value: DetectionSensitivity) {
        sensitivity = value
        pipeline.update(value.threshold)
        prefs.edit().putString("detectionSensitivity", value.storageKey).apply()
    }

    fun setLapCount(value: Int) {
        // Clamps the value, so 0 becomes 1 and 30 becomes 20. The machine's target is updated and
        // touched so that lap progress text recomposes.
        selectedLapCount = value.coerceIn(1, 20)
        machine.targetLapCount = selectedLapCount
        touchMachine()
        prefs.edit().putInt("selectedLapCount", selectedLapCount).apply()
    }

    fun updateCaptureFrameRate(value: CaptureFrameRate) {
        captureFrameRate = value
        camera.setPreferredFrameRate(value.fps)
        prefs.edit().putInt("captureFrameRate", value.fps).apply()
    }

    fun setVisualCues(enabled: Boolean) { visualTimingCuesEnabled = enabled; prefs.edit().putBoolean("visualTimingCuesEnabled", enabled).apply() }
    fun setSoundCues(enabled: Boolean) { soundTimingCuesEnabled = enabled; prefs.edit().putBoolean("soundTimingCuesEnabled", enabled).apply() }
    fun setPermissionDenied(denied: Boolean) { camera.setPermissionDenied(denied) }
    fun dismissPermissionAlert() { camera.dismissPermissionAlert() }

    /**
     * Cancelling first keeps repeated calls from stacking loops. The loop ticks the machine about
     * every 30 ms.
     */
    fun start() {
        displayJob?.cancel()
        displayJob = viewModelScope.launch {
            while (isActive) {
                displayNow = monotonicNow()
                machine.tick(displayNow)
                touchMachine()
                delay(30)
            }
        }
    }

    /**
     * Stopping halts both the display clock and the camera; onCleared only releases resources.
     */
    fun stop() { displayJob?.cancel(); displayJob = null; camera.stop() }
    override fun onCleared() { camera.release(); timingCueService.release() }
    /**
     * A typed name survives arming; only a blank name is filled from the queue's current skater.
     * Clearing saveMessage lets the next completed run be saved.
     */
    fun arm() { pipeline.reset(); saveMessage = null; if (currentSkaterName.trim().isEmpty()) currentSkaterName = activeCurrentSkater?.name ?: ""; machine.arm(); touchMachine(); log("Armed") }
    /**
     * Always replaces the name with the queue's current skater, or blank when there is none.
     */
    fun reset() { pipeline.reset(); machine.reset(); touchMachine(); startScore = 0f; finishScore = 0f; currentSkaterName = activeCurrentSkater?.name ?: ""; log("Reset") }
    /**
     * Keeps the typed name, because reset would overwrite it with the queue's skater.
     */
    fun retake() { val name = currentSkaterName; reset(); currentSkaterName = name; arm() }

    fun save() {
        // Only a complete run can be saved, and "SAVED" blocks a second save of the same run until
        // arm clears it.
        if (machine.state != TimingState.COMPLETE || saveMessage == "SAVED") return
        // With no selection, createSession runs for its side effect and the ID is read again. If
        // creation failed, the ID stays null and the save reports failure.
        val sessionID = selectedSessionID ?: createSession(null).let { selectedSessionID } ?: run {
            saveMessage = "SAVE FAILED"
            log("Save failed: no active session")
            return
        }
        val result = SavedResult(
            createdAt = System.currentTimeMillis(),
            skaterName = currentSkaterName.trim().ifEmpty { null },
            elapsedSeconds = machine.elapsed(displayNow),
            startMotionScore = startScore,
            finishMotionScore = finishScore,
            estimatedFPS = fps,
            lapCount = machine.targetLapCount,
            lapTimes = machine.lapTimes,
        )
        try {
            store.save(result, sessionID)
            // Passing false keeps the current name instead of replacing it with the queue's
            // skater.
            refreshResults(false)
            saveMessage = "SAVED"
            log("Result saved locally")
        } catch (e: Exception) {
            saveMessage = "SAVE FAILED"
            log("Save failed: ${e.message}")
        }
    }

    fun refreshResults(updateCurrentSkaterName: Boolean = true) = refreshSessions(createIfNeeded = true, updateCurrentSkaterName = updateCurrentSkaterName)

    fun deleteResult(id: String) {
        val sessionID = selectedSessionID ?: return
        try {
            store.deleteResult(id, sessionID)
            refreshResults()
        } catch (e: Exception) {
            log("Delete failed: ${e.message}")
        }
    }

    /**
     * The new session's ID is passed as the preferred ID, so it becomes selected.
     */
    fun createSession(name: String?) {
        try {
            val session = store.createSession(name)
            refreshSessions(session.id, createIfNeeded = false)
            log("Created ${session.displayName}")
        } catch (e: Exception) {
            log("Session creation failed: ${e.message}")
        }
    }

    /**
     * Unknown IDs are ignored, leaving the current selection untouched.
     */
    fun selectSession(id: String) {
        if (savedSessions.any { it.id == id }) {
            selectedSessionID = id
            prefs.edit().putString("selectedSessionID", id).apply()
            syncSelectedSessionResults()
            currentSkaterName = activeCurrentSkater?.name ?: ""
        }
    }

    fun deleteSession(id: String) {
        try {
            store.deleteSession(id)
            // When the selected session is deleted, the stored ID no longer matches anything, so
            // the newest remaining session is selected. If none remain, a new session is created.
            refreshSessions(preferredSessionID = if (selectedSessionID == id) null else selectedSessionID, createIfNeeded = true)
            log("Session deleted")
        } catch (e: Exception) {
            log("Session deletion failed: ${e.message}")
        }
    }

    /**
     * Each skater edit runs against the selected session through sessionOp, which logs its failure
     * text with the error message.
     */
    fun addSkater(name: String) = sessionOp("Could not add skater") { store.addSkater(name, it) }
    fun deleteSkater(id: String) = sessionOp("Could not delete skater") { store.deleteSkater(id, it) }
    fun moveSkater(id: String, direction: Int) = sessionOp("Could not reorder skater") { store.moveSkater(id, direction, it) }
    fun selectSkater(id: String) = sessionOp("Could not select skater") { store.selectSkater(id, it) }

    /**
     * Moving on only resets the run; reset loads the queue's current skater name.
     */
    fun continueToNextSkater() { reset() }

    // Reading machineRevision lets Compose observe changes inside the timing machine.
    val elapsedText: String get() { machineRevision; return String.format(Locale.US, "%.2f", machine.elapsed(displayNow)) }
    val currentElapsed: Double get() { machineRevision; return machine.elapsed(displayNow) }
    /**
     * Like the getters around it, it reads machineRevision so that Compose re-evaluates it after
     * machine changes.
     */
    val lockoutRemaining: Double get() { machineRevision; return machine.lockoutRemaining(displayNow) }
    val lapProgressText: String get() { machineRevision; return "${machine.completedLapCount}/${machine.targetLapCount}" }
    val timingState: TimingState get() { machineRevision; return machine.state }

    /**
     * This does nothing when no session is selected; the refresh sets the skater name from the queue.
     */
    private fun sessionOp(failure: String, op: (String) -> Unit) {
        val sessionID = selectedSessionID ?: return
        try {
            op(sessionID)
            // Reloading with the same ID keeps the selection, even if other sessions change order.
            refreshSessions(sessionID, createIfNeeded = false)
        } catch (e: Exception) {
            log("$failure: ${e.message}")
        }
    }

    private fun refreshSessions(preferredSessionID: String? = null, createIfNeeded: Boolean, updateCurrentSkaterName: Boolean = true) {
        // Sessions are sorted newest first, so the fallback selection below picks the newest one.
        var sessions = store.loadSessions().sortedByDescending { it.createdAt }
        // A failed creation leaves the list empty instead of throwing.
        if (sessions.isEmpty() && createIfNeeded) sessions = runCatching { listOf(store.createSession(null)) }.getOrDefault(emptyList())
        savedSessions = sessions
        // Selection priority is the preferred ID, then the current selection, then the stored one,
        // then the newest session. For example, if the preferred ID is null and the current "a"
        // was deleted, the stored ID is checked next. If it is also "a", the selection falls to
        // the newest session.
        selectedSessionID = listOfNotNull(preferredSessionID, selectedSessionID, prefs.getString("selectedSessionID", null)).firstOrNull { id -> sessions.any { it.id == id } } ?: sessions.firstOrNull()?.id
        // Keeps the stored ID in step, removing it when no session is left.
        selectedSessionID?.let { prefs.edit().putString("selectedSessionID", it).apply() } ?: prefs.edit().remove("selectedSessionID").apply()
        syncSelectedSessionResults()
        if (updateCurrentSkaterName) currentSkaterName = activeCurrentSkater?.name ?: ""
    }

    /**
     * Results are shown newest first; no session yields an empty list.
     */
    private fun syncSelectedSessionResults() { savedResults = activeSession?.results?.sortedByDescending { it.createdAt }.orEmpty() }

    /**
     * fps and motion score update on every frame, but only accepted crossings reach the machine.
     */
    private fun receive(metrics: FrameMetrics) {
        fps = metrics.fps
        motionScore = metrics.motionScore
        if (!metrics.acceptedCrossing) return
        // The crossing is timed with the clock at main-thread delivery, not with the frame's
        // timestamp.
        val decision = machine.crossing(monotonicNow())
        touchMachine()
        // Only start and finish record a score and fire a cue; laps and rejections are only
        // logged.
        if (decision.kind == CrossingKind.Started) { startScore = metrics.motionScore; emitTimingCue(TimingCue.STARTED) }
        else if (decision.kind == CrossingKind.Finished) { finishScore = metrics.motionScore; emitTimingCue(TimingCue.FINISHED) }
        val label = when (val kind = decision.kind) {
            CrossingKind.Started -> "started"
            CrossingKind.Finished -> "finished"
            CrossingKind.Rejected -> "rejected"
            is CrossingKind.LapCompleted -> "lapCompleted(${kind.lap})"
        }
        log("$label: ${decision.reason} score=${String.format(Locale.US, "%.3f", metrics.motionScore)}")
    }

    /**
     * The cue service is called when either kind of cue is enabled and is told whether sound is
     * allowed. The torch pulse and on-screen cue happen only when visual cues are on.
     */
    private fun emitTimingCue(cue: TimingCue) {
        if (!visualTimingCuesEnabled && !soundTimingCuesEnabled) return
        timingCueService.perform(cue, soundTimingCuesEnabled)
        if (!visualTimingCuesEnabled) return
        activeTimingCue = cue
        camera.pulseTorch()
        // After 320 ms the cue is cleared, but only if it is still the one that was set.
        main.postDelayed({ if (activeTimingCue == cue) activeTimingCue = null }, 320)
    }

    private fun touchMachine() { machineRevision++ }
    /**
     * Newest message first, keeping at most 8.
     */
    private fun log(message: String) { eventLog = (listOf(message) + eventLog).take(8) }
}

/**
 * Converts boot-relative nanoseconds, sleep included, to seconds; for example, 1_500_000_000 ns
 * gives 1.5.
 */
fun monotonicNow(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000_000.0
