/*
 * Lists the three destinations the app's top-level composable switches between.
 */
package com.torvira.android

internal enum class Screen { CAMERA, HUB, RESULT }
