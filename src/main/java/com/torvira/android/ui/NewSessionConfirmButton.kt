/*
 * A button that creates a session from the typed name and then closes the prompt by setting
 * showingNewSessionPrompt to false.
 */
package com.torvira.android.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class NewSessionConfirmButton(
    private val model: CameraViewModel,
    private val newSessionName: MutableState<String>,
    private val showingNewSessionPrompt: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        TextButton(onClick = {
            model.createSession(newSessionName.value)
            showingNewSessionPrompt.value = false
        }) {
            Text("Create", color = SSTTColors.neonGreen)
        }
    }
}
