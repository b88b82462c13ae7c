/*
 * Shows a bottom sheet where the user picks a stop-after duration on two snapping wheels: hours
 * 0–12 and minutes 0–55 in steps of 5. The incoming total is split into a starting hour and
 * minute, which seed both the local state and each wheel's scroll position. Each wheel watches its
 * first visible index and writes the matching value back into that state, and an effect keyed on
 * the pair reports each change to the caller as total minutes. Off resets the state and scrolls
 * both wheels to the top, while Done only dismisses.
 */
package com.calrono.sounds.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * A 36×4dp pill in white at low alpha, with 18dp of space above and below.
 */
@Composable
private fun DragHandle() {
    Box(
        modifier = Modifier
            .padding(vertical = 18.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(CircleShape)
            .background(Color(0x33FFFFFF)),
    )
}

/**
 * Hours index equals its value; the minutes list has 12 entries, where index i means 5 × i
 * minutes, so index 7 is 35.
 */
private val HOURS_VALUES = (0..12).toList()
private val MINUTES_VALUES = (0..55 step 5).toList()

// 5 visible rows so the settled selection is flanked by two rows
// above and below.
private const val VISIBLE_ROWS = 5
/**
 * The same height sizes each row and the selection band, so the band covers exactly one row.
 */
private val ROW_HEIGHT = 44.dp
private val WHEEL_WIDTH = 88.dp

/**
 * "Stop playing after" two-wheel (HR / MIN) picker inside a
 * ModalBottomSheet. The selection updates live as the wheels move so the
 * caller's running total reflects every change. `0 hr 0 min` is "off".
 */
@Composable
fun TimerWheelSheet(
    minutesTotal: Int,
    accent: Color,
    onDismiss: () -> Unit,
    onSelect: (Int) -> Unit,
) {
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()

    // Recomputed whenever minutesTotal changes, while hours and minutes are remembered without a
    // key and keep their values; the effect below compares against the latest initial.
    val initial = remember(minutesTotal) { decompose(minutesTotal) }
    var hours by remember { mutableIntStateOf(initial.first) }
    var minutes by remember { mutableIntStateOf(initial.second) }

    // For 95 minutes, decompose gives (1, 35), so the hour wheel starts at index 1 and the minute
    // wheel at minutesIndex(35) = 7.
    val hourState = rememberLazyListState(initialFirstVisibleItemIndex = initial.first)
    val minuteState = rememberLazyListState(
        initialFirstVisibleItemIndex = minutesIndex(initial.second),
    )

    // Restarts on each change of hours or minutes. On the first run both equal initial, so opening
    // the sheet reports nothing. Turning the minutes from 35 to 40 with 1 hour reports 100.
    LaunchedEffect(hours, minutes) {
        if (hours != initial.first || minutes != initial.second) {
            onSelect(hours * 60 + minutes)
        }
    }

    // The custom dragHandle replaces the default one, and zero contentWindowInsets keeps the sheet
    // from padding its content for system bars.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = SleepColors.SurfaceSheet,
        dragHandle = {
            Box(
                modifier = Modifier
                    .padding(top = 10.dp, bottom = 6.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(Color(0x33FFFFFF)),
            )
        },
        contentWindowInsets = { WindowInsets(0, 0, 0, 0) },
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 22.dp)
                .padding(bottom = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = "STOP PLAYING AFTER",
                style = SleepTypography.eyebrow.copy(letterSpacing = 3.sp),
                color = Color(0x6BFFFFFF),
            )
            Spacer(Modifier.height(8.dp))
            // A zero total reads as "never", which is the state the Off button returns to.
            val totalMin = hours * 60 + minutes
            val summary = if (totalMin == 0) "never" else formatHoursMins(totalMin)
            Text(
                text = summary,
                style = SleepTypography.rowLabel.copy(fontSize = 22.sp),
                color = SleepColors.TextPrimary,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))

            // The band is drawn after the Row, so it tints the rows beneath it. Centred in a box
            // five rows tall, it sits over the third row, the slot that the wheels' content
            // padding lines up with the first visible item.
            Box(contentAlignment = Alignment.Center) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // onSelected receives a clamped index, which is mapped back to a value here.
                    Wheel(
                        values = HOURS_VALUES,
                        unitLabel = "HR",
                        state = hourState,
                        accent = accent,
                        onSelected = { hours = HOURS_VALUES[it] },
                    )
                    Wheel(
                        values = MINUTES_VALUES,
                        unitLabel = "MIN",
                        state = minuteState,
                        accent = accent,
                        onSelected = { minutes = MINUTES_VALUES[it] },
                    )
                }
                // Accent-tinted selection band wrapping the centred row.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(ROW_HEIGHT)
                        .clip(RoundedCornerShape(8.dp))
                        .background(accent.copy(alpha = 0.08f))
                        .border(1.dp, accent.copy(alpha = 0.33f), RoundedCornerShape(8.dp)),
                )
            }

            Spacer(Modifier.height(22.dp))

            // Off sets the state first, so the summary and onSelect update at once, then scrolls.
            // The scroll makes each wheel report index 0, whose value 0 is already set, so the
            // state does not change again.
            FooterButtons(
                accent = accent,
                // The wheels turn back to 0 too, so a later turn of either one adds to what they show.
                onOff = {
                    hours = 0; minutes = 0
                    scope.launch { hourState.scrollToItem(0); minuteState.scrollToItem(0) }
                },
                onDone = onDismiss,
            )
        }
    }
}

@Composable
private fun Wheel(
    values: List<Int>,
    unitLabel: String,
    state: LazyListState,
    accent: Color,
    onSelected: (Int) -> Unit,
) {
    val view = LocalView.current
    // Derived so the rows recompose only when the index changes, not on every scrolled pixel.
    val selectedIndex by remember {
        derivedStateOf { state.firstVisibleItemIndex }
    }

    // Detect centre changes while scrolling, fire a tick haptic and report
    // the new index.
    LaunchedEffect(state) {
        // snapshotFlow emits the current index as soon as collection starts, so opening the sheet
        // also ticks once per wheel and re-reports the starting value, which leaves hours and
        // minutes unchanged.
        snapshotFlow { state.firstVisibleItemIndex }
            .distinctUntilChanged()
            .collect { idx ->
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // Clamped to the list's indices so the caller's values[it] lookup cannot go out of
                // range.
                onSelected(idx.coerceIn(values.indices))
            }
    }

    // 44dp × 5 rows makes the wheel 220dp tall, and VISIBLE_ROWS / 2 = 2 rows (88dp) of padding at
    // each end lets the first and last items reach the middle slot. The first visible index is
    // therefore the centred row, and snap flinging settles on row boundaries.
    LazyColumn(
        state = state,
        modifier = Modifier
            .width(WHEEL_WIDTH)
            .height(ROW_HEIGHT * VISIBLE_ROWS)
            .verticalEdgeFade(),
        contentPadding = PaddingValues(vertical = ROW_HEIGHT * (VISIBLE_ROWS / 2)),
        flingBehavior = rememberSnapFlingBehavior(state),
    ) {
        // Highlight follows the centred index, not the value, which works because each index maps
        // to exactly one value.
        itemsIndexed(values) { index, v ->
            WheelRow(
                value = v,
                unitLabel = unitLabel,
                isSelected = index == selectedIndex,
                accent = accent,
            )
        }
    }
}

@Composable
private fun WheelRow(
    value: Int,
    unitLabel: String,
    isSelected: Boolean,
    accent: Color,
) {
    Row(
        modifier = Modifier
            .height(ROW_HEIGHT)
            .width(WHEEL_WIDTH),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // The number is right-aligned in a fixed 28dp box, so one- and two-digit values end at the
        // same spot before the unit label.
        Text(
            text = "%d".format(value),
            style = SleepTypography.monoMedium.copy(fontSize = if (isSelected) 22.sp else 18.sp),
            color = if (isSelected) SleepColors.TextPrimary else SleepColors.TextMuted,
            textAlign = TextAlign.End,
            modifier = Modifier.width(28.dp),
        )
        Spacer(Modifier.width(6.dp))
        Text(
            text = unitLabel,
            style = SleepTypography.eyebrow,
            color = SleepColors.TextMuted,
        )
    }
}

/**
 * Weights of 1 and 2 give Off one third of the row and Done two thirds.
 */
@Composable
private fun FooterButtons(
    accent: Color,
    onOff: () -> Unit,
    onDone: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(SleepColors.SurfaceRowActive)
                .clickable(onClick = onOff),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Off",
                style = SleepTypography.monoMedium.copy(fontSize = 14.sp),
                color = Color(0xB3FFFFFF),
            )
        }
        Box(
            modifier = Modifier
                .weight(2f)
                .height(48.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(accent.copy(alpha = 0.22f).compositeOver(SleepColors.SurfaceSheet))
                .border(1.dp, accent.copy(alpha = 0.55f), RoundedCornerShape(14.dp))
                .clickable(onClick = onDone),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = "Done",
                style = SleepTypography.monoMedium.copy(fontSize = 14.sp),
                color = SleepColors.TextPrimary,
            )
        }
    }
}

/**
 * Fade the top and bottom of the wheel so the peeking rows blend into the
 * sheet surface.
 */
private fun Modifier.verticalEdgeFade(): Modifier = this.drawWithContent {
    // Content is drawn first so the gradients paint over the rows. For the 220dp wheel, band is
    // 48.4dp, about one row at each edge, fading to SurfaceSheet; the fade only blends in while
    // that matches the sheet's container colour.
    drawContent()
    val band = size.height * 0.22f
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(SleepColors.SurfaceSheet, Color.Transparent),
            startY = 0f,
            endY = band,
        ),
        topLeft = Offset.Zero,
        size = Size(size.width, band),
    )
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(Color.Transparent, SleepColors.SurfaceSheet),
            startY = size.height - band,
            endY = size.height,
        ),
        topLeft = Offset(0f, size.height - band),
        size = Size(size.width, band),
    )
}

/**
 * Clamps to the wheels' range, 0 to 775 minutes, then rounds the minutes down to a multiple of 5.
 * For example, 97 gives (1, 35), 900 gives (12, 55) and −10 gives (0, 0).
 */
private fun decompose(minutesTotal: Int): Pair<Int, Int> {
    val clamped = minutesTotal.coerceIn(0, 12 * 60 + 55)
    val h = (clamped / 60).coerceIn(0, 12)
    val m = (clamped % 60) / 5 * 5
    return h to m
}

/**
 * indexOf returns −1 for a value not on the wheel, and that falls back to index 0; values from
 * decompose are always multiples of 5 in 0–55, so they are always found.
 */
private fun minutesIndex(minutes: Int): Int =
    MINUTES_VALUES.indexOf(minutes).coerceAtLeast(0)
