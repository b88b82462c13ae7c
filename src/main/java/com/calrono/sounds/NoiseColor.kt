/*
 * Lists the five noise colors, each with a display label.
 */
package com.calrono.sounds

enum class NoiseColor(val label: String) {
    WHITE("White"),
    PINK("Pink"),
    BROWN("Brown"),
    BLUE("Blue"),
    VIOLET("Violet")
}
