package com.ralneria.android

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralneria.android.promotion.LicenseSummary

/**
 * Holds the nineteen values ralneRiaListItems needs besides its LazyListScope. This lets the list
 * content be handed over as a one-argument function. The states are passed as State objects, not
 * read values, so whatever ralneRiaListItems reads comes from the time it runs.
 */
internal class RalneRiaListItemsLambda(
    private val header: (Any?, Any?) -> Unit,
    private val state: RalneRiaState,
    private val isPlaying: Boolean,
    private val authorizationBusy: Boolean,
    private val volume: State<*>,
    private val muted: State<*>,
    private val signedIn: Boolean,
    private val playbackMode: State<*>,
    private val license: LicenseSummary,
    private val freeTrialExpiresAt: Long?,
    private val activitySession: Boolean,
    private val channelMode: State<*>,
    private val viewModel: RalneRiaViewModel,
    private val acquisitionMode: State<*>,
    private val onResume: () -> Unit,
    private val elapsed: MutableLongState,
    private val meter: State<*>,
    private val showDiagnostics: State<*>,
    private val track: MutableState<TrackSummary?>
) : Function1<Any, Any> {
    /**
     * scope must be a LazyListScope, or the cast throws. Argument order must match ralneRiaListItems
     * exactly, because several neighbours share a type and would not be caught if swapped.
     */
    override fun invoke(
        scope: Any
    ): Any = ralneRiaListItems(
        header,
        state,
        isPlaying,
        authorizationBusy,
        volume,
        muted,
        signedIn,
        playbackMode,
        license,
        freeTrialExpiresAt,
        activitySession,
        channelMode,
        viewModel,
        acquisitionMode,
        onResume,
        elapsed,
        meter,
        showDiagnostics,
        track,
        scope as LazyListScope
    )
}
