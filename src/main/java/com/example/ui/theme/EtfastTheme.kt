/*
 * Wraps the app's content in a Material 3 light colour scheme. The navy is used as primary, and
 * the two public accents are used as secondary and tertiary.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Accents of the splash, the pull-to-refresh indicator and the browser chrome.
val EtfastEmerald = Color(0xFF10B981)
val EtfastCyan = Color(0xFF06B6D4)

/**
 * Private because it is used only here, as the scheme's primary colour.
 */
private val EtfastNavy = Color(0xFF001B6E)

@Composable
fun EtfastTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = EtfastNavy,
            secondary = EtfastEmerald,
            tertiary = EtfastCyan
        ),
        content = content
    )
}
