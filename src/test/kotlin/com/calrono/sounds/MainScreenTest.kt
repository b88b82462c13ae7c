package com.calrono.sounds

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.WindowManager.LayoutParams
import androidx.compose.ui.platform.InspectableValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.calrono.sounds.data.Settings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class MainScreenTest {
    @get:Rule(order = 0)
    val settings = ClearSettingsRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var service: ServiceController<PlaybackService>? = null
    private val countdown = SemanticsMatcher("shows a countdown") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { Regex("\\d+:\\d\\d").matches(it.text) }
    }

    @After
    fun stopService() {
        service?.destroy()
    }

    /** Runs the intent that the app last sent to PlaybackService, as Android would. */
    private fun runServiceIntent(): Intent {
        compose.waitForIdle()
        val intent = shadowOf(app).nextStartedService
        service = service ?: Robolectric.buildService(PlaybackService::class.java, intent).create()
        service!!.get().onStartCommand(intent, 0, 1)
        return intent
    }

    private fun stored() = runBlocking { Settings(app).flow.first() }

    private fun press(text: String) = compose.onNodeWithText(text).performClick()

    /** The alpha of the outermost graphics layer above the wordmark: the content's dimming. */
    private fun contentAlpha(): Float =
        generateSequence(compose.onNodeWithText("SIMPLE SLEEP SOUNDS").fetchSemanticsNode().layoutInfo) { it.parentInfo }
            .flatMap { it.getModifierInfo() }
            .mapNotNull { it.modifier as? InspectableValue }
            .mapNotNull { m -> m.inspectableElements.firstOrNull { it.name == "alpha" }?.value as? Float }
            .last()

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

    @Test
    fun grantedNotificationsAreNotAskedFor() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun ringPlaysAndStops() {
        press("PLAY")
        val start = runServiceIntent()
        assertEquals("com.calrono.sounds.START", start.action)
        assertEquals("BROWN", start.getStringExtra("color"))
        assertEquals(0.45f, start.getFloatExtra("volume", 0f))
        assertEquals(30, start.getIntExtra("timer_min", 0))
        compose.onNodeWithText("STOP").assertExists()
        // The ring and the SLEEP TIMER button both count down the 30 minutes.
        compose.onAllNodes(countdown).assertCountEquals(2)

        press("STOP")
        assertEquals("com.calrono.sounds.STOP", runServiceIntent().action)
        compose.onNodeWithText("PLAY").assertExists()
        compose.onAllNodes(countdown).assertCountEquals(0)
    }

    @Test
    fun choosingAColourSelectsAndStoresIt() {
        press("pink")

        compose.onAllNodesWithText("pink").assertCountEquals(2)
        compose.onNodeWithText("Balanced · most popular").assertExists()
        compose.onNode(hasClickAction() and hasText("pink")).assert(hasText("· ON"))
        compose.waitUntil { stored().color == NoiseColor.PINK }
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun changesWhilePlayingReachTheService() {
        press("PLAY")
        runServiceIntent()

        compose.onNode(hasClickAction() and hasText("brown")).performClick()
        assertNull(shadowOf(app).nextStartedService)
        press("violet")
        assertEquals("VIOLET", runServiceIntent().getStringExtra("color"))
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.2f) }
        assertEquals(0.2f, runServiceIntent().getFloatExtra("volume", 0f))
        press("SLEEP TIMER")
        press("Off")
        assertEquals(0, runServiceIntent().getIntExtra("timer_min", -1))
    }

    @Test
    fun volumeShowsItsPercentAndIsStored() {
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }

        compose.onNodeWithText("80").assertExists()
        compose.waitUntil { stored().volume == 0.8f }
    }

    @Test
    fun timerSheetSetsTheMinutes() {
        press("SLEEP TIMER")
        compose.onNodeWithText("STOP PLAYING AFTER").assertExists()

        val hourWheel = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        hourWheel.performScrollToIndex(1)
        compose.onAllNodesWithText("1 hr 30 min").assertCountEquals(2)
        press("Off")
        compose.onNodeWithText("never").assertExists()
        // Off turns the wheels back to 0, so one hour on the hour wheel reads as 1 hr.
        hourWheel.performScrollToIndex(1)
        compose.onAllNodesWithText("1 hr").assertCountEquals(2)
        press("Off")
        press("Done")

        compose.onNodeWithText("STOP PLAYING AFTER").assertDoesNotExist()
        compose.onNodeWithText("Off").assertExists()
        compose.waitUntil { stored().timerMinutes == 0 }
    }

    @Test
    fun idleScreenDimsThenGoesDarkUntilWoken() {
        press("PLAY")
        runServiceIntent()
        compose.mainClock.autoAdvance = false
        val window = compose.activity.window

        compose.mainClock.advanceTimeBy(7_000)
        assertEquals(1f, contentAlpha())
        compose.mainClock.advanceTimeBy(2_000)
        assertEquals(0.32f, contentAlpha())
        compose.onNodeWithText("HOLD TO WAKE").assertDoesNotExist()
        compose.mainClock.advanceTimeBy(12_000)
        compose.onNodeWithText("HOLD TO WAKE").assertExists()
        compose.onAllNodes(countdown).assertCountEquals(3)
        assertEquals(0.01f, window.attributes.screenBrightness)
        assertEquals(LayoutParams.FLAG_KEEP_SCREEN_ON, window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)

        compose.onNodeWithText("HOLD TO WAKE").performTouchInput { longClick() }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("HOLD TO WAKE").assertDoesNotExist()
        assertEquals(1f, contentAlpha())
        assertEquals(LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.attributes.screenBrightness)
        assertEquals(0, window.attributes.flags and LayoutParams.FLAG_KEEP_SCREEN_ON)

        compose.mainClock.advanceTimeBy(9_000)
        assertEquals(0.32f, contentAlpha())
        compose.activity.onBackPressedDispatcher.onBackPressed()
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(1f, contentAlpha())
    }
}
