/*
 * Wraps Compose content in a Material 3 theme that picks the dark or the light scheme from the
 * system setting each time it composes.
 */
package cyronex.ssfwq.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 应用主题：跟随系统的浅色 / 深色配色，品牌色与网页端一致。 */
@Composable
fun PocketServerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors,
        content = content,
    )
}

/**
 * Only primary and error are set here; every other color role keeps the library default for its
 * scheme.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF4B3FE3),
    error = Color(0xFFE5484D),
)

private val DarkColors = darkColorScheme(
    primary = Color(0xFF8B86FF),
    error = Color(0xFFFF6B70),
)
