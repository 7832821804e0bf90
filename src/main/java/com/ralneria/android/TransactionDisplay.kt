/*
 * Groups the icon, tint colour and type label shown for one transaction.
 */
package com.ralneria.android

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class TransactionDisplay(val icon: ImageVector, val tint: Color, val typeLabel: String)
