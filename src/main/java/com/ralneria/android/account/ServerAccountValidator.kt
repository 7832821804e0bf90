/*
 * Checks account form input and returns the message of the first rule that fails, or null when
 * every rule passes.
 */
package com.ralneria.android.account

object ServerAccountValidator {
    /**
     * Matched against the trimmed name: 3 to 64 ASCII letters, digits, underscores or hyphens.
     */
    private val userNamePattern = Regex("^[A-Za-z0-9_-]{3,64}$")
    private val emailPattern = Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")

    fun validateRegistration(
        userName: String,
        email: String,
        password: String,
        confirmation: String,
    ): String? =
        when {
            !userNamePattern.matches(userName.trim()) -> "用户名需为 3-64 位字母、数字、下划线或短横线。"
            email.trim().length > 256 || !emailPattern.matches(email.trim()) -> "请输入有效的邮箱地址。"
            // The minimum of 8 is enforced inside isStrongPassword, so this covers 8-128. The
            // password is not trimmed, so spaces count toward the length.
            password.length > 128 || !isStrongPassword(password) -> "密码需为 8-128 位，并同时包含字母和数字。"
            password != confirmation -> "两次输入的密码不一致。"
            else -> null
        }

    fun validateLogin(
        identifier: String,
        password: String,
    ): String? =
        when {
            identifier.trim().isEmpty() -> "请输入用户名或邮箱。"
            password.isEmpty() -> "请输入密码。"
            else -> null
        }

    fun validateEmail(email: String): String? =
        if (email.trim().length > 256 || !emailPattern.matches(email.trim())) {
            "请输入有效的邮箱地址。"
        } else {
            null
        }

    fun validatePassword(password: String): String? =
        if (password.length !in 8..128 || !isStrongPassword(password)) {
            "密码需为 8-128 位，并同时包含字母和数字。"
        } else {
            null
        }

    fun isStrongPassword(password: String): Boolean =
        password.length >= 8 &&
            password.any { it.isLetter() } &&
            password.any { it.isDigit() }
}
