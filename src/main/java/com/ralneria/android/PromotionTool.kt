/*
 * Enumerates promotion tools, each carrying a fixed Chinese display label string.
 */
package com.ralneria.android

internal enum class PromotionTool(val label: String) {
    Materials("素材"),
    Messages("消息"),
    Report("周报"),
    Withdrawals("提现"),
    Partnership("合作"),
}
