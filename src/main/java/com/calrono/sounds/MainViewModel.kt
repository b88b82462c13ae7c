/*
 * Bridges the UI and PlaybackService. Color, volume and timer minutes are loaded from Settings,
 * set immediately on user change, written back to Settings, and forwarded to the service as
 * intents while sound is playing. The playing flag and timer timestamps are read directly from
 * PlaybackService's shared flows. togglePlay either sends a stop action or starts the service in
 * the foreground with every current setting.
 */
package com.calrono.sounds

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.calrono.sounds.data.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the UI state of the sleep sounds app.
 *
 * The state comes from different sources:
 *  - Color / volume / timer: persisted via [Settings].
 *  - isPlaying / timerEndAt / timerStartedAt: the authoritative values live in
 *    [PlaybackService]; we only mirror them as StateFlows.
 */
class MainViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Built from the application context, so it does not keep an activity alive.
     */
    private val settings = Settings(app)

    /**
     * These defaults are what the UI shows until the first settings snapshot arrives.
     */
    private val _color = MutableStateFlow(NoiseColor.BROWN)
    val color: StateFlow<NoiseColor> = _color.asStateFlow()

    private val _volume = MutableStateFlow(0.45f)
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _timerMinutes = MutableStateFlow(30)
    val timerMinutes: StateFlow<Int> = _timerMinutes.asStateFlow()

    val isPlayingFlow: StateFlow<Boolean> = PlaybackService.isPlayingFlow
    val timerEndAtMsFlow: StateFlow<Long?> = PlaybackService.timerEndAtMsFlow
    val timerStartedAtMsFlow: StateFlow<Long?> = PlaybackService.timerStartedAtMsFlow

    init {
        // Mirror every persisted settings snapshot into the UI state.
        viewModelScope.launch {
            // This collection lasts for the view model's lifetime, and each snapshot overwrites
            // the local values, including values just set by a change handler.
            settings.flow.collect { s ->
                _color.value = s.color
                _volume.value = s.volume
                _timerMinutes.value = s.timerMinutes
            }
        }
    }

    // ---- Actions ----
    fun togglePlay() {
        val ctx = getApplication<Application>()
        // The choice rests on the mirrored service flag at the moment of the tap.
        if (isPlayingFlow.value) {
            // -> STOP
            val i = Intent(ctx, PlaybackService::class.java).apply {
                action = "com.calrono.sounds.STOP"
            }
            ctx.startService(i)
        } else {
            // -> START
            val i = Intent(ctx, PlaybackService::class.java).apply {
                action = "com.calrono.sounds.START"
                putExtra("color", _color.value.name)
                putExtra("volume", _volume.value)
                putExtra("timer_min", _timerMinutes.value)
            }
            // The START intent carries color, volume and timer minutes, so the service receives
            // the full configuration at once. startForegroundService obliges the service to
            // promote itself to the foreground shortly after starting.
            ContextCompat.startForegroundService(ctx, i)
        }
    }

    fun onColorChange(color: NoiseColor) {
        // Re-selecting the current color returns early, with no settings write and no intent.
        if (_color.value == color) return
        _color.value = color
        viewModelScope.launch { settings.setColor(color) }
        if (isPlayingFlow.value) sendToService("com.calrono.sounds.SET_COLOR") {
            putExtra("color", color.name)
        }
    }

    /**
     * There is no equality check, so every slider change both writes settings and, while playing,
     * sends an intent.
     */
    fun onVolumeChange(v: Float) {
        _volume.value = v
        viewModelScope.launch { settings.setVolume(v) }
        if (isPlayingFlow.value) sendToService("com.calrono.sounds.SET_VOLUME") {
            putExtra("volume", v)
        }
    }

    fun onTimerChange(minutes: Int) {
        _timerMinutes.value = minutes
        viewModelScope.launch { settings.setTimerMinutes(minutes) }
        // When nothing is playing, the new value is only stored; it reaches the service later as
        // an extra on START.
        if (isPlayingFlow.value) sendToService("com.calrono.sounds.SET_TIMER") {
            putExtra("timer_min", minutes)
        }
    }

    /**
     * Inline, so the configure lambda adds extras to the intent without creating a function
     * object.
     */
    private inline fun sendToService(action: String, configure: Intent.() -> Unit) {
        val ctx = getApplication<Application>()
        val i = Intent(ctx, PlaybackService::class.java).apply {
            this.action = action
            configure()
        }
        ctx.startService(i)
    }
}
