/*
 * Persists the noise color, volume and timer length in a Preferences DataStore and exposes them as
 * one stream. Each setter writes one key, clamping numbers first, and the flow fills absent keys
 * with brown, 0.45 and 30 minutes.
 */
package com.calrono.sounds.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.calrono.sounds.NoiseColor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Declared at top level so every Settings instance shares one DataStore for this file name.
 */
private val Context.settingsDataStore by preferencesDataStore(name = "sleep_settings")

class Settings(private val context: Context) {

    data class Snapshot(
        val color: NoiseColor,
        val volume: Float,
        val timerMinutes: Int,
    )

    internal object Keys {
        val Color = stringPreferencesKey("color")
        val Volume = floatPreferencesKey("volume")
        val TimerMinutes = intPreferencesKey("timer_minutes")
    }

    // Emits a new Snapshot each time any stored key changes.
    val flow: Flow<Snapshot> = context.settingsDataStore.data.map { snapshotOf(it) }

    suspend fun setColor(color: NoiseColor) {
        // Stored by enum name, so a renamed constant later reads back as brown.
        context.settingsDataStore.edit { it[Keys.Color] = color.name }
    }

    suspend fun setVolume(volume: Float) {
        // Clamped to 0..1, so 1.3 is saved as 1.0.
        context.settingsDataStore.edit { it[Keys.Volume] = volume.coerceIn(0f, 1f) }
    }

    suspend fun setTimerMinutes(minutes: Int) {
        // Clamped to 0..720, so 900 is saved as 720 and negatives as 0.
        context.settingsDataStore.edit { it[Keys.TimerMinutes] = minutes.coerceIn(0, 720) }
    }

    // An unknown stored color name falls back to brown.
    private fun snapshotOf(prefs: Preferences): Snapshot = Snapshot(
        color = prefs[Keys.Color]?.let { runCatching { NoiseColor.valueOf(it) }.getOrNull() }
            ?: NoiseColor.BROWN,
        volume = prefs[Keys.Volume] ?: 0.45f,
        timerMinutes = prefs[Keys.TimerMinutes] ?: 30,
    )
}
