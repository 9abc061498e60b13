/*
 * Drives MainActivity under Robolectric with a Compose test rule and checks the app's jobs end to
 * end against the real CameraViewModel. Rule order matters: the view-model factory is reset before
 * the activity launches, so each test's model belongs to its own Application. Camera input is
 * synthetic: frame builds 64x64 luma frames, and feed hands them to the model's frame handler with
 * its own clock, then drains the main looper and Compose.
 */
package com.torvira.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.torvira.android.detection.ArrayLumaFrame
import com.torvira.android.models.CaptureFrameRate
import com.torvira.android.models.DetectionSensitivity
import com.torvira.android.models.SavedResult
import com.torvira.android.storage.ResultStore
import com.torvira.android.ui.PrintableResultsReport
import com.torvira.android.ui.CameraViewModel
import java.io.File
import java.time.Duration
import java.util.Locale
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's jobs through the real MainActivity, its view model and its screens. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /** Lifecycle keeps its first AndroidViewModelFactory, with the first test's Application, in a static. */
    @get:Rule(order = 0) val freshViewModelFactory = object : ExternalResource() {
        // The field is static, so set takes a null receiver; clearing it before launch keeps a
        // later test from reusing the first factory.
        override fun before() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a field: each read asks the activity's ViewModelProvider, which returns the
     * same model while the activity lives.
     */
    private val model get() = ViewModelProvider(compose.activity)[CameraViewModel::class.java]
    /**
     * Frame timestamps in seconds; feed adds 1/60 per frame, and JUnit's new instance per test
     * restarts the clock at 100.
     */
    private var time = 100.0

    /** A 64x64 bright frame, dark in the columns within 0.1 of darkAt (a fraction of the width). */
    private fun frame(darkAt: Float? = null) = ArrayLumaFrame(64, 64, ByteArray(64 * 64) { i ->
        if (darkAt != null && abs((i % 64) / 64f - darkAt) < 0.1f) 0 else 200.toByte()
    })

    /** Hands frames to the view model where CameraX would, 1/60 s apart, then runs what they post. */
    private fun feed(vararg frames: ArrayLumaFrame) {
        // The frame handler must already be set, or !! throws; on a fresh clock three frames get
        // stamps 100, 100 + 1/60 and 100 + 2/60.
        frames.forEach { model.camera.frameHandler!!(it, time); time += 1 / 60.0 }
        // Runs what the handler posted to the main thread, then lets Compose settle so assertions
        // see the new texts.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    /**
     * A dark stripe at mid-frame, columns 26 to 38 of 64 (those within 0.1 of 0.5), followed by
     * two bright frames.
     */
    private fun crossLine() = feed(frame(0.5f), frame(), frame())

    @Test
    fun startShowsTheCameraScreenAndExplainsADeniedCamera() {
        compose.onAllNodesWithText("0.00")[0].assertExists()
        compose.onNodeWithText("READY TO ARM").assertExists()
        compose.onAllNodesWithText("IDLE")[0].assertExists()
        // The activity asks for the camera on start; answering DENIED with the same request code
        // brings up the explanation dialog, which OK closes.
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        compose.onNodeWithText("Camera Access Required").assertExists()
        compose.onNodeWithText(compose.activity.getString(R.string.camera_usage), substring = true).assertExists()
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Camera Access Required").assertDoesNotExist()
    }

    @Test
    fun framesShowTheirRateAndMotionAndTheDraggedLineMovesTheBand() {
        // Two frames 1/60 s apart, the second striped at mid-frame, give the 60.0 rate and the
        // motion value asserted next.
        feed(frame(), frame(0.5f))
        compose.onNodeWithText("60.0").assertExists()
        compose.onNodeWithText("0.784").assertExists()
        // Drags from the root's center 0.3 of its width to the right over 300 ms; the check only
        // asks for more than 0.75.
        compose.onRoot().performTouchInput { swipe(center, center + Offset(width * 0.3f, 0f), 300) }
        compose.waitForIdle()
        assertTrue("centerX ${model.geometry.centerX}", model.geometry.centerX > 0.75f)
        // The band now lies near x = 0.8: motion at the old place scores nothing, at the new one it does.
        feed(frame(), frame(0.5f))
        assertEquals(0f, model.motionScore)
        feed(frame(0.8f))
        assertTrue(model.motionScore > 0.5f)
    }

    @Test
    fun aTimedRunOfTwoLapsIsShownAndSavedOnce() {
        // Set on the UI thread through runOnIdle, so two laps need three line crossings.
        compose.runOnIdle { model.setLapCount(2) }
        compose.onNodeWithText("ARM").performClick()
        compose.onNodeWithText("CANCEL").performClick()
        compose.onNodeWithText("READY TO ARM").assertExists()
        compose.onNodeWithText("ARM").performClick()
        feed(frame())
        // Crossing 0 starts the run and crossings 1 and 2 end the two laps; START is checked only
        // after the first.
        repeat(3) { crossing ->
            crossLine()
            if (crossing == 0) compose.onNodeWithText("START").assertExists()
            // Moves the looper's clock 1.5 s after each crossing; the two gaps between the three
            // crossings make the 3.0 s checked below, within 0.3 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        }
        compose.waitUntil(5000) { compose.onAllNodesWithText("SAVE").fetchSemanticsNodes().isNotEmpty() }
        val elapsed = model.currentElapsed
        assertEquals(3.0, elapsed, 0.3)
        compose.onNodeWithText(String.format(Locale.US, "%.2f", elapsed)).assertExists()
        compose.onNodeWithText("LAP 2").assertExists()
        // The skater name field must be the only node here that accepts text.
        compose.onNode(hasSetTextAction()).performTextInput("Ada")
        compose.onNodeWithText("SAVE").performScrollTo().performClick()
        // A second SAVE on the same run; single below fails unless exactly one result was stored.
        compose.onNodeWithText("SAVE").performClick()
        compose.onNodeWithText("SAVED").assertExists()
        val saved = model.activeSession!!.results.single()
        assertEquals("Ada", saved.skaterName)
        assertEquals(2, saved.resolvedLapCount)
        // The stored lap times must add up to the shown total within 1e-9 s.
        assertEquals(elapsed, saved.lapTimes!!.sum(), 1e-9)
        // DONE rather than NEXT SKATER, because no skater queue was set up; it returns to READY TO
        // ARM.
        compose.onNodeWithText("DONE").performScrollTo().performClick()
        compose.onNodeWithText("READY TO ARM").assertExists()
    }

    @Test
    fun theHubKeepsSessionsSkatersAndResults() {
        compose.onNodeWithContentDescription("Open hub").performClick()
        compose.onNodeWithText("NEW SESSION").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Relay")
        compose.onNodeWithText("Create").performClick()
        compose.onNodeWithText("Relay").assertExists()
        compose.onNodeWithText("EDIT SKATER LIST").performClick()
        listOf("Ann", "Bo", "Cy").forEach {
            compose.onNode(hasSetTextAction()).performTextInput(it)
            compose.onNodeWithContentDescription("Add skater").performClick()
        }
        // The third Move up belongs to the last skater added and moves it above the second, giving
        // the order first, third, second.
        compose.onAllNodesWithContentDescription("Move up")[2].performClick()
        // Unmerged tree, because the text sits in a clickable card whose semantics merge its
        // children; tapping the name makes that skater current.
        compose.onNodeWithText("Bo", useUnmergedTree = true).performClick()
        val tops = listOf("Ann", "Cy", "Bo").map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        assertEquals(tops.sorted(), tops)
        assertEquals("Bo", model.activeCurrentSkater!!.name)
        compose.onNodeWithContentDescription("Back").performClick()

        // Writes a result straight into the store under the selected session, outside the UI, then
        // has the model reload it.
        compose.runOnIdle {
            ResultStore(File(compose.activity.filesDir, "camera-time-trial-results.json"))
                .save(SavedResult(createdAt = 1, skaterName = "Bo", elapsedSeconds = 40.0, startMotionScore = 0f, finishMotionScore = 0f, estimatedFPS = 30.0), model.selectedSessionID!!)
            model.refreshResults()
        }
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("PRINT THIS SESSION"))
        compose.onNodeWithText("PRINT THIS SESSION").performClick()
        // Reads the report's private static WebView by reflection to check the HTML it was given,
        // which must head the page with the session name.
        val webView = PrintableResultsReport::class.java.getDeclaredField("printingWebView").apply { isAccessible = true }.get(null) as WebView
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<h1>Relay</h1>"))
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Bo"))
        compose.onNodeWithContentDescription("Delete result").performClick()
        assertEquals(emptyList<SavedResult>(), model.savedResults)

        compose.onNodeWithText("ALL SESSIONS").performClick()
        // The other session is matched by its name prefix; picking it closes the list, so ALL
        // SESSIONS can be tapped again next.
        compose.onNodeWithText("Session - ", substring = true).performClick()
        assertTrue(model.activeSessionName.startsWith("Session - "))
        compose.onNodeWithText("ALL SESSIONS").performClick()
        compose.onNodeWithText("Relay").performClick()
        assertEquals("Relay", model.activeSessionName)
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("DELETE THIS SESSION"))
        compose.onNodeWithText("DELETE THIS SESSION").performClick()
        // Confirms in HistoryTab's dialog; the session must then be gone from both the model and
        // the screen.
        compose.onNodeWithText("Delete").performClick()
        assertTrue(model.savedSessions.none { it.name == "Relay" })
        compose.onNodeWithText("Relay").assertDoesNotExist()
    }

    @Test
    fun settingsAreKeptAndRestored() {
        compose.onNodeWithContentDescription("Open hub").performClick()
        compose.onNodeWithText("SETTINGS").performClick()
        compose.onNodeWithText("Balanced").performScrollTo().performClick()
        // 21 clicks exceed the 19 steps from 1 to 20, so reaching 20 shows the count stops there;
        // 21 clicks down likewise stop at 1.
        repeat(21) { compose.onNodeWithContentDescription("More laps").performScrollTo().performClick() }
        assertEquals(20, model.selectedLapCount)
        repeat(21) { compose.onNodeWithContentDescription("Fewer laps").performClick() }
        assertEquals(1, model.selectedLapCount)
        repeat(2) { compose.onNodeWithContentDescription("More laps").performClick() }
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("60 FPS").performScrollTo().performClick()
        compose.onNodeWithText("Visual cues (flash and torch)").performScrollTo().performClick()
        compose.onNodeWithText("Sound cues").performScrollTo().performClick()
        // With no list open, back leaves the hub for the camera screen.
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithText("0.065").assertExists()

        // A second view model on the same Application reads the saved preferences back, so each
        // choice outlived the first model, the machine's target lap count included.
        val restored = CameraViewModel(compose.activity.application)
        assertEquals(DetectionSensitivity.BALANCED, restored.sensitivity)
        assertEquals(3, restored.selectedLapCount)
        assertEquals(3, restored.machine.targetLapCount)
        assertEquals(CaptureFrameRate.FPS60, restored.captureFrameRate)
        assertEquals(false, restored.visualTimingCuesEnabled)
        assertEquals(false, restored.soundTimingCuesEnabled)
    }
}
