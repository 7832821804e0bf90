/*
 * Holds the shared body that runMutation launches for every mutation. An authentication error
 * replaces the screen with an Error state. Any other failure keeps the current data and reports
 * through the notice.
 */
package com.ralneria.android.promotion

import java.io.IOException
import kotlinx.serialization.SerializationException

/** Runs a mutation, reloads the data on success and reports failures; always clears the busy flag. */
internal suspend fun PromotionViewModel.performMutation(
    operation: suspend () -> Unit,
    operationName: String,
) {
    try {
        operation()
        // Reloads only after the operation succeeds. loadData reports its own failures and does
        // not rethrow them.
        loadData()
    } catch (error: PromotionApiException) {
        if (isAuthenticationError(error)) {
            mutableState.value = PromotionState.Error("服务端暂时无法验证登录状态，请刷新或重新登录；本机登录状态仍保留。")
        } else {
            // The operation name is the notice prefix, as in "兑换积分失败：…".
            mutableNotice.value = "${operationName}失败：${friendlyError(error)}"
        }
    } catch (_: IOException) {
        mutableNotice.value = "${operationName}失败：无法连接授权服务。"
    } catch (_: SerializationException) {
        mutableNotice.value = "${operationName}失败：服务器返回的数据无法识别。"
    } finally {
        mutableBusy.value = false
    }
}
