/*
 * Serializable roster entry for a session; a skater counts as complete once a result id is
 * attached.
 */
package com.torvira.android.models

import kotlinx.serialization.Serializable
import java.util.UUID

@Serializable
data class SessionSkater(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val resultID: String? = null
) {
    val isComplete: Boolean
        get() = resultID != null
}
