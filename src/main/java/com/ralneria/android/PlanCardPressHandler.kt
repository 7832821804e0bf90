package com.ralneria.android

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class PlanCardPressHandler(
    private val cardPressed: MutableState<Boolean>,
) : suspend (PressGestureScope, Offset) -> Unit {
    override suspend fun invoke(
        scope: PressGestureScope,
        offset: Offset,
    ) {
        // Keep the card in its pressed state until the press is released or cancelled
        cardPressed.value = true
        // Returns on release or cancellation alike, so the pressed flag is always cleared
        // afterwards.
        scope.tryAwaitRelease()
        cardPressed.value = false
    }
}
