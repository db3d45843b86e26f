/*
 * Wraps composable content in one of two dark Material 3 color schemes, picked by the current
 * Mood. The schemes are built from the shared KrevetkaColors palette.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import ru.jalvitec.krevetka.data.Mood

/**
 * Scheme for Mood.ANGRY. Only the listed roles are set; every other role keeps the darkColorScheme
 * default.
 */
private val AngryScheme = darkColorScheme(
    primary = KrevetkaColors.angryPrimary,
    onPrimary = Color.White,
    secondary = Color(0xFFFF7A94),
    background = KrevetkaColors.angryBg,
    onBackground = Color(0xFFF5E9ED),
    surface = KrevetkaColors.angrySurface,
    onSurface = Color(0xFFF5E9ED),
)

/**
 * Scheme for every mood except ANGRY, reached through the else branch in KrevetkaTheme.
 */
private val SoftScheme = darkColorScheme(
    primary = KrevetkaColors.softPrimary,
    onPrimary = Color(0xFF03332E),
    secondary = Color(0xFFFFB6C1),
    background = KrevetkaColors.softBg,
    onBackground = Color(0xFFE6F2F5),
    surface = KrevetkaColors.softSurface,
    onSurface = Color(0xFFE6F2F5),
)

@Composable
fun KrevetkaTheme(
    mood: Mood,
    content: @Composable () -> Unit,
) {
    // Any Mood value other than ANGRY falls back to SoftScheme.
    MaterialTheme(
        colorScheme = if (mood == Mood.ANGRY) AngryScheme else SoftScheme,
        content = content,
    )
}

/** Палитра двух настроений (та же, что на картинке ShareCard) и цвета редкости. */
object KrevetkaColors {
    /**
     * The schemes above take their primary, background and surface colors from here; gold and
     * rarePurple are not used by them.
     */
    val angryPrimary = Color(0xFFFF2D55)
    val angryBg = Color(0xFF1B0210)
    val angrySurface = Color(0xFF3A0A1C)
    val softPrimary = Color(0xFF7FE7DC)
    val softBg = Color(0xFF071E30)
    val softSurface = Color(0xFF123A52)
    val gold = Color(0xFFF39C12)
    val rarePurple = Color(0xFF9B59B6)
}
