package com.ralneria.android.promotion

/** True when the status is "Active" or "Approved", ignoring case. */
fun String.isCommissionEnabledStatus(): Boolean =
    equals("Active", ignoreCase = true) || equals("Approved", ignoreCase = true)
