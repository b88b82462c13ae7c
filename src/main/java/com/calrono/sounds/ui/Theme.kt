/*
 * Sets up the look of the screens from two bundled font families, a set of text styles built on
 * them, and three exhaustive lookups that give each NoiseColor an accent colour, a short
 * description and a lowercase name. SleepSoundsTheme wraps content in a MaterialTheme whose dark
 * scheme takes its primary from the brown accent and its background and surface from SleepColors.
 * Only bodyLarge is replaced in Typography, so every other Material text style keeps its default.
 * Composables that want the serif or mono look pass a SleepTypography style explicitly.
 */
package com.calrono.sounds.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.calrono.sounds.NoiseColor
import com.calrono.sounds.R

/** Serif — Crimson Text, regular and italic. */
val CrimsonText = FontFamily(
    Font(R.font.crimson_text_regular, FontWeight.Normal, FontStyle.Normal),
    Font(R.font.crimson_text_italic, FontWeight.Normal, FontStyle.Italic),
)

/** Mono — JetBrains Mono, regular. */
val JetBrainsMono = FontFamily(
    Font(R.font.jetbrains_mono_regular, FontWeight.Normal, FontStyle.Normal),
)

/** Text styles of the screens: serif for names and labels, mono for the wordmark, eyebrows and figures. */
object SleepTypography {
    val wordmark = TextStyle(fontFamily = JetBrainsMono, fontSize = 11.sp, letterSpacing = 2.sp)
    val display = TextStyle(fontFamily = CrimsonText, fontSize = 44.sp, lineHeight = 48.sp)
    val caption = TextStyle(fontFamily = CrimsonText, fontStyle = FontStyle.Italic, fontSize = 15.sp)
    // rowLabel also serves as the base for the timer sheet's 22sp summary line, which copies it
    // with a larger size.
    val rowLabel = TextStyle(fontFamily = CrimsonText, fontSize = 19.sp)
    val eyebrow = TextStyle(fontFamily = JetBrainsMono, fontSize = 10.sp, letterSpacing = 2.sp)
    val monoSmall = TextStyle(fontFamily = JetBrainsMono, fontSize = 11.sp)
    val monoMedium = TextStyle(fontFamily = JetBrainsMono, fontSize = 15.sp)
    // Like the other styles here, monoDark sets no colour, so each caller passes one alongside it.
    val monoDark = TextStyle(fontFamily = JetBrainsMono, fontSize = 32.sp)
}

/** Per-color accent. */
val NoiseColor.accent: Color
    get() = when (this) {
        // These when blocks have no else branch, so adding a NoiseColor constant fails compilation
        // until all three properties map it.
        NoiseColor.WHITE  -> Color(0xFFE8E6E1)
        NoiseColor.PINK   -> Color(0xFFD4A8A8)
        NoiseColor.BROWN  -> Color(0xFFA88670)
        NoiseColor.BLUE   -> Color(0xFF8AA5C4)
        NoiseColor.VIOLET -> Color(0xFFA89CC4)
    }

/** Human description for each color. */
val NoiseColor.description: String
    get() = when (this) {
        NoiseColor.WHITE  -> "Bright · masks chatter"
        NoiseColor.PINK   -> "Balanced · most popular"
        NoiseColor.BROWN  -> "Deep · rumble"
        NoiseColor.BLUE   -> "Hissy · focus"
        NoiseColor.VIOLET -> "Sharpest · tinnitus"
    }

/**
 * Lowercase strings written out by hand, so renaming an enum constant does not change the text
 * shown.
 */
val NoiseColor.displayName: String
    get() = when (this) {
        NoiseColor.WHITE  -> "white"
        NoiseColor.PINK   -> "pink"
        NoiseColor.BROWN  -> "brown"
        NoiseColor.BLUE   -> "blue"
        NoiseColor.VIOLET -> "violet"
    }

@Composable
fun SleepSoundsTheme(content: @Composable () -> Unit) {
    // Primary is fixed to the brown accent whatever colour is chosen; onPrimary is the black
    // background, so content on primary stays dark.
    val scheme = darkColorScheme(
        primary = NoiseColor.BROWN.accent,
        onPrimary = SleepColors.BgBlack,
        background = SleepColors.BgBlack,
        onBackground = SleepColors.TextPrimary,
        surface = SleepColors.SurfaceSheet,
        onSurface = SleepColors.TextPrimary,
    )
    // Sans-serif 14sp as the default body style
    val base = TextStyle(fontSize = 14.sp, fontFamily = FontFamily.SansSerif)
    // Typography's other slots keep Material defaults, so only text that falls back to bodyLarge
    // picks up the 14sp sans-serif.
    MaterialTheme(
        colorScheme = scheme,
        typography = Typography(bodyLarge = base),
        content = content,
    )
}
