/*
 * Fades a plan card in by animating the shared alpha Animatable from its current value to 1 over
 * 280 ms, suspending until done.
 */
package com.ralneria.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class PlanCardEntranceAlpha(
    private val entranceAlpha: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entranceAlpha.animateTo(1f, tween(280))
    }
}
