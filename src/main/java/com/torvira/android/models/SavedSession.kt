/*
 * Serializable session record holding saved results and an optional skater roster; its getters
 * turn a missing roster into an empty list and a missing or stale position into a usable one.
 */
package com.torvira.android.models

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class SavedSession(
    val id: String = UUID.randomUUID().toString(),
    val createdAt: Long,
    val name: String,
    val results: List<SavedResult> = emptyList(),
    val skaters: List<SessionSkater>? = null,
    val currentSkaterIndex: Int? = null
) {
    val displayName: String
        get() = name.trim().ifEmpty { "Time Trial Session" }

    val resolvedSkaters: List<SessionSkater>
        get() = skaters ?: emptyList()

    val resolvedCurrentSkaterIndex: Int
        get() = if (resolvedSkaters.isEmpty()) {
            0
        } else {
            val index = currentSkaterIndex ?: 0
            // Out-of-range indexes are clamped, so index 5 with three skaters yields 2, and -1
            // yields 0.
            index.coerceIn(0, resolvedSkaters.size - 1)
        }

    val currentSkater: SessionSkater?
        get() = resolvedSkaters.getOrNull(resolvedCurrentSkaterIndex)
}
