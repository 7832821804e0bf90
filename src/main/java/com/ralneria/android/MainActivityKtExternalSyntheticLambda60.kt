package com.ralneria.android

import androidx.compose.runtime.Composer

import com.ralneria.android.account.ServerAccountState

/**
 * Freezes the twenty-two arguments of ralneRiaContent, including both changed values, so the content
 * can be invoked later with just a Composer and an Int.
 */
internal class MainActivityKtExternalSyntheticLambda60(
    private val audioState: RalneRiaState,
    private val serverAccount: ServerAccountState,
    private val isEnabled: Boolean,
    private val title: String,
    private val items: List<*>,
    private val extraItems: List<*>,
    private val subtitle: String,
    private val isLoading: Boolean,
    private val onClick: () -> Unit,
    private val onDismiss: () -> Unit,
    private val onSelect: (Any?, Any?, Any?) -> Unit,
    private val onClose: () -> Unit,
    private val hasError: Boolean,
    private val isPlaying: Boolean,
    private val onConfirm: () -> Unit,
    private val onRetry: (Any?) -> Unit,
    private val onPrimary: (Any?, Any?) -> Unit,
    private val onSecondary: (Any?, Any?) -> Unit,
    private val onBack: () -> Unit,
    private val tag: String,
    private val changed: Int,
    private val changed1: Int
) : Function2<Any, Any, Any> {
    /**
     * p1 must be a Composer and p2 an Int. Position matters here because many parameters share
     * types: three String slots, two List slots and several () -> Unit callbacks, which a reorder
     * would silently mix up.
     */
    override fun invoke(
        p1: Any,
        p2: Any
    ): Any = ralneRiaContent(
        audioState,
        serverAccount,
        isEnabled,
        title,
        items,
        extraItems,
        subtitle,
        isLoading,
        onClick,
        onDismiss,
        onSelect,
        onClose,
        hasError,
        isPlaying,
        onConfirm,
        onRetry,
        onPrimary,
        onSecondary,
        onBack,
        tag,
        changed,
        changed1,
        p1 as Composer,
        p2 as Int
    )
}
