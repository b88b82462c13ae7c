package com.calrono.sounds

import android.content.Context
import android.os.Looper
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** The app's one settings DataStore, which Settings.kt keeps private. */
@Suppress("UNCHECKED_CAST")
fun settingsStore(context: Context = ApplicationProvider.getApplicationContext()): DataStore<Preferences> =
    Class.forName("com.calrono.sounds.data.SettingsKt")
        .getDeclaredMethod("getSettingsDataStore", Context::class.java)
        .apply { isAccessible = true }
        .invoke(null, context) as DataStore<Preferences>

/** Empties the stored settings before the app starts, as on a first launch. */
class ClearSettingsRule : ExternalResource() {
    override fun before() {
        runBlocking { settingsStore().updateData { it.toMutablePreferences().apply { clear() } } }
    }
}

/** Runs the main looper until [condition] holds, for work that ends on another thread (DataStore). */
fun waitUntil(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 5_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}
