/*
 * Lays out the hub's settings as cards that show the model's current values and hand each change
 * to the matching model method. OptionCard lists the given options, marks the one equal to the
 * current value and reports taps through onSelect; SwitchRow does the same for an on/off value.
 * The lap counter's buttons always ask for one more or one fewer and leave the limits to
 * setLapCount.
 */
package com.torvira.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvira.android.models.CaptureFrameRate
import com.torvira.android.models.DetectionSensitivity

/**
 * The hub's settings; each setter keeps its value in the model's preferences.
 */
@Composable
fun SettingsTab(model: CameraViewModel) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        OptionCard("DETECTION SENSITIVITY", DetectionSensitivity.entries, model.sensitivity, { it.title }, model::updateSensitivity)
        SSTTSectionLabel("LAPS")
        SSTTGlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icons are told whether a step is possible, above 1 and below 20, but the
                // clicks call setLapCount either way; AppTest shows the count held between 1 and
                // 20.
                IconButton(onClick = { model.setLapCount(model.selectedLapCount - 1) }) { FewerLapsIcon(model.selectedLapCount > 1) }
                Text(
                    "${model.selectedLapCount}", Modifier.weight(1f), color = SSTTColors.white, fontSize = 28.sp,
                    fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace, textAlign = TextAlign.Center
                )
                IconButton(onClick = { model.setLapCount(model.selectedLapCount + 1) }) { MoreLapsIcon(model.selectedLapCount < 20) }
            }
        }
        OptionCard("CAPTURE FRAME RATE", CaptureFrameRate.entries, model.captureFrameRate, { it.title }, model::updateCaptureFrameRate)
        SSTTSectionLabel("TIMING CUES")
        SSTTGlassCard {
            SwitchRow("Visual cues (flash and torch)", model.visualTimingCuesEnabled, model::setVisualCues)
            SSTTDivider()
            SwitchRow("Sound cues", model.soundTimingCuesEnabled, model::setSoundCues)
        }
    }
}

/** One card of choices, the chosen one marked. */
@Composable
private fun <T> OptionCard(label: String, options: List<T>, chosen: T, title: (T) -> String, onSelect: (T) -> Unit) {
    SSTTSectionLabel(label)
    SSTTGlassCard {
        // Dividers go between rows only, never before the first.
        options.forEachIndexed { index, option ->
            if (index > 0) SSTTRowDivider()
            // Chosen by equality, so for enum entries exactly one row is marked when chosen is one
            // of the options.
            val selected = option == chosen
            // The whole row takes the tap, not just its text.
            Row(Modifier.fillMaxWidth().clickable { onSelect(option) }.padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title(option), Modifier.weight(1f), color = if (selected) SSTTColors.neonGreen else SSTTColors.white, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                if (selected) Icon(Icons.Filled.Check, contentDescription = "Selected", tint = SSTTColors.neonGreen)
            }
        }
    }
}

@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable on the row handles taps for the whole line, and the Switch, given no
    // onCheckedChange, only shows the state; a tap anywhere calls onChange with the flipped value.
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), color = SSTTColors.white, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Switch(checked = checked, onCheckedChange = null)
    }
}
