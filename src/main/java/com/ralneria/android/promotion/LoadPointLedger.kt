/*
 * Loads the point ledger by passing a label and fetchPointLedger to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadPointLedger() = optional("积分流水") { fetchPointLedger() }
