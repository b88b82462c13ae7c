package com.calrono.sounds

import android.content.Intent
import android.media.AudioTrack
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(AndroidJUnit4::class)
class PlaybackServiceTest {
    private val written = LinkedBlockingQueue<Pair<AudioTrack, ShortArray>>()
    private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
        val samples = ShortArray(data.size / 2)
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples)
        written.add(track to samples)
    }
    private lateinit var service: ServiceController<PlaybackService>
    private var startId = 0

    @Before
    fun listen() = ShadowAudioTrack.addAudioDataListener(listener)

    @After
    fun stop() {
        service.destroy()
        ShadowAudioTrack.removeAudioDataListener(listener)
    }

    private fun intent(action: String, configure: Intent.() -> Unit = {}) =
        Intent(ApplicationProvider.getApplicationContext(), PlaybackService::class.java)
            .setAction("com.calrono.sounds.$action").apply(configure)

    private fun send(intent: Intent) {
        if (startId == 0) service = Robolectric.buildService(PlaybackService::class.java, intent).create()
        service.get().onStartCommand(intent, 0, ++startId)
    }

    private fun start(color: NoiseColor, volume: Float, timerMinutes: Int) = send(intent("START") {
        putExtra("color", color.name)
        putExtra("volume", volume)
        putExtra("timer_min", timerMinutes)
    })

    /** The next chunk written after the ones already queued, with the track that played it. */
    private fun nextChunk(): Pair<AudioTrack, ShortArray> {
        written.clear()
        written.poll(5, TimeUnit.SECONDS)
        return written.poll(5, TimeUnit.SECONDS)!!
    }

    /** Lag-1 autocorrelation: near 1 for brown noise, negative for violet. */
    private fun ShortArray.lagOneCorrelation(): Double {
        val x = map { it.toDouble() }
        return x.zipWithNext { a, b -> a * b }.sum() / x.sumOf { it * it }
    }

    private fun AudioTrack.volume(): Float =
        Class.forName("android.media.PlayerBase").getDeclaredField("mLeftVolume")
            .apply { isAccessible = true }.getFloat(this)

    @Test
    fun startPlaysTheColourInTheForegroundAtTheVolume() {
        start(NoiseColor.BROWN, 0.6f, 0)

        assertTrue(PlaybackService.isPlayingFlow.value)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Playing", shadowOf(notification).contentText)
        val (track, samples) = nextChunk()
        assertTrue(samples.any { it != 0.toShort() })
        assertTrue(samples.lagOneCorrelation() > 0.9)
        assertEquals(0.6f, track.volume())
        assertNull(PlaybackService.timerEndAtMsFlow.value)
    }

    @Test
    fun colourAndVolumeChangeWhilePlaying() {
        start(NoiseColor.BROWN, 0.6f, 0)

        send(intent("SET_COLOR") { putExtra("color", NoiseColor.VIOLET.name) })
        send(intent("SET_VOLUME") { putExtra("volume", 0.2f) })

        val (track, samples) = nextChunk()
        assertTrue(samples.lagOneCorrelation() < -0.3)
        assertEquals(0.2f, track.volume())
    }

    @Test
    fun timerStopsPlaybackAtItsEnd() {
        start(NoiseColor.PINK, 0.5f, 1)
        val started = PlaybackService.timerStartedAtMsFlow.value!!
        assertEquals(started + 60_000, PlaybackService.timerEndAtMsFlow.value)
        assertEquals("Playing · sleep timer on", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentText)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(PlaybackService.isPlayingFlow.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

        assertFalse(PlaybackService.isPlayingFlow.value)
        assertNull(PlaybackService.timerStartedAtMsFlow.value)
        assertNull(PlaybackService.timerEndAtMsFlow.value)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun setTimerRestartsOrCancelsTheTimer() {
        start(NoiseColor.PINK, 0.5f, 1)

        send(intent("SET_TIMER") { putExtra("timer_min", 5) })
        assertEquals(300_000L, PlaybackService.timerEndAtMsFlow.value!! - PlaybackService.timerStartedAtMsFlow.value!!)
        send(intent("SET_TIMER") { putExtra("timer_min", 0) })
        assertNull(PlaybackService.timerEndAtMsFlow.value)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        assertTrue(PlaybackService.isPlayingFlow.value)
    }

    @Test
    fun stopEndsPlaybackAndClearsTheFlows() {
        start(NoiseColor.WHITE, 0.5f, 30)

        send(intent("STOP"))

        assertFalse(PlaybackService.isPlayingFlow.value)
        assertNull(PlaybackService.timerStartedAtMsFlow.value)
        assertNull(PlaybackService.timerEndAtMsFlow.value)
        assertNull(shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }
}
