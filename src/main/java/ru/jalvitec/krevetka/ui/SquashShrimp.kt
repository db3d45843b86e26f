/*
 * Suspends until squash settles at 1; a stiffness of 200 with damping 0.2 makes the return slow
 * and bouncy.
 */
package ru.jalvitec.krevetka.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

/** Squash — мгновенно до 1.28, затем пружиной обратно к 1. */
internal suspend fun squashShrimp(squash: Animatable<Float, AnimationVector1D>) {
    // The snap stops any running squash animation, so each call restarts from 1.28.
    squash.snapTo(1.28f)
    squash.animateTo(1f, spring(dampingRatio = 0.2f, stiffness = 200f))
}
