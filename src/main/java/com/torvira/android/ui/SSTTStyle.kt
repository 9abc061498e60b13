/*
 * Reusable Compose pieces for the timing screens. They are stateless: callers pass in the text,
 * the TimingState, the button kind and click handlers, and get back styled layouts. All colors
 * come from SSTTColors, often at reduced alpha, so the dark translucent look stays consistent
 * across cards, metrics, buttons and dividers. Three private extension functions on SSTTButtonKind
 * give each button kind its fill, content and border colors, and SSTTActionButton combines them.
 */
package com.torvira.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torvira.android.timing.TimingState

import java.util.Locale

@Composable
fun SSTTGlassCard(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape instance serves both background and border, so the outline follows the same 18 dp
    // corners as the fill; padding comes last so content sits inside both.
    val shape = RoundedCornerShape(18.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(SSTTColors.black.copy(alpha = 0.82f), shape)
            .border(1.dp, SSTTColors.border.copy(alpha = 0.72f), shape)
            .padding(14.dp),
        content = content,
    )
}

@Composable
fun SSTTMetric(
    label: String,
    value: String,
    highlight: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label.uppercase(Locale.ROOT),
            color = SSTTColors.electricBlue,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.8.sp,
        )
        Spacer(modifier = Modifier.height(5.dp))
        // The value is held to one line and ellipsized; highlight only swaps white for neonGreen.
        Text(
            text = value,
            color = if (highlight) SSTTColors.neonGreen else SSTTColors.white,
            fontSize = 18.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun SSTTMetricDivider() {
    // A fixed 1 by 38 dp vertical rule; it does not stretch to match the height of neighbouring
    // items.
    Box(Modifier.width(1.dp).height(38.dp).background(SSTTColors.border.copy(alpha = 0.55f)))
}

/**
 * PRIMARY and DESTRUCTIVE get solid fills equal to their border colors, while SECONDARY is nearly
 * opaque deepNavy and stands apart through its electricBlue border.
 */
private fun SSTTButtonKind.fill(): Color = when (this) {
    SSTTButtonKind.PRIMARY -> SSTTColors.neonGreen
    SSTTButtonKind.SECONDARY -> SSTTColors.deepNavy.copy(alpha = 0.94f)
    SSTTButtonKind.DESTRUCTIVE -> SSTTColors.timingRed
}

/**
 * Only PRIMARY gets black content; the else branch gives SECONDARY, DESTRUCTIVE and any kind added
 * later white content.
 */
private fun SSTTButtonKind.foreground(): Color = when (this) {
    SSTTButtonKind.PRIMARY -> SSTTColors.black
    else -> SSTTColors.white
}

private fun SSTTButtonKind.borderColor(): Color = when (this) {
    SSTTButtonKind.PRIMARY -> SSTTColors.neonGreen
    SSTTButtonKind.SECONDARY -> SSTTColors.electricBlue
    SSTTButtonKind.DESTRUCTIVE -> SSTTColors.timingRed
}

/**
 * disabled is inverted into Button's enabled flag. Disabled colors are the enabled ones at half
 * alpha, and the border is dimmed by hand with the same 0.5 factor so the whole button fades
 * together.
 */
@Composable
fun SSTTActionButton(
    title: String,
    icon: ImageVector,
    kind: SSTTButtonKind,
    modifier: Modifier = Modifier,
    disabled: Boolean = false,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        enabled = !disabled,
        modifier = modifier.fillMaxWidth().height(58.dp),
        shape = RoundedCornerShape(15.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = kind.fill(),
            contentColor = kind.foreground(),
            disabledContainerColor = kind.fill().copy(alpha = 0.5f),
            disabledContentColor = kind.foreground().copy(alpha = 0.5f),
        ),
        border = BorderStroke(1.2.dp, kind.borderColor().copy(alpha = if (disabled) 0.5f else 1f)),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        // A null description leaves the icon out of accessibility, so the title text alone
        // describes the button.
        Icon(imageVector = icon, contentDescription = null)
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = title,
            fontSize = 15.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 0.3.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

@Composable
fun SSTTStateBadge(state: TimingState) {
    // The when must cover every TimingState, so a new state will not compile until it is mapped
    // here. Both running substates read RUNNING, and COMPLETE reads RESULT.
    val text = when (state) {
        TimingState.IDLE -> "IDLE"
        TimingState.ARMED -> "ARMED"
        TimingState.RUNNING_LOCKOUT, TimingState.RUNNING_READY -> "RUNNING"
        TimingState.COMPLETE -> "RESULT"
        TimingState.ERROR -> "ERROR"
    }
    // Only ERROR is drawn in timingRed; every other state, IDLE included, uses neonGreen.
    Text(
        text = text,
        color = if (state == TimingState.ERROR) SSTTColors.timingRed else SSTTColors.neonGreen,
        fontSize = 17.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.5.sp,
    )
}

@Composable
fun SSTTTimerDisplay(time: String, message: String) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // An 84 sp single line with no overflow setting, so an over-long time is clipped rather
        // than ellipsized.
        Text(
            text = time,
            color = SSTTColors.white,
            fontSize = 84.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.SansSerif,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Text("SECONDS", color = SSTTColors.electricBlue, fontSize = 14.sp, fontWeight = FontWeight.Black, letterSpacing = 2.5.sp)
        Spacer(modifier = Modifier.height(10.dp))
        // The message becomes a pill: background and border share CircleShape, and the padding
        // after them insets the text within it.
        Text(
            text = message,
            modifier = Modifier
                .background(SSTTColors.black.copy(alpha = 0.74f), CircleShape)
                .border(1.dp, SSTTColors.electricBlue.copy(alpha = 0.8f), CircleShape)
                .padding(horizontal = 28.dp, vertical = 7.dp),
            color = SSTTColors.neonGreen,
            fontSize = 14.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp,
        )
    }
}

@Composable
fun SSTTSectionLabel(text: String) {
    Text(
        text = text,
        color = SSTTColors.electricBlue,
        fontSize = 12.sp,
        fontWeight = FontWeight.Black,
        letterSpacing = 1.2.sp,
    )
}

@Composable
fun SSTTDivider() {
    // A full-width 1 dp horizontal rule in the border color at half alpha.
    Box(Modifier.fillMaxWidth().height(1.dp).background(SSTTColors.border.copy(alpha = 0.5f)))
}

@Composable
fun SSTTRowDivider() {
    // The same line as SSTTDivider, wrapped in a Row.
    Row { SSTTDivider() }
}
