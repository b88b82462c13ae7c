package com.calrono.sounds

import android.Manifest
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule(order = 0)
    val settings = ClearSettingsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheMainScreen() {
        compose.onNodeWithText("SIMPLE SLEEP SOUNDS").assertExists()
        compose.onAllNodesWithText("brown").assertCountEquals(2)
        compose.onNodeWithText("Deep · rumble").assertExists()
        listOf("white", "pink", "blue", "violet", "· ON", "PLAY", "VOLUME", "45", "SLEEP TIMER", "30 min")
            .forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun firstStartAsksForNotifications() {
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
    }
}
