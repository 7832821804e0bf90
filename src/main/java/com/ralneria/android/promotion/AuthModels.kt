/*
 * Each accessor prefers the nested error's value, else the top-level field.
 */
package com.ralneria.android.promotion

fun ApiErrorEnvelope.resolvedCode(): String? = error?.code ?: code

fun ApiErrorEnvelope.resolvedMessage(): String? = error?.message ?: message

fun ApiErrorEnvelope.resolvedRetryAfter(): String? = error?.retryAfter ?: retryAfter
