/*
 * Renders a recharge order's action label inside a Row. It picks one of two fixed strings
 * depending on whether the order is a terminal failure.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.ralneria.android.promotion.RechargeOrder

internal class RechargeOrderLabel(
    private val order: RechargeOrder,
) {
    @Composable
    fun RowScope.Render() {
        Text(if (order.isTerminalFailure) "关闭" else "稍后支付")
    }
}
