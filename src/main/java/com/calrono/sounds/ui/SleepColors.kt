/*
 * Holds the app's fixed colours as ARGB constants: an opaque near-black background and sheet
 * surface, and white at falling alpha for text tiers, dividers, tracks and borders.
 */
package com.calrono.sounds.ui

import androidx.compose.ui.graphics.Color

/** Fixed dark palette. */
object SleepColors {
    val BgBlack = Color(0xFF050505)
    val SurfaceSheet = Color(0xFF0F0F12)
    val SurfaceRowActive = Color(0x0AFFFFFF)
    val TextPrimary = Color(0xFFFFFFFF)
    val TextSecondary = Color(0xC7FFFFFF)
    val TextTertiary = Color(0x80FFFFFF)
    val TextMuted = Color(0x66FFFFFF)
    val TextDim = Color(0x2EFFFFFF)
    val Divider = Color(0x0FFFFFFF)
    val TrackFaint = Color(0x14FFFFFF)
    val BorderFaint = Color(0x0FFFFFFF)
}
