/*
 * Hosts a Compose app that switches among a camera, hub and result screen kept in local state, all
 * sharing one CameraViewModel. On first composition it asks for camera permission if it is
 * missing, reports the outcome to the model and rebinds the camera when access is granted. The
 * model is started when the composable enters composition and stopped when it leaves. Back returns
 * to the camera screen and resets the model only when leaving the result screen.
 */
package com.torvira.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.torvira.android.ui.CameraScreen
import com.torvira.android.ui.CameraViewModel
import com.torvira.android.ui.SSTTColors
import com.torvira.android.ui.HubScreen
import com.torvira.android.ui.ResultScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { SSTTApp() }
    }
}

@Composable
private fun SSTTApp() {
    val model: CameraViewModel = viewModel()
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.CAMERA) }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        model.setPermissionDenied(!granted)
        // Rebinding happens only after a grant so the camera attaches once access exists; a denial
        // just records the flag.
        if (granted) model.camera.rebind()
    }

    // Keyed on Unit, so the permission check runs once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.CAMERA)
        }
    }
    DisposableEffect(Unit) { model.start(); onDispose { model.stop() } }
    // Disabled on the camera screen, so back there falls through to the activity's default
    // handling.
    BackHandler(enabled = screen != Screen.CAMERA) {
        if (screen == Screen.RESULT) model.reset()
        screen = Screen.CAMERA
    }

    MaterialTheme(colorScheme = darkColorScheme(primary = SSTTColors.neonGreen, background = SSTTColors.black, onBackground = SSTTColors.white, surface = SSTTColors.panel, onSurface = SSTTColors.white)) {
        when (screen) {
            // The first callback opens the hub and the second opens the result screen.
            Screen.CAMERA -> CameraScreen(model, { screen = Screen.HUB }, { screen = Screen.RESULT })
            Screen.HUB -> HubScreen(model, { screen = Screen.CAMERA })
            Screen.RESULT -> ResultScreen(model) { screen = Screen.CAMERA }
        }
    }
}
