package com.ralneria.android

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Status colours beside Material's scheme. RalneRiaTheme fills the seven slots; plan cards and the
 * entitlement card read them under the names of their roles.
 */
@Immutable
data class PlanSemanticColors(
    val success: Color,
    val warning: Color,
    val successSurface: Color,
    val onSuccessSurface: Color,
    val warningSurface: Color,
    val onWarningSurface: Color,
    val errorSurface: Color,
) {
    /** The amber of calls to action and of entitlements about to run out. */
    val ctaAmber: Color get() = success
    val onCtaAmber: Color get() = successSurface

    /** Savings stand out in the deep orange-red on the pale error surface. */
    val saveRed: Color get() = onWarningSurface
    val saveRedContainer: Color get() = errorSurface

    val recommendGoldText: Color get() = onSuccessSurface
}
