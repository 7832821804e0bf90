/*
 * Slides a plan card into place by animating the shared offset Animatable to 0 over 280 ms with
 * fast-out-slow-in easing, suspending until it finishes or is cancelled.
 */
package com.ralneria.android

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope

internal class PlanCardEntranceOffset(
    private val entranceOffset: Animatable<Float, AnimationVector1D>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        entranceOffset.animateTo(0f, tween(280, easing = FastOutSlowInEasing))
    }
}
