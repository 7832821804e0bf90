package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.BuildConfig
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import com.ralneria.android.promotion.RegistrationCodeSent
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private var registrationCodeCountdownJob: Job? = null
    private var passwordResetCodeCountdownJob: Job? = null
    private val serverClient: PromotionApiClient = StaticPublicIpPromotionApiClient(
        baseUrl = BuildConfig.DEFAULT_ADMIN_API_BASE_URL,
        secureStorage = PromotionCredentialStorage(application.applicationContext),
        fileProvider = { getApplication<Application>().cacheDir },
        ensureHostIpEnabled = { enabled ->
            withContext(Dispatchers.IO) {
                setHostIpEnabled(enabled)
            }
        }
    )

    private val noticeFlow = MutableStateFlow<String?>(null)
    private val serverLoginBusyFlow = MutableStateFlow(false)
    private val registrationCodeRetryAfterFlow = MutableStateFlow(0)
    private val passwordResetCodeRetryAfterFlow = MutableStateFlow(0)

    /**
     * Confirmation defaults to newPassword, so callers without a second field skip the mismatch
     * check.
     */
    fun confirmPasswordReset(
        email: String,
        code: String,
        newPassword: String,
        confirmation: String = newPassword
    ) {
        // Each failed check stops at the first problem found, and its message replaces any earlier
        // notice.
        ServerAccountValidator.validateEmail(email)?.let {
            noticeFlow.value = it
            return
        }
        // The code is trimmed only for this emptiness check; the untrimmed value is what gets
        // sent.
        if (code.trim().isEmpty()) {
            noticeFlow.value = "请输入邮箱验证码。"
            return
        }
        ServerAccountValidator.validatePassword(newPassword)?.let {
            noticeFlow.value = it
            return
        }
        if (newPassword != confirmation) {
            noticeFlow.value = "两次输入的密码不一致。"
            return
        }
        // The busy flag is checked only after every input check passes, so a bad field still shows
        // its message while a request is running. It also stops a second tap from sending a
        // duplicate reset request.
        if (serverLoginBusyFlow.value) return
        serverLoginBusyFlow.value = true
        viewModelScope.launch {
            try {
                serverClient.call { confirmPasswordResetRequest(email, code, newPassword) }
                noticeFlow.value = "密码重置成功，请使用新密码登录。"
            } catch (error: PromotionApiException) {
                noticeFlow.value = passwordResetErrorMessage(error)
            } catch (error: IOException) {
                noticeFlow.value = "无法连接授权服务，密码未重置。"
            } catch (error: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，密码未重置。"
            } finally {
                // Cleared in finally so the flag is also released on errors this block does not
                // catch, such as cancellation of viewModelScope.
                serverLoginBusyFlow.value = false
            }
        }
    }

    private fun startRegistrationCodeCountdown(sent: RegistrationCodeSent) {
        startRegistrationCodeCountdown(sent.retryAfter)
    }

    private fun startRegistrationCodeCountdown(retryAfter: String?) {
        // Any running countdown is cancelled first, so two loops never decrement the same flow and
        // make the timer run twice as fast.
        registrationCodeCountdownJob?.cancel()
        registrationCodeRetryAfterFlow.value = retryAfterSeconds(retryAfter)
        // A zero, negative or unreadable retry-after leaves the flow at 0 and starts no job.
        if (registrationCodeRetryAfterFlow.value <= 0) return
        registrationCodeCountdownJob = viewModelScope.launch {
            while (registrationCodeRetryAfterFlow.value > 0) {
                delay(1_000)
                registrationCodeRetryAfterFlow.value = (registrationCodeRetryAfterFlow.value - 1)
                    .coerceAtLeast(0)
            }
        }
    }

    private fun startPasswordResetCodeCountdown(sent: RegistrationCodeSent) {
        startPasswordResetCodeCountdown(sent.retryAfter)
    }

    private fun startPasswordResetCodeCountdown(retryAfter: String?) {
        // Any running countdown is cancelled first, so two loops never decrement the same flow.
        passwordResetCodeCountdownJob?.cancel()
        passwordResetCodeRetryAfterFlow.value = retryAfterSeconds(retryAfter)
        if (passwordResetCodeRetryAfterFlow.value <= 0) return
        passwordResetCodeCountdownJob = viewModelScope.launch {
            while (passwordResetCodeRetryAfterFlow.value > 0) {
                delay(1_000)
                passwordResetCodeRetryAfterFlow.value = (passwordResetCodeRetryAfterFlow.value - 1)
                    .coerceAtLeast(0)
            }
        }
    }

    // Accepts either a number of seconds or an ISO-8601 instant; an instant is
    // turned into the seconds left until it, rounded up. Anything else gives 0.
    private fun retryAfterSeconds(value: String?): Int {
        val trimmed = value?.trim().orEmpty()
        trimmed.toLongOrNull()?.let {
            // Plain numbers are clamped, so "-5" gives 0 and values above Int.MAX_VALUE give
            // Int.MAX_VALUE.
            return it.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
        }
        return try {
            val retryAt = Instant.parse(trimmed)
            val milliseconds = retryAt.toEpochMilli() - System.currentTimeMillis()
            // Rounds up, so 1500 ms left gives 2 seconds, never 1, and the button does not unlock
            // early.
            if (milliseconds <= 0) 0 else ((milliseconds + 999) / 1_000)
                .coerceAtMost(Int.MAX_VALUE.toLong())
                .toInt()
        } catch (_: DateTimeParseException) {
            0
        }
    }

}
