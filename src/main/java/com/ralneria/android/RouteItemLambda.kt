/*
 * Holds every argument routeItem needs except the composer and the force value. This lets
 * routeItem be passed as a two-argument function and called later with only those two. The route,
 * settings, account state, view models, callbacks and both changed values are captured once at
 * construction. On every call they are passed on unchanged and in the same order, with the
 * composer and force appended last.
 */
package com.ralneria.android

import androidx.compose.runtime.Composer

import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.AppSettingsState
import com.ralneria.android.account.MyOrdersViewModel
import com.ralneria.android.account.ServerAccountState
import com.ralneria.android.promotion.PromotionViewModel

/**
 * The result of invoke is whatever routeItem returns. isPlaying, title, changed and changed1 stay
 * as they were at construction for every call.
 */
internal class RouteItemLambda(
    private val route: MyRoute,
    private val appSettings: AppSettingsState,
    private val serverAccount: ServerAccountState,
    private val accountModel: AccountViewModel,
    private val promotionModel: PromotionViewModel,
    private val ordersModel: MyOrdersViewModel,
    private val isPlaying: Boolean,
    private val title: String,
    private val onClaimFreeTrial: () -> Unit,
    private val onOpenRoute: (Any?) -> Unit,
    private val onOpenIntent: (Any?) -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Any, Any, Any> {
    /**
     * composer must be a Composer and force an Int, or the cast throws before routeItem is reached.
     */
    override fun invoke(
        composer: Any,
        force: Any
    ): Any = routeItem(
        route,
        appSettings,
        serverAccount,
        accountModel,
        promotionModel,
        ordersModel,
        isPlaying,
        title,
        onClaimFreeTrial,
        onOpenRoute,
        onOpenIntent,
        changed,
        changed1,
        composer as Composer,
        force as Int
    )
}
