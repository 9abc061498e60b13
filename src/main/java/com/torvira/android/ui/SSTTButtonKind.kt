/*
 * Selects one of three button styles: primary, secondary or destructive.
 */
package com.torvira.android.ui

enum class SSTTButtonKind { PRIMARY, SECONDARY, DESTRUCTIVE }
