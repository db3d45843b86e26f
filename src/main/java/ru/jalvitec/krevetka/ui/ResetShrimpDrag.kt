/*
 * Eases the shrimp's drag offsets back to zero, moving along X first and then along Y.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** Плавно возвращает смещение креветки к исходной позиции (`0, 0`). */
private suspend fun resetShrimpDrag(
    dragX: Animatable<Float, AnimationVector1D>,
    dragY: Animatable<Float, AnimationVector1D>,
) {
    dragX.animateTo(0f)
    // Starts only once the X animation ends, because animateTo suspends until it finishes or is
    // cancelled.
    dragY.animateTo(0f)
}
