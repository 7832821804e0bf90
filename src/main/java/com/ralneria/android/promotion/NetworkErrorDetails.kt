/*
 * Formats a throwable as one diagnostic line: its class and message, its direct cause, and an
 * errno when the cause chain holds an ErrnoException.
 */
package com.ralneria.android.promotion

import android.system.ErrnoException

fun networkErrorDetails(exception: Throwable): String {
    // The walk begins at the exception itself and follows causes until null, so the first
    // ErrnoException at any depth is found.
    val errno = generateSequence(exception) { it.cause }
        .firstOrNull { it is ErrnoException } as? ErrnoException
    val cause = exception.cause?.let { "${it.javaClass.simpleName}: ${it.message}" } ?: "none"
    return buildString {
        append(exception.javaClass.simpleName)
        append(": ")
        append(exception.message)
        append(", cause=")
        append(cause)
        if (errno != null) {
            append(", errno=")
            append(errno.errno)
        }
    }
}
