/*
 * Enumerates the two promotion modules; ordinal follows the declaration order.
 */
package com.ralneria.android

internal enum class PromotionModule {
    Invitation,
    Commission,
}
