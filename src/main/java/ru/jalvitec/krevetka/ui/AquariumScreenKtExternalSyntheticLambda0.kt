package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope
import ru.jalvitec.krevetka.data.Mood

/**
 * Holds the five captured values and forwards them, with the layer scope, to
 * aquariumGraphicsLayer$lambda$0 on every invoke.
 */
class AquariumScreenKtExternalSyntheticLambda0(
    private val flag: Boolean,
    private val value: Long,
    private val animatable: Animatable<Float, AnimationVector1D>,
    private val mood: Mood,
    private val state: State<*>,
) : Function1<GraphicsLayerScope, Unit> {

    override fun invoke(scope: GraphicsLayerScope): Unit {
        return `aquariumGraphicsLayer$lambda$0`(flag, value, animatable, mood, state, scope)
    }
}
