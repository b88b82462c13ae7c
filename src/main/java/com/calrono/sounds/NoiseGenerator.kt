package com.calrono.sounds

import kotlin.math.tanh
import kotlin.random.Random

/**
 * Generates white / pink / brown / blue / violet noise on demand.
 *
 * Each instance holds the per-color filter state, which carries over between
 * calls to [fill]; white is re-rolled per sample.
 */
class NoiseGenerator(private val color: NoiseColor) {

    private val rng = Random.Default

    // Pink noise filter state.
    private var pinkB0 = 0.0; private var pinkB1 = 0.0; private var pinkB2 = 0.0
    private var pinkB3 = 0.0; private var pinkB4 = 0.0; private var pinkB5 = 0.0
    private var pinkB6 = 0.0

    // Brown: simple leaky integrator.
    private var brown = 0.0

    // Blue and violet derive from the finite difference of white noise. Keep the
    // raw white samples from the previous one and two samples.
    private var prevWhite1 = 0.0
    private var prevWhite2 = 0.0

    /** Fill [buffer] with 16-bit samples for the configured color. */
    fun fill(buffer: ShortArray) {
        for (i in buffer.indices) {
            val v = when (color) {
                // Scaled to 0.7 to leave headroom below full scale.
                NoiseColor.WHITE -> nextWhite() * 0.7
                NoiseColor.PINK -> nextPink()
                NoiseColor.BROWN -> nextBrown()
                NoiseColor.BLUE -> nextBlue()
                NoiseColor.VIOLET -> nextViolet()
            }
            // Clamp + scale to 16-bit.
            buffer[i] = (v.coerceIn(-1.0, 1.0) * Short.MAX_VALUE).toInt().toShort()
        }
    }

    private fun nextWhite(): Double = rng.nextDouble(-1.0, 1.0)

    private fun nextPink(): Double {
        val white = nextWhite()
        // Six one-pole filters with staggered decay rates are summed to approximate a 1/f
        // spectrum.
        pinkB0 = 0.99886 * pinkB0 + white * 0.0555179
        pinkB1 = 0.99332 * pinkB1 + white * 0.0750759
        pinkB2 = 0.96900 * pinkB2 + white * 0.1538520
        pinkB3 = 0.86650 * pinkB3 + white * 0.3104856
        pinkB4 = 0.55000 * pinkB4 + white * 0.5329522
        pinkB5 = -0.7616 * pinkB5 - white * 0.0168980
        val pink = pinkB0 + pinkB1 + pinkB2 + pinkB3 + pinkB4 + pinkB5 + pinkB6 + white * 0.5362
        // pinkB6 is updated after the sum, so each sample uses the previous sample's value.
        pinkB6 = white * 0.115926
        return pink * 0.22
    }

    private fun nextBrown(): Double {
        val white = nextWhite()
        // The 0.997 leak pulls the sum back toward zero; without it the random walk would drift to
        // the clamp.
        brown = brown * 0.997 + white * 0.03
        return brown * 1.8
    }

    private fun nextBlue(): Double {
        val white = nextWhite()
        // The first difference of white noise boosts high frequencies; the first sample
        // differences against 0.
        val blue = white - prevWhite1
        prevWhite1 = white
        return blue * 0.6
    }

    private fun nextViolet(): Double {
        val white = nextWhite()
        // The second difference; with inputs in ±1 its range is ±4, hence the tanh that follows.
        val violet = white - 2.0 * prevWhite1 + prevWhite2
        prevWhite2 = prevWhite1
        prevWhite1 = white
        // tanh keeps the strong second difference bounded without extra branches.
        return tanh(violet * 0.7)
    }
}
