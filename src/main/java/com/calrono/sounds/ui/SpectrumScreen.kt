/*
 * Compose UI for the main screen of a noise player. It holds no state of its own: the caller
 * passes in the selected color, volume, timer and play state, and every user action goes back out
 * through the on* callbacks. The selected color's accent is animated once at the top and handed
 * down to each section, so all of them change color together. Countdown text comes from
 * rememberCountdownText, which runs its own one-second loop. The ring and the timer button each
 * call it, so each keeps its own clock. formatHoursMins formats the chosen timer length while no
 * timer is running.
 */
package com.calrono.sounds.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.calrono.sounds.NoiseColor
import kotlinx.coroutines.delay

/**
 * Main screen: header, a radial countdown ring that doubles as play/stop,
 * the noise color list, volume and the sleep timer button.
 */
@Composable
fun SpectrumScreen(
    modifier: Modifier = Modifier,
    color: NoiseColor,
    volume: Float,
    sleepMinutes: Int,
    isPlaying: Boolean,
    endAtMs: Long?,
    totalMs: Long?,
    onColorChange: (NoiseColor) -> Unit,
    onVolumeChange: (Float) -> Unit,
    onTogglePlay: () -> Unit,
    onOpenTimer: () -> Unit,
) {
    // Reading .value here makes SpectrumScreen recompose on every frame of the 450 ms tween, so
    // each child gets the in-between color rather than jumping to the new one.
    val accent = animateColorAsState(
        targetValue = color.accent,
        animationSpec = tween(450),
        label = "accent",
    ).value

    // Background comes before systemBarsPadding, so the black also fills behind the system bars
    // while the content stays inside them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(SleepColors.BgBlack)
            .systemBarsPadding()
            .padding(horizontal = 24.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(24.dp))

        Header(color = color, accent = accent, isPlaying = isPlaying)

        Spacer(Modifier.height(32.dp))

        // Arguments are positional and must follow CountdownRing's parameter order. endAtMs and
        // totalMs are both Long?, so swapping them would still compile.
        CountdownRing(
            isPlaying,
            accent,
            endAtMs,
            totalMs,
            onTogglePlay,
        )

        Spacer(Modifier.height(28.dp))

        // Spectrum row
        ColorList(selected = color, accent = accent, onSelect = onColorChange)

        // The weighted spacer takes all leftover height in the Column, which pins the volume row
        // and the timer button to the bottom.
        Spacer(Modifier.weight(1f))

        // Volume
        VolumeRow(volume = volume, accent = accent, onChange = onVolumeChange)

        Spacer(Modifier.height(14.dp))

        // Sleep timer button
        SleepTimerButton(sleepMinutes = sleepMinutes, endAtMs = endAtMs, isPlaying = isPlaying, onClick = onOpenTimer)
    }
}

/**
 * Emits its Row and Texts straight into the calling Column with no container of its own, so they
 * stack vertically there along with the spacers.
 */
@Composable
private fun Header(color: NoiseColor, accent: Color, isPlaying: Boolean) {
    // Wordmark + on/off indicator
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A fixed 27 dp box holds both the glow and the 7 dp dot, so the wordmark does not shift
        // when the glow appears or disappears.
        Box(modifier = Modifier.size(27.dp), contentAlignment = Alignment.Center) {
            if (isPlaying) {
                Box(
                    modifier = Modifier
                        .size(27.dp)
                        .drawBehind {
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(accent.copy(alpha = 0.7f), Color.Transparent)
                                )
                            )
                        }
                )
            }
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(if (isPlaying) accent else SleepColors.TextDim)
            )
        }
        Spacer(Modifier.size(8.dp))
        Text(
            "SIMPLE SLEEP SOUNDS",
            style = SleepTypography.wordmark,
            color = SleepColors.TextSecondary,
        )
    }

    Spacer(Modifier.height(14.dp))
    // The color's name is dimmed while stopped and bright while playing.
    Text(
        text = color.displayName,
        style = SleepTypography.display,
        color = if (isPlaying) SleepColors.TextPrimary else SleepColors.TextTertiary,
    )
    Spacer(Modifier.height(4.dp))
    Text(
        text = color.description,
        style = SleepTypography.caption,
        color = SleepColors.TextMuted,
    )
}

/**
 * Play / stop as a ring: the accent arc is the part of the timer still to run, full while playing
 * with no timer and empty while stopped; inside, the word for what a tap does and the countdown.
 */
@Composable
private fun CountdownRing(
    isPlaying: Boolean,
    accent: Color,
    endAtMs: Long?,
    totalMs: Long?,
    onTogglePlay: () -> Unit,
) {
    // rememberCountdownText ticks once a second and recomposes the ring, so the arc follows it.
    val countdown = if (isPlaying && endAtMs != null) rememberCountdownText(endAtMs) else null
    // The arc fraction is the share of the timer left. For example, totalMs 1,800,000 with 450,000
    // ms left gives 0.25, which is a 90° sweep. It is clamped once the clock passes endAtMs. It is
    // only recomputed on recomposition, which the countdown state triggers once a second.
    val fraction = when {
        !isPlaying -> 0f
        endAtMs == null || totalMs == null -> 1f
        else -> ((endAtMs - System.currentTimeMillis()).toFloat() / totalMs).coerceIn(0f, 1f)
    }
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // Clipping to a circle before clickable makes both the tap area and the ripple round.
        Box(
            modifier = Modifier
                .size(168.dp)
                .clip(CircleShape)
                .clickable(onClick = onTogglePlay)
                .drawBehind {
                    // A stroke is drawn centered on its path, so the arc is inset by half the
                    // stroke to keep it inside the box. For a 168 dp box with a 3 dp stroke, the
                    // ring is 165 dp across and inset 1.5 dp.
                    val stroke = 3.dp.toPx()
                    val inset = stroke / 2
                    val arcSize = Size(size.width - stroke, size.height - stroke)
                    // The track circle uses the default center and the same radius as the arc, so
                    // the accent arc lies exactly over it.
                    drawCircle(SleepColors.TrackFaint, radius = arcSize.width / 2, style = Stroke(stroke))
                    // A start angle of -90° is twelve o'clock, and a positive sweep runs
                    // clockwise, so the arc shrinks back toward the top as time runs out.
                    drawArc(
                        color = accent,
                        startAngle = -90f,
                        sweepAngle = 360f * fraction,
                        useCenter = false,
                        topLeft = Offset(inset, inset),
                        size = arcSize,
                        style = Stroke(stroke, cap = StrokeCap.Round),
                    )
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (isPlaying) "STOP" else "PLAY",
                    style = SleepTypography.eyebrow,
                    color = if (isPlaying) accent else SleepColors.TextSecondary,
                )
                // The countdown appears only while playing with an end time set. Otherwise only
                // the action word is shown.
                if (countdown != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(countdown, style = SleepTypography.monoMedium, color = SleepColors.TextPrimary)
                }
            }
        }
    }
}

@Composable
private fun ColorList(selected: NoiseColor, accent: Color, onSelect: (NoiseColor) -> Unit) {
    val haptic = LocalHapticFeedback.current
    Column(modifier = Modifier.fillMaxWidth()) {
        // Rows follow the declaration order of NoiseColor entries.
        NoiseColor.entries.forEach { c ->
            val isSelected = c == selected
            // Only the selected row uses the animated accent, so it fades in step with the rest of
            // the screen. The other rows use their color's fixed accent.
            val rowAccent = if (isSelected) accent else c.accent
            ColorRow(
                color = c,
                isSelected = isSelected,
                accent = rowAccent,
                onClick = {
                    if (!isSelected) {
                        // This is reached only for an unselected row, so tapping the current color
                        // gives no haptic tick and no onSelect call.
                        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        onSelect(c)
                    }
                },
            )
        }
    }
}

@Composable
private fun ColorRow(
    color: NoiseColor,
    isSelected: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    val bg = if (isSelected) SleepColors.SurfaceRowActive else Color.Transparent
    // Background and the drawn bar come before clickable and padding, so they cover the full row,
    // padding included. The selected row gets a 2 dp accent bar on its left edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(44.dp)
            .background(bg)
            .drawBehind {
                if (isSelected) {
                    drawRect(accent, topLeft = Offset(0f, 0f), size = Size(2.dp.toPx(), size.height))
                }
            }
            .clickable(onClick = onClick)
            .padding(start = 18.dp, end = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // dot
        Box(modifier = Modifier.size(if (isSelected) 40.dp else 18.dp), contentAlignment = Alignment.Center) {
            // The selected dot grows to 24 dp with a 40 dp glow behind it. The row's fixed 44 dp
            // height keeps the list from jumping.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .drawBehind {
                            drawCircle(
                                brush = Brush.radialGradient(
                                    listOf(accent.copy(alpha = 0.55f), Color.Transparent)
                                )
                            )
                        }
                )
            }
            // The border is added after the clip and only when selected, giving the active dot a
            // thin ring.
            Box(
                modifier = Modifier
                    .size(if (isSelected) 24.dp else 18.dp)
                    .clip(CircleShape)
                    .background(if (isSelected) accent else color.accent.copy(alpha = 0.55f))
                    .then(
                        if (isSelected) Modifier.border(1.5.dp, SleepColors.TextTertiary, CircleShape)
                        else Modifier
                    )
            )
        }
        Spacer(Modifier.size(14.dp))
        Text(
            color.displayName,
            modifier = Modifier.weight(1f),
            color = if (isSelected) SleepColors.TextPrimary else SleepColors.TextTertiary,
            style = SleepTypography.rowLabel,
        )
        // Only the selected row shows the "· ON" tag, in the accent color.
        if (isSelected) {
            Text(
                "· ON",
                color = accent,
                style = SleepTypography.monoSmall,
            )
        }
    }
}

/**
 * Like Header, this emits into the calling Column, so the slider sits below the label row.
 */
@Composable
private fun VolumeRow(volume: Float, accent: Color, onChange: (Float) -> Unit) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("VOLUME", style = SleepTypography.eyebrow, color = SleepColors.TextMuted, modifier = Modifier.weight(1f))
        // The percentage is truncated rather than rounded, so 0.567 shows as 56. This assumes
        // volume is in the slider's default 0..1 range.
        Text(
            "${(volume * 100).toInt()}",
            style = SleepTypography.monoSmall,
            color = SleepColors.TextTertiary,
        )
    }
    Spacer(Modifier.height(2.dp))
    // The slider shows only the value passed in. It moves only once the caller feeds the new value
    // from onChange back as volume.
    Slider(
        value = volume,
        onValueChange = onChange,
        modifier = Modifier.fillMaxWidth(),
        colors = SliderDefaults.colors(
            thumbColor = SleepColors.TextPrimary,
            activeTrackColor = accent,
            inactiveTrackColor = SleepColors.TrackFaint,
        ),
    )
}

@Composable
private fun SleepTimerButton(
    sleepMinutes: Int,
    endAtMs: Long?,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    // A running timer shows the live countdown. Otherwise the label shows "Off" for zero or less,
    // or else the chosen length. Because rememberCountdownText is called only in the first branch,
    // its remembered clock and loop are dropped when that branch stops being taken and start fresh
    // when it returns.
    val label = when {
        isPlaying && endAtMs != null -> {
            // Live countdown for a running timer.
            rememberCountdownText(endAtMs)
        }
        sleepMinutes <= 0 -> "Off"
        else -> formatHoursMins(sleepMinutes)
    }
    // Clipping comes before background, border and clickable, so all three follow the 14 dp
    // rounded corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color(0x08FFFFFF))
            .border(1.dp, SleepColors.BorderFaint, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "SLEEP TIMER",
            style = SleepTypography.eyebrow,
            color = Color(0x6BFFFFFF),
            modifier = Modifier.weight(1f),
        )
        Text(
            text = label,
            style = SleepTypography.monoMedium,
            color = SleepColors.TextPrimary,
            textAlign = TextAlign.End,
        )
    }
}

/** "1:24" countdown that ticks down to endAtMs. */
@Composable
fun rememberCountdownText(endAtMs: Long): String {
    // now is remembered without a key. When endAtMs changes, it keeps its last value until the
    // restarted effect sets it on its first pass.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on endAtMs, the loop restarts for a new end time and is cancelled when this call
    // leaves the composition.
    LaunchedEffect(endAtMs) {
        while (true) {
            now = System.currentTimeMillis()
            // The loop stops once the end time is reached, so the text settles at 0:00 and nothing
            // ticks afterward.
            if (now >= endAtMs) break
            delay(1000)
        }
    }
    // Remaining seconds are floored, and time already past endAtMs counts as zero. For example,
    // 5,025,000 ms gives 5025 s, which is h=1, m=23, s=45, shown as "1:23:45". 84,000 ms gives
    // "1:24".
    val total = ((endAtMs - now).coerceAtLeast(0L)) / 1000
    val h = total / 3600
    val m = (total / 60) % 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Turns a minute count into a short label. For example, 45 gives "45 min", 60 gives "1 hr", 120
 * gives "2 hr", 90 gives "1 hr 30 min", and 150 gives "2 hr 30 min". Zero or negative gives "Off".
 */
fun formatHoursMins(minutes: Int): String {
    if (minutes <= 0) return "Off"
    val h = minutes / 60
    val m = minutes % 60
    return when {
        h == 0 -> "$m min"
        m == 0 -> if (h == 1) "1 hr" else "$h hr"
        h == 1 -> "1 hr $m min"
        else -> "$h hr $m min"
    }
}
