package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

/**
 * Применяет к текущему смещению креветки дельту перетаскивания и обрезает
 * результат в пределах [maxPull] по каждой оси.
 */
private suspend fun applyShrimpDrag(
    dragX: Animatable<Float, AnimationVector1D>,
    delta: Offset,
    maxPull: Float,
    dragY: Animatable<Float, AnimationVector1D>,
) {
    // Each axis is clamped on its own: maxPull 100, value 90 and delta 30 snap to 100. A negative
    // maxPull makes coerceIn throw.
    dragX.snapTo((dragX.value + delta.x).coerceIn(-maxPull, maxPull))
    dragY.snapTo((dragY.value + delta.y).coerceIn(-maxPull, maxPull))
}
