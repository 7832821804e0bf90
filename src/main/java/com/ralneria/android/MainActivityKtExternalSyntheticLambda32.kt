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
internal class MainActivityKtExternalSyntheticLambda32(
    private val content: (Any?, Any?) -> Unit,
    private val audioState: RalneRiaState,
    private val showA: Boolean,
    private val showB: Boolean,
    private val stateA: State<*>,
    private val stateB: State<*>,
    private val flagC: Boolean,
    private val stateC: State<*>,
    private val license: LicenseSummary,
    private val timestamp: Long?,
    private val flagD: Boolean,
    private val stateD: State<*>,
    private val viewModel: RalneRiaViewModel,
    private val stateE: State<*>,
    private val onDismiss: () -> Unit,
    private val elapsed: MutableLongState,
    private val stateF: State<*>,
    private val stateG: State<*>,
    private val selectedState: MutableState<TrackSummary?>
) : Function1<Any, Any> {
    /**
     * p1 must be a LazyListScope, or the cast throws. Argument order must match ralneRiaListItems
     * exactly, because several neighbours share a type and would not be caught if swapped.
     */
    override fun invoke(
        p1: Any
    ): Any = ralneRiaListItems(
        content,
        audioState,
        showA,
        showB,
        stateA,
        stateB,
        flagC,
        stateC,
        license,
        timestamp,
        flagD,
        stateD,
        viewModel,
        stateE,
        onDismiss,
        elapsed,
        stateF,
        stateG,
        selectedState,
        p1 as LazyListScope
    )
}
