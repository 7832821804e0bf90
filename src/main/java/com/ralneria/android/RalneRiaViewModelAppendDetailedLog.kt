/*
 * Writes one diagnostic log entry under the fixed category "detail" for an optional session ID.
 */
package com.ralneria.android

import com.ralneria.android.logging.LocalDiagnosticLogger

internal fun appendDetailedLogTo(logger: LocalDiagnosticLogger, sessionId: Long?, message: String) {
    logger.append(
        sessionId = sessionId,
        category = "detail",
        message = message,
    )
}
