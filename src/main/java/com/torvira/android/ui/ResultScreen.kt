/*
 * Lays out the result of a finished run, reading what it shows from CameraViewModel and its
 * machine at each recomposition. The skater field writes straight into model.currentSkaterName, so
 * model.save has the typed name. SAVE leaves the screen up. RETAKE and NEXT SKATER or DONE first
 * call the model and then onDone, so the caller leaves with the model already moved on.
 */
package com.torvira.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * The finished run: its time, laps and motion scores, the skater's name, and save, retake or
 * leave. Leaving moves to the next skater while the queue has skaters without a time.
 */
@Composable
fun ResultScreen(model: CameraViewModel, onDone: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(SSTTColors.screenGradient).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Falls back to FINISH DETECTED while saveMessage is null.
        SSTTTimerDisplay(time = model.elapsedText, message = model.saveMessage ?: "FINISH DETECTED")
        val laps = model.machine.lapTimes
        // A one-lap run shows only its total; the laps card needs two or more laps, numbered from
        // LAP 1.
        if (laps.size > 1) {
            SSTTGlassCard {
                SSTTSectionLabel("LAPS")
                laps.forEachIndexed { index, lap ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Text("LAP ${index + 1}", Modifier.weight(1f), color = SSTTColors.muted, fontSize = 14.sp)
                        Text(secs(lap), color = SSTTColors.white, fontSize = 16.sp, fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
        SSTTGlassCard {
            Row(Modifier.fillMaxWidth().height(48.dp), verticalAlignment = Alignment.CenterVertically) {
                // Three decimals with Locale.US keep a dot as the separator on any device: 0.5
                // reads 0.500.
                SSTTMetric("START SCORE", String.format(Locale.US, "%.3f", model.startScore), modifier = Modifier.weight(1f))
                SSTTMetricDivider()
                SSTTMetric("FINISH SCORE", String.format(Locale.US, "%.3f", model.finishScore), modifier = Modifier.weight(1f))
            }
        }
        SSTTGlassCard {
            SSTTSectionLabel("SKATER")
            // Bound to the model itself, not local state, so save reads whatever was typed last.
            OutlinedTextField(
                value = model.currentSkaterName,
                onValueChange = { model.currentSkaterName = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Unnamed Skater") },
                singleLine = true
            )
        }
        // Saving keeps this screen up; only the two buttons below call onDone.
        SSTTActionButton("SAVE", Icons.Filled.Save, SSTTButtonKind.PRIMARY, onClick = model::save)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SSTTActionButton("RETAKE", Icons.Filled.Refresh, SSTTButtonKind.SECONDARY, Modifier.weight(1f)) { model.retake(); onDone() }
            // Read once per composition, and the click acts on the label it saw: NEXT SKATER calls
            // continueToNextSkater and DONE calls reset.
            val next = model.hasRemainingSkaters
            SSTTActionButton(if (next) "NEXT SKATER" else "DONE", if (next) Icons.Filled.SkipNext else Icons.Filled.Check, SSTTButtonKind.SECONDARY, Modifier.weight(1f)) {
                if (next) model.continueToNextSkater() else model.reset()
                onDone()
            }
        }
    }
}
