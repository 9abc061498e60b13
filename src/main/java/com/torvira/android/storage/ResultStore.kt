/*
 * Persists skating sessions, each holding results and an optional skater roster, as one JSON list
 * in a single file. Every public mutator reads the whole file again through loadSessions, edits
 * the list in memory and writes the full list back through saveAll, so nothing is cached between
 * calls except the unreadable flag. loadSessions has to run before saveAll in each call, because
 * it sets or clears that flag and saveAll refuses to write while it is set. A file holding a bare
 * list of results is turned into a single session the first time it is loaded.
 */
package com.torvira.android.storage

import com.torvira.android.models.SavedResult
import com.torvira.android.models.SavedSession
import com.torvira.android.models.SessionSkater
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ResultStore(private val file: File) {
    /**
     * ignoreUnknownKeys lets files that carry extra fields still decode, and encodeDefaults writes
     * fields that still hold their default values, so the file always holds every field.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = false
    }
    private val sessionsSerializer = ListSerializer(SavedSession.serializer())
    private val resultsSerializer = ListSerializer(SavedResult.serializer())

    // Set when the last load could not read the file; saveAll then refuses to overwrite it.
    private var unreadable = false

    /**
     * Any read or decode failure, including a failed legacy decode, yields an empty list rather
     * than throwing; the mutators then throw instead of replacing the unreadable file.
     */
    fun loadSessions(): List<SavedSession> {
        // Cleared first, so a successful read after an earlier failure allows saving again.
        unreadable = false
        return try {
            if (!file.exists()) emptyList() else {
                val raw = file.readText()
                if (raw.isBlank()) emptyList() else try {
                    json.decodeFromString(sessionsSerializer, raw)
                } catch (_: Exception) {
                    // Older files hold a flat list of results; wrap them in a single session and persist it.
                    val legacy = json.decodeFromString(resultsSerializer, raw)
                    if (legacy.isEmpty()) return emptyList()
                    val session = SavedSession(
                        createdAt = legacy.minOf { it.createdAt },
                        name = "Imported Results",
                        results = legacy.sortedByDescending { it.createdAt },
                    )
                    // The flag was cleared above, so this write is allowed. If the write fails,
                    // the converted session is still returned, and the next load converts the
                    // legacy data again.
                    runCatching { saveAll(listOf(session)) }
                    listOf(session)
                }
            }
        } catch (_: Exception) {
            unreadable = true
            emptyList()
        }
    }

    fun createSession(name: String?, at: Long = System.currentTimeMillis()): SavedSession {
        val sessions = loadSessions().toMutableList()
        val session = SavedSession(
            createdAt = at,
            name = name?.trim().orEmpty().ifEmpty { defaultSessionName(at) },
        )
        sessions.add(session)
        saveAll(sessions)
        return session
    }

    fun save(result: SavedResult, sessionID: String) {
        val sessions = loadSessions().toMutableList()
        val index = sessions.indexOfFirst { it.id == sessionID }
        // An unknown session throws IllegalStateException here, while the other mutators return
        // silently.
        check(index >= 0) { "Session not found" }
        var updated = sessions[index].copy(results = sessions[index].results + result)
        val skaters = updated.resolvedSkaters.toMutableList()
        if (skaters.isNotEmpty()) {
            val currentIndex = updated.resolvedCurrentSkaterIndex
            // The current skater is linked to the new result, which was appended at the end of the
            // session's results.
            skaters[currentIndex] = skaters[currentIndex].copy(resultID = result.id)
            // Moves on to the next skater after the current one that is not complete, wrapping to
            // the first such skater. For example, with three skaters, current 1, skater 2 complete
            // and skater 0 not, the next index is 0. If every skater is complete, the selection
            // stays where it is.
            val nextIndex = nextIncompleteIndex(skaters, currentIndex) ?: currentIndex
            updated = updated.copy(skaters = skaters, currentSkaterIndex = nextIndex)
        }
        sessions[index] = updated
        saveAll(sessions)
    }

    fun deleteResult(id: String, sessionID: String) {
        val sessions = loadSessions().toMutableList()
        val sessionIndex = sessions.indexOfFirst { it.id == sessionID }
        if (sessionIndex < 0) return
        var updated = sessions[sessionIndex].copy(results = sessions[sessionIndex].results.filterNot { it.id == id })
        // Only a roster that is actually stored is touched; a null skaters field skips the
        // unlinking.
        updated.skaters?.let { skaters ->
            val index = skaters.indexOfFirst { it.resultID == id }
            if (index >= 0) {
                val next = skaters.toMutableList()
                next[index] = next[index].copy(resultID = null)
                // The skater who lost the result becomes current, so the next save fills that slot
                // again.
                updated = updated.copy(skaters = next, currentSkaterIndex = index)
            }
        }
        sessions[sessionIndex] = updated
        saveAll(sessions)
    }

    fun addSkater(name: String, sessionID: String) {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return
        val sessions = loadSessions().toMutableList()
        val sessionIndex = sessions.indexOfFirst { it.id == sessionID }
        if (sessionIndex < 0) return
        val session = sessions[sessionIndex]
        // resolvedSkaters supplies the base list, so a session with no stored roster gets one
        // here.
        val skaters = session.resolvedSkaters + SessionSkater(name = trimmed)
        sessions[sessionIndex] = session.copy(
            skaters = skaters,
            currentSkaterIndex = if (skaters.size == 1) 0 else session.currentSkaterIndex,
        )
        saveAll(sessions)
    }

    fun deleteSkater(id: String, sessionID: String) {
        val sessions = loadSessions().toMutableList()
        val index = sessions.indexOfFirst { it.id == sessionID }
        if (index < 0) return
        val session = sessions[index]
        val selectedID = session.currentSkater?.id
        val skaters = session.resolvedSkaters.filterNot { it.id == id }
        val selected = if (selectedID != null) {
            // The selection follows the previously selected skater by id. If that skater was the
            // one deleted, it falls to the first incomplete skater, then to the last index, or to
            // 0 when the roster is empty.
            skaters.indexOfFirst { it.id == selectedID }.takeIf { it >= 0 } ?: firstIncompleteIndex(skaters) ?: maxOf(0, skaters.size - 1)
        } else {
            firstIncompleteIndex(skaters) ?: maxOf(0, skaters.size - 1)
        }
        sessions[index] = session.copy(skaters = skaters, currentSkaterIndex = selected)
        saveAll(sessions)
    }

    fun moveSkater(id: String, direction: Int, sessionID: String) {
        val sessions = loadSessions().toMutableList()
        val index = sessions.indexOfFirst { it.id == sessionID }
        if (index < 0) return
        val session = sessions[index]
        val selectedID = session.currentSkater?.id
        val skaters = session.resolvedSkaters.toMutableList()
        val currentIndex = skaters.indexOfFirst { it.id == id }
        if (currentIndex < 0) return
        // Clamped to the roster bounds. Moving the first skater with direction -1 gives 0, equal
        // to currentIndex, so the method returns without writing.
        val nextIndex = (currentIndex + direction).coerceIn(0, maxOf(skaters.size - 1, 0))
        if (currentIndex == nextIndex) return
        // Swaps the two entries: the right side reads skaters[nextIndex] before also overwrites
        // that slot.
        skaters[currentIndex] = skaters[nextIndex].also { skaters[nextIndex] = skaters[currentIndex] }
        val selected = if (selectedID != null) {
            // The selection follows the selected skater's id to its new position after the swap.
            skaters.indexOfFirst { it.id == selectedID }.takeIf { it >= 0 } ?: 0
        } else {
            session.currentSkaterIndex
        }
        sessions[index] = session.copy(skaters = skaters, currentSkaterIndex = selected)
        saveAll(sessions)
    }

    fun selectSkater(id: String, sessionID: String) {
        val sessions = loadSessions().toMutableList()
        val sessionIndex = sessions.indexOfFirst { it.id == sessionID }
        if (sessionIndex < 0) return
        val index = sessions[sessionIndex].resolvedSkaters.indexOfFirst { it.id == id }
        if (index < 0) return
        sessions[sessionIndex] = sessions[sessionIndex].copy(currentSkaterIndex = index)
        saveAll(sessions)
    }

    fun deleteSession(id: String) {
        // An unknown id leaves the list unchanged but still rewrites the file.
        saveAll(loadSessions().filterNot { it.id == id })
    }

    private fun saveAll(sessions: List<SavedSession>) {
        // Set by loadSessions when the file could not be read or decoded; throwing here keeps the
        // stored data from being overwritten with an empty list.
        check(!unreadable) { "Stored results could not be read" }
        file.parentFile?.mkdirs()
        // Write to a temp file and rename; fall back to writing in place if the rename fails.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(json.encodeToString(sessionsSerializer, sessions))
        if (!tmp.renameTo(file)) {
            // The JSON is encoded a second time for the direct write.
            file.writeText(json.encodeToString(sessionsSerializer, sessions))
            tmp.delete()
        }
    }

    private fun nextIncompleteIndex(roster: List<SessionSkater>, after: Int): Int? {
        if (roster.isEmpty()) return null
        // Searches only after the given index; if nothing is found, firstIncompleteIndex wraps to
        // the start of the roster.
        for (candidate in (after + 1) until roster.size) {
            if (!roster[candidate].isComplete) return candidate
        }
        return firstIncompleteIndex(roster)
    }

    private fun firstIncompleteIndex(roster: List<SessionSkater>): Int? =
        roster.indexOfFirst { !it.isComplete }.takeIf { it >= 0 }

    companion object {
        /**
         * Formatted with the default locale's medium date and short time style, so the text
         * differs by device locale.
         */
        fun defaultSessionName(at: Long): String =
            "Session - ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(at))}"
    }
}
