package com.calrono.sounds.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
private fun DragHandle() {
    // Private pill-shaped grab bar; the vertical padding gives 40dp total height around a 4dp bar,
    // making the sheet top easier to hit.
    Box(
        modifier = Modifier
            .padding(vertical = 18.dp)
            .size(width = 36.dp, height = 4.dp)
            .clip(CircleShape)
            .background(Color(0x33FFFFFF)),
    )
}
