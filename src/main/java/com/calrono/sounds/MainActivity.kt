package com.calrono.sounds

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.calrono.sounds.ui.SleepSoundsTheme

class MainActivity : ComponentActivity() {

    /**
     * The launcher is registered at construction, before the activity is created, because it
     * cannot be registered later.
     */
    private val notiPermLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* result ignored */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so edge-to-edge is in place before any content is attached.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)

        setContent {
            SleepSoundsTheme {
                AppRoot(onDarkMode = ::applyDarkWindow)
            }
        }
        maybeRequestNotificationPermission()
    }

    /** Dims the window to near-minimum brightness and keeps the screen on while dark; restores both otherwise. */
    fun applyDarkWindow(dark: Boolean) {
        val lp = window.attributes
        // 0.01 is a brightness fraction in 0..1, so the window dims almost fully;
        // BRIGHTNESS_OVERRIDE_NONE hands control back to the system setting.
        lp.screenBrightness = if (dark) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes object must be assigned back to the window for the change to take effect.
        window.attributes = lp
        if (dark) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun maybeRequestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (Tiramisu); older devices
        // grant it implicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notiPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
