package com.ralneria.android

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.account.BalanceFlowRequest
import com.ralneria.android.account.BalanceRechargeViewModel
import com.ralneria.android.account.ServerAccountState
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PaymentProduct
import com.ralneria.android.promotion.RechargeOrder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The green of the balance-recharge flow. */
val RechargeGreen = Color(0xFF16A34A)

/** A plan as the membership page shows it; price is the display text of amount. */
data class MembershipPlan(
    val id: String,
    val name: String,
    val amount: Double?,
    val isCustomTimed: Boolean,
    val price: String,
    val originalAmount: Double?,
    val saveAmount: Double?,
    val isTimed: Boolean,
    val isRecommended: Boolean,
)

internal fun PaymentProduct.toMembershipPlan(): MembershipPlan {
    val customTimed = type.equals("CustomTimed", ignoreCase = true)
    return MembershipPlan(
        id = productCode,
        name = name,
        amount = amount,
        isCustomTimed = customTimed,
        price = amount?.let { "¥%.2f".format(it) } ?: "按时长计价",
        originalAmount = originalAmount,
        saveAmount = if (amount != null && originalAmount != null && originalAmount > amount) originalAmount - amount else null,
        isTimed = customTimed || timedHours != null || type.equals("Timed", ignoreCase = true),
        isRecommended = isRecommended,
    )
}

/**
 * Frequent listeners see period and permanent plans first, occasional ones the timed plans; within
 * each group the server's recommended plan leads, then the server's order.
 */
internal fun orderPlans(products: List<PaymentProduct>, frequentUse: Boolean): List<MembershipPlan> =
    products.map { it.toMembershipPlan() }
        .sortedWith(compareBy({ if (it.isTimed == !frequentUse) 0 else 1 }, { if (it.isRecommended) 0 else 1 }))

@Composable
internal fun UsageFrequencySelector(frequentUse: Boolean, onChange: (Boolean) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = frequentUse, onClick = { onChange(true) }, label = { Text("经常收听") })
        FilterChip(selected = !frequentUse, onClick = { onChange(false) }, label = { Text("偶尔收听") })
    }
}

@Composable
internal fun RecommendedPlanCard(plan: MembershipPlan, frequentUse: Boolean, selected: Boolean, busy: Boolean, onPurchase: () -> Unit) {
    val planColors = LocalPlanSemanticColors.current
    val entranceAlpha = remember(plan.id) { Animatable(0f) }
    val entranceOffset = remember(plan.id) { Animatable(24f) }
    val cardPressed = remember { mutableStateOf(false) }
    LaunchedEffect(plan.id) { PlanCardEntranceAlpha(entranceAlpha)(this) }
    LaunchedEffect(plan.id) { PlanCardEntranceOffset(entranceOffset)(this) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer { alpha = entranceAlpha.value; translationY = entranceOffset.value }
            .scale(if (cardPressed.value) 0.98f else 1f)
            .pointerInput(plan.id) { detectTapGestures(onPress = PlanCardPressHandler(cardPressed)) }
            .then(if (selected) Modifier.border(2.dp, planColors.ctaAmber, RoundedCornerShape(12.dp)) else Modifier),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(shape = RoundedCornerShape(6.dp), color = planColors.warningSurface) { RecommendBadge(planColors) }
                Text(plan.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            }
            Text(if (frequentUse) "常听首选：按周期开通，随时收听" else "偶尔收听：按需购买，不浪费", style = MaterialTheme.typography.bodySmall)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PlanPriceRow(plan, planColors) }
            Button(
                onClick = onPurchase,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = androidx.compose.material3.ButtonDefaults.buttonColors(containerColor = planColors.ctaAmber, contentColor = planColors.onCtaAmber),
            ) {
                PurchaseButtonLabel(busy)
                if (selected) PlanRepurchaseLabel(planColors)()
            }
        }
    }
}

@Composable
internal fun OtherPlansSection(
    plans: List<MembershipPlan>,
    expanded: Boolean,
    preselectedPlanId: String,
    onExpandToggle: () -> Unit,
    onPlanSelected: (String) -> Unit,
    paymentBusy: Boolean,
) {
    val planColors = LocalPlanSemanticColors.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onExpandToggle), verticalAlignment = Alignment.CenterVertically) {
            Text("其他套餐（${plans.size}）", fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            OtherPlansExpandIcon(expanded)()
        }
        if (expanded) {
            plans.forEach { plan ->
                Card(
                    modifier = Modifier.fillMaxWidth()
                        .then(if (plan.id == preselectedPlanId) Modifier.border(2.dp, planColors.ctaAmber, RoundedCornerShape(12.dp)) else Modifier),
                ) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(plan.name, fontWeight = FontWeight.SemiBold)
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { PlanPriceRow(plan, planColors) }
                        OutlinedButton(onClick = { onPlanSelected(plan.id) }, enabled = !paymentBusy) {
                            Text(if (plan.isCustomTimed) "选择时长" else "购买${plan.name}")
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CardKeyRedemptionCard(onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("兑换卡密", fontWeight = FontWeight.SemiBold)
                Text("已有卡密？兑换后立即生效", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
internal fun RechargeStepCompletedRow(stepNumber: Int, amount: Double) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("第 $stepNumber 步 · ¥%.2f".format(amount), modifier = Modifier.weight(1f))
        Text("已到账", color = RechargeGreen, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun RechargeStepButton(stepNumber: Int, amount: Double, isCurrent: Boolean, enabled: Boolean, isLoading: Boolean, onClick: () -> Unit) {
    val label = "第 $stepNumber 步：充值 ¥%.2f".format(amount)
    if (isCurrent) {
        Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text(label)
        }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
    }
}

/** A payment QR code (or the recharge's) loaded from its address; nothing shows until it loads. */
@Composable
private fun PaymentCode(url: String?, load: suspend (String) -> Bitmap?) {
    val bitmap by produceState<Bitmap?>(null, url) { value = url?.let { load(it) } }
    bitmap?.let { Image(it.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.size(180.dp)) }
}

/** The payment order a purchase created: its code and link, the polling, the result, dismiss. */
@Composable
private fun PaymentOrderCard(order: PaymentOrder, model: AccountViewModel, onOpen: (Any?) -> Unit) {
    val paid by model.paymentPaid.collectAsState()
    val busy by model.paymentBusy.collectAsState()
    val checking by model.paymentChecking.collectAsState()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("订单 ${order.orderId}", fontWeight = FontWeight.SemiBold)
            when {
                paid -> Text("支付成功", color = RechargeGreen, fontWeight = FontWeight.SemiBold)
                order.status.equals("Pending", ignoreCase = true) -> {
                    Text(if (busy) "等待支付，正在确认支付结果…" else "等待支付")
                    PaymentCode(order.qrCodeUrl, ::loadPaymentOrderBitmap)
                    order.paymentUrl?.let { url ->
                        Text(url, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { onOpen(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }) { Text("打开支付页面") }
                    }
                    OutlinedButton(onClick = model::refreshPaymentOrderStatus, enabled = !checking) { Text("我已完成付款") }
                }
                else -> Text("订单状态：${order.status}", color = MaterialTheme.colorScheme.error)
            }
            TextButton(onClick = model::dismissPaymentOrder) { Text("关闭") }
        }
    }
}

/** Plans, purchase, card keys and, when a plan is paid from the balance, the recharge flow. */
@Composable
internal fun MembershipPage(serverAccount: ServerAccountState, model: AccountViewModel, onOpen: (Any?) -> Unit) {
    val serverState = model.serverState.collectAsState()
    val notice by model.notice.collectAsState()
    val order by model.paymentOrder.collectAsState()
    val balanceRequest by model.balanceFlowRequest.collectAsState()
    val paymentBusy = model.paymentBusy.collectAsState()
    val purchaseRoutingBusy = model.purchaseRoutingBusy.collectAsState()
    val paymentUncertain = model.paymentUncertain.collectAsState()
    val paymentResolving = model.paymentResolving.collectAsState()
    val cardRedeemBusy by model.cardRedeemBusy.collectAsState()
    val frequentUse = remember { mutableStateOf(true) }
    val showAllPlans = remember { mutableStateOf(false) }
    val preselectedPlanId = remember { mutableStateOf("") }
    val customTimedPlan = remember { mutableStateOf<MembershipPlan?>(null) }
    val showCardRedeemDialog = remember { mutableStateOf(false) }
    val rechargeRequest = remember { mutableStateOf<BalanceFlowRequest?>(null) }
    LaunchedEffect(balanceRequest) {
        balanceRequest?.let {
            rechargeRequest.value = it
            model.consumeBalanceFlowRequest()
        }
    }
    rechargeRequest.value?.let { request ->
        BalanceRechargePage(request, model) { rechargeRequest.value = null }
        return
    }
    val plans = orderPlans(serverAccount.products, frequentUse.value)
    val recommended = plans.firstOrNull()
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { MembershipPromptItem(serverState).Content(this) }
        notice?.takeIf { it.isNotBlank() }?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) } }
        if (paymentUncertain.value) item { PaymentUnconfirmedItem(model, paymentResolving).Content(this) }
        order?.let { current -> item { PaymentOrderCard(current, model, onOpen) } }
        item { UsageFrequencyItem(frequentUse, showAllPlans).Content(this) }
        recommended?.let { plan ->
            item {
                val purchase = RecommendedPlanItem(plan, model, frequentUse, preselectedPlanId, paymentBusy, purchaseRoutingBusy, paymentUncertain)
                purchase.Content(this)
            }
        }
        if (plans.size > 1) {
            item {
                MembershipScreenOtherPlansItem(
                    plans.drop(1), showAllPlans, model, preselectedPlanId, paymentBusy, purchaseRoutingBusy, paymentUncertain, customTimedPlan,
                )(this)
            }
        }
        item { MembershipScreenCardRedeemItem(showCardRedeemDialog)(this) }
    }
    customTimedPlan.value?.let { plan ->
        val hours = remember(plan.id) { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { customTimedPlan.value = null },
            title = { Text(plan.name) },
            text = { OutlinedTextField(value = hours.value, onValueChange = { hours.value = it.filter(Char::isDigit) }, label = { Text("购买小时数") }) },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.beginPurchase(plan.id, timedHours = hours.value.toInt(), productName = plan.name)
                        customTimedPlan.value = null
                    },
                    enabled = (hours.value.toIntOrNull() ?: 0) > 0,
                ) { Text("下单") }
            },
            dismissButton = { TextButton(onClick = { customTimedPlan.value = null }) { Text("取消") } },
        )
    }
    if (showCardRedeemDialog.value) {
        val cardKey = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showCardRedeemDialog.value = false },
            title = { Text("兑换卡密") },
            text = { OutlinedTextField(value = cardKey.value, onValueChange = { cardKey.value = it }, label = { Text("卡密") }) },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.redeemCard(cardKey.value)
                        showCardRedeemDialog.value = false
                    },
                    enabled = !cardRedeemBusy,
                ) { Text("兑换") }
            },
            dismissButton = { TextButton(onClick = { showCardRedeemDialog.value = false }) { Text("取消") } },
        )
    }
}

/** Recharge the balance step by step for a plan, then open it with the balance. */
@Composable
private fun BalanceRechargePage(request: BalanceFlowRequest, account: AccountViewModel, onBack: () -> Unit) {
    val model: BalanceRechargeViewModel = viewModel()
    val state by model.state.collectAsState()
    LaunchedEffect(request) { model.start(request.productCode, request.timedHours, request.productName) }
    LaunchedEffect(model) { model.licenseRefreshNeeded.collect(LicenseChangedCollector(account::refreshServer)) }
    val displayName = request.productName.ifBlank { request.productCode }
    val suggestion = state.suggestion
    val progress: State<Float> = animateFloatAsState(
        targetValue = suggestion?.let { if (it.productAmount > 0) (it.balance / it.productAmount).toFloat().coerceIn(0f, 1f) else 0f } ?: 0f,
        label = "rechargeProgress",
    )
    LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { TextButton(onClick = onBack) { Text("返回套餐") } }
        state.notice?.let { text -> item { Text(text, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall) } }
        state.errorMessage?.let { text ->
            item {
                Text(text, color = MaterialTheme.colorScheme.error)
                TextButton(onClick = model::retry) { Text("重试") }
            }
        }
        if (state.purchasePaid) {
            item { Text("「$displayName」已开通", color = RechargeGreen, fontWeight = FontWeight.SemiBold) }
        } else if (suggestion != null) {
            item { SuggestionCardItem(suggestion, displayName, progress)(this) }
            if (suggestion.canPurchaseWithBalance) {
                item { with(BalanceRechargeSuggestionItem(suggestion)) { Render() } }
                item { with(BalanceRechargePurchaseItem(state, model::purchase, displayName)) { Render() } }
            } else {
                item { SuggestionHintItem(suggestion)(this) }
                val busy = state.orderCreating || state.orderPolling || state.currentOrder != null
                items(state.completedAmounts.size + suggestion.suggestedAmounts.size) { index ->
                    RechargeStepItems(state.completedAmounts, suggestion.suggestedAmounts, busy, state, model::createRecharge)(this, index)
                }
            }
        }
        state.currentOrder?.let { order -> item { RechargeOrderCard(order, state.orderPaid, state.orderChecking, model) } }
    }
}

@Composable
private fun RechargeOrderCard(order: RechargeOrder, paid: Boolean, checking: Boolean, model: BalanceRechargeViewModel) {
    Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("充值订单 ¥%.2f".format(order.amount), fontWeight = FontWeight.SemiBold)
            if (paid) {
                Text("充值已到账", color = RechargeGreen, fontWeight = FontWeight.SemiBold)
                Button(onClick = model::acknowledgeRechargePaid) { Text("继续") }
            } else {
                if (order.isPending) {
                    PaymentCode(order.qrCodeUrl) { url -> withContext(Dispatchers.IO) { loadRechargeBitmap(url) } }
                    order.paymentUrl?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    OutlinedButton(onClick = model::refreshRechargeOrder, enabled = !checking) { Text("我已完成付款") }
                } else {
                    Text("订单状态：${order.status}", color = MaterialTheme.colorScheme.error)
                }
                TextButton(onClick = model::dismissRechargeOrder) { with(RechargeOrderLabel(order)) { Render() } }
            }
        }
    }
}
