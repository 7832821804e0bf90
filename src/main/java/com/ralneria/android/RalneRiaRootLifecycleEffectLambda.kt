package com.ralneria.android

import android.content.Context

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.AppSettingsState
import com.ralneria.android.account.ServerAccountState
import com.ralneria.android.discovery.DiscoveryViewModel
import com.ralneria.android.promotion.PromotionViewModel

/**
 * Captures the lifecycle owner, view models, context and navigation states. This lets
 * ralneRiaRootLifecycleEffect run as a one-argument disposable effect body.
 */
internal class RalneRiaRootLifecycleEffectLambda(
    private val owner: LifecycleOwner,
    private val accountModel: AccountViewModel,
    private val promotionModel: PromotionViewModel,
    private val discoveryModel: DiscoveryViewModel,
    private val serverAccount: ServerAccountState,
    private val context: Context,
    private val appSettings: AppSettingsState,
    private val selectedTab: MutableState<Int>,
    private val myRoute: MutableState<String>
) : Function1<Any, Any> {
    /**
     * effectScope must be the DisposableEffectScope supplied when the effect starts. The result is
     * returned unchanged, so whatever ralneRiaRootLifecycleEffect returns becomes this call's result.
     */
    override fun invoke(
        effectScope: Any
    ): Any = ralneRiaRootLifecycleEffect(
        owner,
        accountModel,
        promotionModel,
        discoveryModel,
        serverAccount,
        context,
        appSettings,
        selectedTab,
        myRoute,
        effectScope as DisposableEffectScope
    )
}
