/*
 * Plays one shrimp throw: progress runs from 0 to 1, onLaunch reports target and power, and after
 * a short pause the drag offsets, progress and flight are reset, in that order.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Анимирует полёт креветки, сообщает о запуске и затем сбрасывает состояние. */
internal suspend fun flingShrimp(
    progress: Animatable<Float, AnimationVector1D>,
    onLaunch: (Int, Float) -> Unit,
    target: Int,
    power: Float,
    dragX: Animatable<Float, AnimationVector1D>,
    dragY: Animatable<Float, AnimationVector1D>,
    flight: MutableState<Flight?>,
) {
    progress.snapTo(0f)
    // Linear easing keeps progress in step with time, so it reads 0.5 at 425 ms.
    progress.animateTo(
        1f,
        tween(
            durationMillis = 850,
            easing = LinearEasing,
        ),
    )
    // This runs only if the animation completes; a cancellation during it skips both the launch
    // and the reset.
    onLaunch(target, power)
    delay(150)
    dragX.snapTo(0f)
    dragY.snapTo(0f)
    progress.snapTo(0f)
    flight.value = null
}
