/*
 * Shows the promotion center body for the current PromotionState: a login form when signed out, a
 * loading view, an error view with retry and login actions, or the promotion content. Each branch
 * opens its own replace group and reads the busy flag. It caches its callbacks in nested groups so
 * that the same function objects are reused across recompositions. The snackbar callback launches
 * its work in the supplied coroutine scope.
 */
package com.ralneria.android

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.ralneria.android.promotion.PromotionState
import com.ralneria.android.promotion.PromotionViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PromotionCenterScreenBody(
    private val viewModel: PromotionViewModel,
    private val scope: CoroutineScope,
    private val stateDelegate: State<PromotionState>,
    private val busyDelegate: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) : Function2<Composer, Int, Unit> {
  public override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
    // The body is skipped when the masked changed flags equal 2 and the composer is skipping;
    // skipToGroupEnd moves past this group's stored slots so later groups still line up.
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(
            -257524249,
            changed,
            -1,
            "com.ralneria.android.PromotionCenterScreen.<anonymous>.<anonymous> (PromotionCenterScreen.kt:122)")
      }
      // This single read picks the branch below; for example, an Error state shows its message
      // with refresh and showLogin wired to the view model.
      val state = promotionCenterScreenState(stateDelegate)
      when (state) {
        PromotionState.SignedOut -> {
          composer.startReplaceGroup(1458227205)
          val busy = promotionCenterScreenBusy(busyDelegate)
          composer.startReplaceGroup(1458227700)
          val changedInstance = composer.changedInstance(viewModel)
          // rememberedValue returns Composer.Empty on the first composition, so the login
          // reference is built then. It is rebuilt only when changedInstance reports a different
          // view model; otherwise the cached function object is reused.
          var login = composer.rememberedValue()
          if (changedInstance || login === Composer.Empty) {
            login = viewModel::login
            composer.updateRememberedValue(login)
          }
          composer.endReplaceGroup()
          @Suppress("UNCHECKED_CAST")
          LoginForm(busy, login as (String, String) -> Unit, composer, 0)
          composer.endReplaceGroup()
        }
        PromotionState.Loading -> {
          composer.startReplaceGroup(1458229618)
          LoadingState(composer, 0)
          composer.endReplaceGroup()
        }
        is PromotionState.Error -> {
          composer.startReplaceGroup(1458231675)
          val message = state.message
          val busy = promotionCenterScreenBusy(busyDelegate)
          // refresh and showLogin each get a nested group and their own changedInstance check, so
          // each is cached in its own slot in a fixed order.
          composer.startReplaceGroup(1458235382)
          val refreshChanged = composer.changedInstance(viewModel)
          var refresh = composer.rememberedValue()
          if (refreshChanged || refresh === Composer.Empty) {
            refresh = viewModel::refresh
            composer.updateRememberedValue(refresh)
          }
          composer.endReplaceGroup()
          composer.startReplaceGroup(1458237112)
          val showLoginChanged = composer.changedInstance(viewModel)
          var showLogin = composer.rememberedValue()
          if (showLoginChanged || showLogin === Composer.Empty) {
            showLogin = viewModel::showLogin
            composer.updateRememberedValue(showLogin)
          }
          composer.endReplaceGroup()
          @Suppress("UNCHECKED_CAST")
          ErrorState(message, busy, refresh as () -> Unit, showLogin as () -> Unit, composer, 0)
          composer.endReplaceGroup()
        }
        is PromotionState.Ready -> {
          composer.startReplaceGroup(1458240006)
          val data = state.data
          val busy = promotionCenterScreenBusy(busyDelegate)
          composer.startReplaceGroup(1458245195)
          // The snackbar callback is keyed only on scope and is rebuilt when a different scope
          // instance arrives. Each call launches showSnackbar in that scope, so the suspending
          // call runs outside composition.
          val changedInstance = composer.changedInstance(scope)
          var showMessage = composer.rememberedValue()
          if (changedInstance || showMessage === Composer.Empty) {
            showMessage = fun(message: String) {
              scope.launch { snackbarHostState.showSnackbar(message) }
            }
            composer.updateRememberedValue(showMessage)
          }
          composer.endReplaceGroup()
          @Suppress("UNCHECKED_CAST")
          PromotionContent(data, busy, viewModel, showMessage as (String) -> Unit, composer, 0)
          composer.endReplaceGroup()
        }
        else -> {
          // A state that matches no branch still opens and closes a group before throwing, so
          // group starts and ends stay balanced.
          composer.startReplaceGroup(1458225574)
          composer.endReplaceGroup()
          throw NoWhenBranchMatchedException()
        }
      }
      // This pairs with traceEventStart above and runs under the same tracing check.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
