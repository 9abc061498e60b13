/*
 * Identifies the two hub tabs, history and settings.
 */
package com.torvira.android.ui

enum class HubTab { HISTORY, SETTINGS }
