/*
 * Lists authentication notice kinds; its one value marks an already registered email.
 */
package com.ralneria.android.account

enum class AuthNoticeAction {
    EMAIL_ALREADY_REGISTERED,
}
