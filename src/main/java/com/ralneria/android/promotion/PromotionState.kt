package com.ralneria.android.promotion

/**
 * What the promotion centre shows: the login form, a loading screen, an error, or the data.
 */
sealed interface PromotionState {
    /**
     * This is not an Error: it means there is no sign-in, so the login form is shown.
     */
    data object SignedOut : PromotionState

    data object Loading : PromotionState

    data class Error(val message: String) : PromotionState

    data class Ready(val data: PromotionData) : PromotionState
}
