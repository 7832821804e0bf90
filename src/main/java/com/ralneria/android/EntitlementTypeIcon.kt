/*
 * Draws the icon for an entitlement kind, tinted with the theme's primary colour. With 7dp of
 * padding on each side of the 34dp size, the glyph is 20dp. A null content description marks it as
 * decorative for screen readers.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun EntitlementTypeIcon(kind: EntitlementKind) {
    Icon(
        imageVector = kind.icon,
        contentDescription = null,
        modifier = Modifier
            .size(34.dp)
            .padding(7.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}
