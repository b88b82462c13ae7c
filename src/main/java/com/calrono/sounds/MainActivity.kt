/*
 * Sets up the Compose screen and runs an idle sequence while sound plays. After 8 s without
 * interaction the controls fade to 32% opacity, and 12 s later they disappear behind a black
 * overlay while the window drops to minimum brightness. Touches, back presses and overlay long
 * presses each bump an interaction counter, which restarts the sequence through a keyed
 * LaunchedEffect. Playback and timer state come from MainViewModel as lifecycle-aware state, and
 * the activity supplies the window-brightness callback and a notification permission request.
 */
package com.calrono.sounds

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calrono.sounds.ui.SleepColors
import com.calrono.sounds.ui.SleepSoundsTheme
import com.calrono.sounds.ui.SleepTypography
import com.calrono.sounds.ui.SpectrumScreen
import com.calrono.sounds.ui.TimerWheelSheet
import com.calrono.sounds.ui.accent
import com.calrono.sounds.ui.rememberCountdownText
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered as a field, which is before the activity is started. The callback
     * ignores the result, so a denial changes nothing here.
     */
    private val notiPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            SleepSoundsTheme {
                // Passing a method reference lets the composable tree change window brightness and
                // flags without holding the activity itself.
                AppRoot(applyDarkWindow = ::applyDarkWindow)
            }
        }
        maybeRequestNotificationPermission()
    }

    /** Dims the window to near-minimum brightness and keeps the screen on while dark; restores both otherwise. */
    fun applyDarkWindow(dark: Boolean) {
        val lp = window.attributes
        lp.screenBrightness = if (dark) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // Reassigning the attributes is what applies the new brightness. Changing lp on its own
        // does not update the window.
        window.attributes = lp
        if (dark) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once it has
        // been granted, no dialog is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notiPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * This is measured from the last interaction, or from the start of playback.
 */
private const val IDLE_TO_DIMMED_MS = 8_000L
/**
 * This is counted from the moment DIMMED is reached, so DARK arrives 20 s after the last
 * interaction.
 */
private const val DIMMED_TO_DARK_MS = 12_000L

@Composable
private fun AppRoot(applyDarkWindow: (Boolean) -> Unit) {
    // viewModel() returns the instance scoped to this activity, so the same one survives
    // recomposition and configuration changes.
    val vm: MainViewModel = viewModel()
    val color by vm.color.collectAsStateWithLifecycle()
    val volume by vm.volume.collectAsStateWithLifecycle()
    val timerMinutes by vm.timerMinutes.collectAsStateWithLifecycle()
    val isPlaying by vm.isPlayingFlow.collectAsStateWithLifecycle()
    val timerEndAtMs by vm.timerEndAtMsFlow.collectAsStateWithLifecycle()
    val timerStartedAtMs by vm.timerStartedAtMsFlow.collectAsStateWithLifecycle()

    // Tick on every interaction; restart the idle dimming sequence.
    var interactionTick by remember { mutableIntStateOf(0) }
    var idleState by remember { mutableStateOf(IdleState.ACTIVE) }
    var showTimer by remember { mutableStateOf(false) }

    // Because the effect is keyed on both values, a change to either cancels the running coroutine
    // and starts it again. For example, a touch 5 s into DIMMED cancels the pending 12 s delay,
    // sets ACTIVE, dims 8 s later and goes dark 20 s later.
    LaunchedEffect(isPlaying, interactionTick) {
        if (!isPlaying) {
            // Not playing → return to fully awake, discard any pending dim.
            idleState = IdleState.ACTIVE
            // When playback stops, the restarted effect leaves the state ACTIVE and schedules no
            // further steps.
            return@LaunchedEffect
        }
        idleState = IdleState.ACTIVE
        delay(IDLE_TO_DIMMED_MS)
        idleState = IdleState.DIMMED
        delay(DIMMED_TO_DARK_MS)
        idleState = IdleState.DARK
    }

    // This runs on every state change, so the window brightens and stops keeping the screen on as
    // soon as the state leaves DARK, including when playback stops.
    LaunchedEffect(idleState) {
        applyDarkWindow(idleState == IdleState.DARK)
    }

    // While the screen is dimmed or dark, back wakes it instead of leaving. In ACTIVE the handler
    // is disabled and back behaves normally.
    BackHandler(enabled = idleState != IdleState.ACTIVE) { interactionTick++ }

    // The 500 ms fade eases between the stage opacities. At 0 the controls are fully hidden behind
    // the dark overlay.
    val contentAlpha by animateFloatAsState(
        targetValue = when (idleState) {
            IdleState.ACTIVE -> 1f
            IdleState.DIMMED -> 0.32f
            IdleState.DARK -> 0f
        },
        animationSpec = tween(500),
        label = "contentAlpha",
    )

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(SleepColors.BgBlack)
            .pointerInput(Unit) {
                // Observes every touch on the Initial pass. In DARK the overlay
                // handles waking, so only ACTIVE / DIMMED add a tick here.
                awaitEachGesture {
                    // Listening on the Initial pass with requireUnconsumed = false lets the root
                    // see each touch before any child consumes it, so slider drags and button taps
                    // also count as interaction. The event is not consumed, so children still
                    // receive it.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // In DARK a plain touch must not wake the screen. Only the overlay's long
                    // press does that.
                    if (idleState != IdleState.DARK) interactionTick++
                }
            },
    ) {
        SpectrumScreen(
            color = color,
            volume = volume,
            sleepMinutes = timerMinutes,
            isPlaying = isPlaying,
            endAtMs = timerEndAtMs,
            totalMs = timerStartedAtMs?.let { started -> timerEndAtMs?.minus(started) },
            onColorChange = vm::onColorChange,
            onVolumeChange = vm::onVolumeChange,
            onTogglePlay = vm::togglePlay,
            onOpenTimer = { showTimer = true },
            modifier = Modifier.graphicsLayer(alpha = contentAlpha),
        )

        // In DARK idle, this overlay owns pointer events. A long press
        // wakes back to ACTIVE.
        AnimatedVisibility(
            visible = idleState == IdleState.DARK,
            enter = fadeIn(tween(800)),
            exit = fadeOut(tween(250)),
        ) {
            // Declared after SpectrumScreen in the same Box, the overlay draws on top and receives
            // touches while visible.
            DarkOverlay(
                timerEndAtMs = timerEndAtMs,
                onWake = { interactionTick++ },
            )
        }

        if (showTimer) {
            // The sheet draws above the screen. A selection goes straight to the view model, and
            // dismissing it clears the flag that shows it.
            TimerWheelSheet(
                minutesTotal = timerMinutes,
                accent = color.accent,
                onDismiss = { showTimer = false },
                onSelect = vm::onTimerChange,
            )
        }
    }
}

/**
 * Full-screen black layer for the DARK stage. It shows the remaining timer time when one is
 * running and wakes only on a long press.
 */
@Composable
private fun DarkOverlay(
    timerEndAtMs: Long?,
    onWake: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) { detectTapGestures(onLongPress = { onWake() }) },
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (timerEndAtMs != null) {
                Text(
                    text = rememberCountdownText(timerEndAtMs),
                    color = SleepColors.TextDim,
                    style = SleepTypography.monoDark,
                )
                Spacer(Modifier.height(10.dp))
            }
            Text(
                text = "HOLD TO WAKE",
                color = SleepColors.TextDim,
                style = SleepTypography.eyebrow,
            )
        }
    }
}
