/*
 * Checks ResultStore against a JSON file in a fresh temporary folder per test: links between
 * results and skaters, the current skater through saves, deletes and reordering, migration of a
 * legacy flat list, and unreadable files. Every assertion reads back through loadSessions.
 */
package com.torvira.android.storage

import com.torvira.android.models.SavedResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResultStoreTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * Lazy because TemporaryFolder creates its root only when the test starts; reading it at
     * construction would throw.
     */
    private val file by lazy { folder.root.resolve("results.json") }
    private val store by lazy { ResultStore(file) }

    private fun result(id: String, at: Long = 1) = SavedResult(id = id, createdAt = at, elapsedSeconds = 40.0, startMotionScore = 0f, finishMotionScore = 0f, estimatedFPS = 30.0)

    /** A session with skaters A, B and C, and B selected; returns its id. */
    private fun queue(): String {
        val id = store.createSession("Relay").id
        listOf("A", "B", "C").forEach { store.addSkater(it, id) }
        // Index 1 is B, in insertion order.
        store.selectSkater(store.loadSessions().single().resolvedSkaters[1].id, id)
        return id
    }

    private fun session() = store.loadSessions().single()
    private fun names() = session().resolvedSkaters.map { it.name }

    @Test
    fun savingLinksTheCurrentSkaterAndDeletingTheResultMakesThemCurrentAgain() {
        val id = queue()
        store.save(result("r1"), id)
        assertEquals("r1", session().resolvedSkaters[1].resultID)
        // Saving r1 linked it to B, and the current skater moved on to C, the next one without a
        // result.
        assertEquals("C", session().currentSkater!!.name)
        store.save(result("r2"), id)
        // With r2 on C, A is the one skater still without a result.
        assertEquals("A", session().currentSkater!!.name)
        store.deleteResult("r1", id)
        assertEquals(listOf("r2"), session().results.map { it.id })
        assertNull(session().resolvedSkaters[1].resultID)
        // Deleting r1 cleared B's link and made B current again, although A also has no result.
        assertEquals("B", session().currentSkater!!.name)
    }

    @Test
    fun movingOrDeletingSkatersKeepsTheSelection() {
        val id = queue()
        store.moveSkater(session().currentSkater!!.id, -1, id)
        assertEquals(listOf("B", "A", "C"), names())
        assertEquals("B", session().currentSkater!!.name)
        store.deleteSkater(session().resolvedSkaters[1].id, id)
        assertEquals(listOf("B", "C"), names())
        assertEquals("B", session().currentSkater!!.name)
        store.addSkater("  ", id)
        assertEquals(listOf("B", "C"), names())
    }

    @Test
    fun anOldFlatListMigratesOnceAndAnUnreadableFileReadsAsEmptyAndIsKept() {
        file.writeText("""[{"id":"old","createdAt":5,"elapsedSeconds":41.2,"startMotionScore":0.1,"finishMotionScore":0.2,"estimatedFPS":30.0},""" +
            """{"id":"new","createdAt":9,"elapsedSeconds":40.1,"startMotionScore":0.1,"finishMotionScore":0.2,"estimatedFPS":30.0}]""")
        val imported = session()
        assertEquals("Imported Results", imported.name)
        assertEquals(5L, imported.createdAt)
        // Results come newest first (createdAt 9 before 5), while the session takes the earliest
        // createdAt, 5.
        assertEquals(listOf("new", "old"), imported.results.map { it.id })
        assertEquals(imported.id, session().id)
        file.writeText("not json")
        assertEquals(emptyList<Any>(), store.loadSessions())
        // An unreadable file lists as empty but refuses writes, so its text is left untouched.
        assertThrows(IllegalStateException::class.java) { store.createSession("New") }
        assertEquals("not json", file.readText())
    }
}
