package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    internal val serverClient = PromotionApiClient(application)
    private val noticeFlow = MutableStateFlow("")
    private val authNoticeActionFlow = MutableStateFlow<AuthNoticeAction?>(null)
    private val serverLoginBusyFlow = MutableStateFlow(false)
    private val registrationCodeBusyFlow = MutableStateFlow(false)
    private val registrationCodeRetryAfterFlow = MutableStateFlow(0)
    private val passwordResetCodeBusyFlow = MutableStateFlow(false)
    private val passwordResetCodeRetryAfterFlow = MutableStateFlow(0)

    fun sendRegistrationCode(userName: String, email: String, password: String, referralCode: String) {
        // The password is passed as its own confirmation, so only the field rules are checked
        // here, never a mismatch.
        val validationError = ServerAccountValidator.validateRegistration(
            userName = userName,
            email = email,
            password = password,
            confirmPassword = password
        )
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        // A request in flight or a running countdown drops the tap silently, leaving the current
        // notice unchanged; this stops duplicate code mails while the server's cooldown applies.
        if (registrationCodeBusyFlow.value || registrationCodeRetryAfterFlow.value > 0) {
            return
        }
        registrationCodeBusyFlow.value = true
        authNoticeActionFlow.value = null
        viewModelScope.launch {
            try {
                val sent = serverClient.call {
                    registrationCodeResponse(
                        userName = userName,
                        email = email,
                        password = password,
                        referralCode = referralCode
                    )
                }
                startRegistrationCodeCountdown(sent)
                noticeFlow.value = "验证码已发送，请查收邮箱。"
            } catch (exception: PromotionApiException) {
                // The server's retry delay is honoured even on failure, so a rate-limit rejection
                // still starts the countdown and blocks resending until it ends.
                startRegistrationCodeCountdown(exception.retryAfter)
                noticeFlow.value = registrationErrorMessage(exception)
                // Matching is case-insensitive on a substring of the error code; a null code
                // becomes empty and never matches, so no action is offered.
                if (exception.errorCode.orEmpty().contains("EmailAlreadyRegistered", ignoreCase = true)) {
                    authNoticeActionFlow.value = AuthNoticeAction.EMAIL_ALREADY_REGISTERED
                }
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，验证码未发送。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，验证码未发送。"
            } finally {
                // Cleared on every outcome, including uncaught exceptions, so the button never
                // stays locked.
                registrationCodeBusyFlow.value = false
            }
        }
    }

    fun serverRegister(
        userName: String,
        email: String,
        password: String,
        code: String,
        referralCode: String = ""
    ) {
        val validationError = ServerAccountValidator.validateRegistration(
            userName = userName,
            email = email,
            password = password,
            confirmPassword = password
        )
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        // A code of only whitespace counts as missing, but the untrimmed code is what gets sent.
        if (code.trim().isEmpty()) {
            noticeFlow.value = "请先发送并填写邮箱验证码。"
            return
        }
        if (serverLoginBusyFlow.value) {
            return
        }
        serverLoginBusyFlow.value = true
        authNoticeActionFlow.value = null
        viewModelScope.launch {
            // Set only after the call returns without throwing; exceptions other than the three
            // caught ones skip both the notice and the login.
            var success = false
            try {
                serverClient.call { serverRegisterResponse(email = email, code = code, referralCode = referralCode) }
                success = true
            } catch (exception: PromotionApiException) {
                // A failed registration can carry a retry delay too, which restarts the code
                // countdown so the user cannot request a fresh code before the server allows it.
                startRegistrationCodeCountdown(exception.retryAfter)
                noticeFlow.value = registrationErrorMessage(exception)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，注册未完成。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别。"
            } finally {
                // On success the busy flag is cleared below, right before logging in.
                if (!success) {
                    serverLoginBusyFlow.value = false
                }
            }
            if (success) {
                noticeFlow.value = "注册成功，正在登录…"
                serverLoginBusyFlow.value = false
                serverLogin(userName, password)
            }
        }
    }

    fun sendPasswordResetCode(email: String) {
        val validationError = ServerAccountValidator.validateEmail(email)
        if (validationError != null) {
            noticeFlow.value = validationError
            return
        }
        if (passwordResetCodeBusyFlow.value || passwordResetCodeRetryAfterFlow.value > 0) {
            return
        }
        passwordResetCodeBusyFlow.value = true
        viewModelScope.launch {
            try {
                val sent = serverClient.call { passwordResetCodeResponse(email) }
                startPasswordResetCodeCountdown(sent)
                // The wording does not reveal whether the email is registered.
                noticeFlow.value = "如果该邮箱已注册，验证码将发送至你的邮箱。"
            } catch (exception: PromotionApiException) {
                startPasswordResetCodeCountdown(exception.retryAfter)
                noticeFlow.value = passwordResetErrorMessage(exception)
            } catch (_: IOException) {
                noticeFlow.value = "无法连接授权服务，验证码未发送。"
            } catch (_: SerializationException) {
                noticeFlow.value = "授权服务返回的数据无法识别，验证码未发送。"
            } finally {
                passwordResetCodeBusyFlow.value = false
            }
        }
    }

}
