package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

/**
 * Holds the account screen's state in separate flows and runs server calls in viewModelScope, so a
 * call still in flight stops when the view model is cleared.
 */
class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private val context = application.applicationContext
    internal val serverClient = PromotionApiClient(context)
    private val settingsFlow = MutableStateFlow(PromotionSettings())
    private val promotionFlow = MutableStateFlow(PromotionState())
    private val serverStateFlow = MutableStateFlow(ServerAccountState())
    private val noticeFlow = MutableStateFlow<String?>(null)
    private val serverBusyActionFlow = MutableStateFlow<String?>(null)
    private val isServerRefreshingFlow = MutableStateFlow(false)
    private val paymentBusyStatusFlow = MutableStateFlow<String?>(null)
    private val unbindDeviceIdFlow = MutableStateFlow<String?>(null)
    private val cardRedeemBusyFlow = MutableStateFlow(false)

    fun changePassword(currentPassword: String, newPassword: String) {
        // The length check counts characters and does not trim. For example, a 7-character
        // password is rejected before any request is sent.
        if (currentPassword.isBlank() || newPassword.length !in 8..128) {
            noticeFlow.value = "请输入当前密码和 8-128 位新密码。"
            return
        }
        viewModelScope.launch {
            try {
                serverClient.call(changePasswordRequest(this@AccountViewModel, currentPassword, newPassword))
                noticeFlow.value = "密码修改成功。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = "密码修改失败：${error.message}"
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，密码未修改。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                unbindDeviceIdFlow.value = null
            }
        }
    }

    fun unbindDevice(deviceId: String) {
        // Only one unbind can run at a time. While the flow holds a device id, later calls are
        // ignored without a notice.
        if (deviceId.isBlank() || unbindDeviceIdFlow.value != null) return
        unbindDeviceIdFlow.value = deviceId
        viewModelScope.launch {
            try {
                serverClient.call(unbindDeviceRequest(this@AccountViewModel, deviceId))
                // The success notice is set only after the reload finishes. If loadServerData
                // throws, the catch branches show a failure instead.
                loadServerData()
                noticeFlow.value = "设备已解绑。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = "设备解绑失败：${error.message}"
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，设备未解绑。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                unbindDeviceIdFlow.value = null
            }
        }
    }

    fun redeemCard(cardKey: String) {
        // The trimmed key is both checked and sent, so surrounding whitespace never reaches the
        // server.
        val normalizedCardKey = cardKey.trim()
        if (normalizedCardKey.isBlank()) {
            noticeFlow.value = "请输入卡密。"
            return
        }
        if (!serverStateFlow.value.isAuthenticated) {
            noticeFlow.value = "请先登录服务端账号，再兑换卡密。"
            return
        }
        // This busy flag blocks a second redeem while one is pending. It is set before launch so
        // that a quick double tap cannot start two requests.
        if (cardRedeemBusyFlow.value) return
        cardRedeemBusyFlow.value = true
        viewModelScope.launch {
            try {
                serverClient.call(redeemCardRequest(this@AccountViewModel, normalizedCardKey))
                loadServerData()
                noticeFlow.value = "卡密兑换成功，授权权益已刷新。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = cardRedeemErrorMessage(error)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，卡密未兑换。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，卡密未兑换。"
            } finally {
                // The flag is cleared on every path, including errors, so the button never stays
                // locked.
                cardRedeemBusyFlow.value = false
            }
        }
    }

}

/**
 * Maps the known HTTP statuses to fixed messages. Any other status, such as 500, shows the code
 * and the server message.
 */
private fun cardRedeemErrorMessage(error: PromotionApiException): String = when (error.statusCode) {
    409 -> "该卡密已兑换，不能重复使用。"
    404 -> "卡密不存在，请检查后重试。"
    401, 403 -> "登录已失效，请重新登录后再兑换卡密。"
    400 -> "卡密格式不正确，请重新输入。"
    else -> "兑换失败（HTTP ${error.statusCode}）：${error.message}"
}

/**
 * The SerialName values set the snake_case JSON keys, so renaming these properties does not change
 * the wire format.
 */
@Serializable
private data class AlipaySubmitRequest(
    @SerialName("out_trade_no") val outTradeNo: String,
    val subject: String,
    val body: String,
    @SerialName("total_amount") val totalAmount: String,
    @SerialName("product_code") val productCode: String,
)
