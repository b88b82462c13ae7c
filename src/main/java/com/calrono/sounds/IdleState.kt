package com.calrono.sounds

/**
 * Three idle stages; the shown code does not use them.
 */
enum class IdleState { ACTIVE, DIMMED, DARK }
