/*
 * Defines a light and a dark Material 3 color scheme and wraps the given content in MaterialTheme,
 * picking one scheme on each composition from the system dark-mode setting.
 */
package com.alvotro.foxreminder.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colors are ARGB values, and the leading FF makes each one fully opaque.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF1769E0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE8FF),
    secondary = Color(0xFFE98A00),
    background = Color(0xFFF7F7FA),
    surface = Color.White,
    surfaceVariant = Color(0xFFF0F1F5),
    error = Color(0xFFBA1A1A),
)

/**
 * Sets fewer roles than LightColors, so onPrimary, error and the other unset roles keep the
 * darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFA9C7FF),
    primaryContainer = Color(0xFF004A9E),
    secondary = Color(0xFFFFB95F),
    background = Color(0xFF111216),
    surface = Color(0xFF1B1C20),
    surfaceVariant = Color(0xFF292A2F),
)

@Composable
fun FoxReminderTheme(content: @Composable () -> Unit) {
    // Typography reads MaterialTheme.typography from the enclosing composition before this theme
    // applies, so only the colors are replaced here.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        typography = MaterialTheme.typography,
        content = content,
    )
}
