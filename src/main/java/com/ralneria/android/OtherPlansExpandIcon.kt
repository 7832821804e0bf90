/*
 * Picks the icon and its accessibility description from the expanded flag: expanded shows the
 * collapse arrow labelled "collapse other plans", otherwise the expand arrow labelled "expand
 * other plans".
 */
package com.ralneria.android

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class OtherPlansExpandIcon(private val expanded: Boolean) {
    @Composable
    operator fun invoke() {
        val icon = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore
        val description = if (expanded) "收起其他套餐" else "展开其他套餐"
        Icon(
            imageVector = icon,
            contentDescription = description,
        )
    }
}
