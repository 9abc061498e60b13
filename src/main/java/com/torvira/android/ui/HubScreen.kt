/*
 * Draws the hub and the lists it leads to, each reading from CameraViewModel and acting through
 * its methods. HubScreen keeps which view is up in remembered flags and routes to HistoryTab,
 * SettingsTab, SessionsList or SkaterList. HistoryTab holds the state of the new-session prompt
 * and of a session awaiting deletion. It hands those MutableState objects into historyListItems so
 * list items can raise the dialogs, and it draws the dialogs after the list. ResultRow renders one
 * saved result, and secs gives times their two-decimal form.
 */
package com.torvira.android.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession
import java.util.Locale

/**
 * The hub: history and settings tabs, and from history the sessions list and the skater list, which
 * back (the button or the system's) leaves for the history tab.
 */
@Composable
fun HubScreen(model: CameraViewModel, onClose: () -> Unit) {
    // Plain remember: should the hub leave composition, it comes back on HISTORY with no list
    // open.
    var tab by remember { mutableStateOf(HubTab.HISTORY) }
    var showingSessions by remember { mutableStateOf(false) }
    var showingRoster by remember { mutableStateOf(false) }
    val secondary = showingSessions || showingRoster
    // Clears both flags at once, so one back step from either list returns to the tabs.
    val closeSecondary = { showingSessions = false; showingRoster = false }
    // Enabled only while a list is open, so on the tabs the system back goes to whatever handles
    // it further out.
    BackHandler(enabled = secondary, onBack = closeSecondary)
    Column(
        Modifier.fillMaxSize().background(SSTTColors.screenGradient).statusBarsPadding().navigationBarsPadding().padding(horizontal = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Closes an open list first and leaves the hub through onClose only when none is open,
            // matching the system back.
            IconButton(onClick = if (secondary) closeSecondary else onClose) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "Back", tint = SSTTColors.white)
            }
            // Checks sessions before skaters, the same order as the when below, so the title
            // always names the view shown.
            Text(
                if (showingSessions) "ALL SESSIONS" else if (showingRoster) "SKATER LIST" else "HUB",
                color = SSTTColors.white, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp
            )
        }
        when {
            // Picking a session clears only its own flag and returns straight to the tabs; the
            // skater list gets no callback and stays until back.
            showingSessions -> SessionsList(model) { showingSessions = false }
            showingRoster -> SkaterList(model)
            else -> {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // One button per HubTab entry, labelled by its name, so HubTab.SETTINGS reads
                    // SETTINGS; the chosen tab is PRIMARY, and any entry but HISTORY gets the
                    // settings icon.
                    HubTab.entries.forEach { entry ->
                        SSTTActionButton(
                            entry.name,
                            if (entry == HubTab.HISTORY) Icons.Filled.History else Icons.Filled.Settings,
                            if (entry == tab) SSTTButtonKind.PRIMARY else SSTTButtonKind.SECONDARY,
                            Modifier.weight(1f)
                        ) { tab = entry }
                    }
                }
                when (tab) {
                    HubTab.HISTORY -> HistoryTab(model, { showingRoster = true }, { showingSessions = true })
                    HubTab.SETTINGS -> SettingsTab(model)
                }
            }
        }
    }
}

/**
 * The history tab: its list, plus the two dialogs whose state is remembered here so that list
 * items and dialogs share the same MutableState objects.
 */
@Composable
private fun HistoryTab(model: CameraViewModel, onShowRoster: () -> Unit, onShowSessions: () -> Unit) {
    val newSessionName = remember { mutableStateOf("") }
    val showingNewSessionPrompt = remember { mutableStateOf(false) }
    val pendingDeletion = remember { mutableStateOf<SavedSession?>(null) }
    val results = model.savedResults
    // The fastest result at the lap count chosen in settings, or null if none matches: with
    // results of 2 laps in 40.00 s, 2 laps in 38.50 s and 3 laps in 30.00 s and 2 laps chosen, it
    // is the 38.50 s one.
    val fastest = results.filter { it.resolvedLapCount == model.selectedLapCount }.minByOrNull { it.elapsedSeconds }
    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(bottom = 14.dp),
        content = HistoryViewListContent(results, model, onShowRoster, onShowSessions, newSessionName, showingNewSessionPrompt, fastest, LocalContext.current, pendingDeletion)
    )
    // Dismiss and Cancel only hide the prompt; newSessionName keeps what was typed.
    if (showingNewSessionPrompt.value) {
        AlertDialog(
            onDismissRequest = { showingNewSessionPrompt.value = false },
            confirmButton = { NewSessionConfirmButton(model, newSessionName, showingNewSessionPrompt).Content() },
            dismissButton = { TextButton(onClick = { showingNewSessionPrompt.value = false }) { Text("Cancel") } },
            title = { Text("New Session") },
            text = {
                OutlinedTextField(newSessionName.value, { newSessionName.value = it }, placeholder = { Text("Session name") }, singleLine = true)
            }
        )
    }
    // Shown whenever a session waits in pendingDeletion: Delete removes it through the model and
    // then clears the state, while Cancel or a dismiss clears it without deleting.
    pendingDeletion.value?.let { session ->
        AlertDialog(
            onDismissRequest = { pendingDeletion.value = null },
            confirmButton = {
                TextButton(onClick = { model.deleteSession(session.id); pendingDeletion.value = null }) { Text("Delete", color = SSTTColors.timingRed) }
            },
            dismissButton = { TextButton(onClick = { pendingDeletion.value = null }) { Text("Cancel") } },
            title = { Text("Delete ${session.displayName}?") },
            text = { Text("Its ${session.results.size} saved results and skater list are removed.") }
        )
    }
}

/**
 * Fills the history list; called by HistoryViewListContent.
 */
fun historyListItems(
    results: List<SavedResult>,
    model: CameraViewModel,
    onShowRoster: () -> Unit,
    onShowSessions: () -> Unit,
    newSessionName: MutableState<String>,
    showingNewSessionPrompt: MutableState<Boolean>,
    fastest: SavedResult?,
    context: Context,
    sessionPendingDeletion: MutableState<SavedSession?>,
    scope: LazyListScope,
) {
    // The items are called here, not handed over as the lambdas they are: the Compose compiler gives
    // a class with a composable function type as its supertype no generic invoke bridge.
    scope.item { HistoryViewItemHeader(model)(this) }
    scope.item { HistoryViewItemSummary(model, fastest, results)(this) }
    scope.item { HistoryViewItemSessions(onShowSessions, newSessionName, showingNewSessionPrompt)(this) }
    scope.item { HistoryViewItemRoster(onShowRoster)(this) }
    scope.item { with(HistoryPrintButtonItem(results, model, context)) { Content() } }
    // One row per saved result after the five fixed items, keyed by result id so a row's state
    // follows its result when others are removed; lazy lists need those keys to be unique.
    scope.items(
        results.size,
        HistoryViewKeyLambda({ (it as SavedResult).id }, results),
        HistoryViewContentTypeLambda(HistoryViewNullKey, results)
    ) { index -> ResultRow(results[index], DeleteResultAction(model, results[index])) }
    // The session-delete item comes last and appears only while the model has an active session;
    // it gets sessionPendingDeletion, which drives HistoryTab's confirmation dialog.
    model.activeSession?.let { session ->
        scope.item { with(DeleteSessionItem(session, sessionPendingDeletion)) { Content() } }
    }
}

@Composable
private fun ResultRow(result: SavedResult, onDelete: () -> Unit) {
    SSTTGlassCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(result.displaySkaterName, color = SSTTColors.white, fontSize = 16.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The S is dropped only for one lap: 1 gives 1 LAP, 3 gives 3 LAPS.
                Text("${result.resolvedLapCount} LAP${if (result.resolvedLapCount == 1) "" else "S"} · ${PrintableResultsReport.shortDateTime(result.createdAt)}", color = SSTTColors.muted, fontSize = 12.sp)
                // Empty split text draws no third line at all.
                PrintableResultsReport.splitText(result).takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = SSTTColors.muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
            }
            // secs plus a unit: 40.0 reads 40.00s.
            Text(secs(result.elapsedSeconds) + "s", color = SSTTColors.neonGreen, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
            IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Delete result", tint = SSTTColors.timingRed) }
        }
    }
}

@Composable
fun SessionHeaderCard(model: CameraViewModel) {
    SSTTGlassCard {
        SSTTSectionLabel("ACTIVE SESSION")
        Text(model.activeSessionName, color = SSTTColors.white, fontSize = 22.sp, fontWeight = FontWeight.Black)
        // The progress line appears only while the model has a skater queue.
        if (model.hasSkaterQueue) {
            Text("SKATERS TIMED ${model.queueProgressText}", color = SSTTColors.neonGreen, fontSize = 13.sp, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
fun SummaryCard(title: String, value: String, icon: ImageVector, modifier: Modifier = Modifier) {
    SSTTGlassCard(modifier) {
        // Decorative, so it has no content description; screen readers get only the title and the
        // value.
        Icon(icon, contentDescription = null, tint = SSTTColors.neonGreen)
        SSTTSectionLabel(title)
        Text(value, color = SSTTColors.white, fontSize = 24.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
    }
}

/** Seconds as the timer shows them, with two decimals. */
fun secs(seconds: Double): String = String.format(Locale.US, "%.2f", seconds)

@Composable
private fun SessionsList(model: CameraViewModel, onSelected: () -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp), contentPadding = PaddingValues(bottom = 14.dp)) {
        items(model.savedSessions.size) { index ->
            val session = model.savedSessions[index]
            val active = session.id == model.selectedSessionID
            // Selects in the model before calling onSelected, so the list closes only after the
            // choice is made.
            SSTTGlassCard(Modifier.clickable { model.selectSession(session.id); onSelected() }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(session.displayName, color = if (active) SSTTColors.neonGreen else SSTTColors.white, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        Text("${PrintableResultsReport.shortDateTime(session.createdAt)} · ${session.results.size} results", color = SSTTColors.muted, fontSize = 12.sp)
                    }
                    if (active) Icon(Icons.Filled.Check, contentDescription = "Active session", tint = SSTTColors.neonGreen)
                }
            }
        }
    }
}

@Composable
private fun SkaterList(model: CameraViewModel) {
    // Local to this list, so typed text is lost when the list leaves composition.
    var name by remember { mutableStateOf("") }
    val skaters = model.activeSkaters
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 14.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(name, { name = it }, Modifier.weight(1f), placeholder = { Text("Skater name") }, singleLine = true)
                // The field is emptied after every tap, whatever addSkater makes of the text,
                // blank text included.
                IconButton(onClick = { model.addSkater(name); name = "" }) { Icon(Icons.Filled.Add, "Add skater", tint = SSTTColors.neonGreen) }
            }
        }
        // Keyed by skater id, so a moved skater's row moves with it instead of another skater
        // taking over its state.
        itemsIndexed(skaters, key = { _, skater -> skater.id }) { index, skater ->
            val current = skater.id == model.activeCurrentSkater?.id
            SSTTGlassCard(Modifier.clickable { model.selectSkater(skater.id) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (skater.isComplete) Icon(Icons.Filled.CheckCircle, contentDescription = "Timed", tint = SSTTColors.neonGreen)
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text(skater.name, color = if (current) SSTTColors.neonGreen else SSTTColors.white, fontSize = 16.sp, fontWeight = FontWeight.Black)
                        if (current) Text("CURRENT", color = SSTTColors.electricBlue, fontSize = 10.sp, fontWeight = FontWeight.Black)
                    }
                    // moveSkater takes a step: -1 moves one place up and 1 one place down. The
                    // icons get the row's place, so the third of three passes index 2 and true.
                    IconButton(onClick = { model.moveSkater(skater.id, -1) }) { MoveUpIcon(index) }
                    IconButton(onClick = { model.moveSkater(skater.id, 1) }) { MoveDownIcon(index == skaters.lastIndex) }
                    IconButton(onClick = { model.deleteSkater(skater.id) }) { RemoveSkaterIcon(skater) }
                }
            }
        }
    }
}
