/*
 * Springs both drag offsets back to zero at the same time and suspends until both settle.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Возврат смещения креветки к нулю пружиной, по обеим осям параллельно. */
internal suspend fun CoroutineScope.snapBackShrimp(
    dragX: Animatable<Float, AnimationVector1D>,
    dragY: Animatable<Float, AnimationVector1D>,
) {
    // Each axis runs in its own child coroutine, and joinAll resumes the caller only after the
    // slower axis stops.
    joinAll(
        launch {
            // A damping ratio of 0.2 is below 1, so the offset overshoots zero and oscillates
            // before it rests.
            dragX.animateTo(0f, spring(dampingRatio = 0.2f))
        },
        launch {
            dragY.animateTo(0f, spring(dampingRatio = 0.2f))
        },
    )
}
