/*
 * Draws a full-width red delete row as a single lazy-list item for one saved session. Tapping the
 * row does not delete anything: it only writes this session into the shared sessionPendingDeletion
 * state, and whoever owns that state decides what happens next. A second tap writes the same
 * session again and changes nothing.
 */
package com.torvira.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torvira.android.models.SavedSession

class DeleteSessionItem(
    private val session: SavedSession,
    private val sessionPendingDeletion: MutableState<SavedSession?>,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Only marks the session as pending deletion; the delete itself waits
        // for confirmation elsewhere.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
                .height(46.dp)
                .clickable { sessionPendingDeletion.value = session },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The null content description marks the icon as decorative, so the text beside it
            // carries the label.
            Icon(Icons.Filled.Delete, null, tint = SSTTColors.timingRed)
            Spacer(Modifier.width(8.dp))
            Text(
                "DELETE THIS SESSION",
                color = SSTTColors.timingRed,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
