package com.calrono.sounds

/**
 * Three idle stages of the main screen while playing: awake, dimmed, then dark.
 */
enum class IdleState { ACTIVE, DIMMED, DARK }
