package com.calrono.sounds

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrono.sounds.data.Settings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {
    @get:Rule
    val cleared = ClearSettingsRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val settings = Settings(app)

    private fun stored() = runBlocking { settings.flow.first() }

    @Test
    fun storedSettingsComeBackInANewViewModel() {
        runBlocking {
            settings.setColor(NoiseColor.VIOLET)
            settings.setVolume(0.7f)
            settings.setTimerMinutes(85)
        }

        val vm = MainViewModel(app)
        waitUntil { vm.timerMinutes.value == 85 }

        assertEquals(NoiseColor.VIOLET, vm.color.value)
        assertEquals(0.7f, vm.volume.value)
        assertEquals(85, vm.timerMinutes.value)
    }

    @Test
    fun emptyOrUnknownValuesReadAsDefaults() {
        assertEquals(Settings.Snapshot(NoiseColor.BROWN, 0.45f, 30), stored())

        runBlocking { settingsStore().edit { it[stringPreferencesKey("color")] = "MAUVE" } }

        assertEquals(NoiseColor.BROWN, stored().color)
    }

    @Test
    fun volumeAndTimerAreClampedWhenStored() {
        runBlocking { settings.setVolume(1.3f); settings.setTimerMinutes(1000) }
        assertEquals(1f, stored().volume)
        assertEquals(720, stored().timerMinutes)
    }
}
