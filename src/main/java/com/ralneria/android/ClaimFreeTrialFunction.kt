/*
 * Wraps an AccountViewModel as a no-argument callable; invoking it calls claimFreeTrial on that
 * view model.
 */
package com.ralneria.android

import com.ralneria.android.account.AccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ClaimFreeTrialFunction(receiver: AccountViewModel) :
    FunctionReferenceImpl(0, receiver, AccountViewModel::class.java, "claimFreeTrial", "claimFreeTrial()V", 0),
    () -> Any? {
    /**
     * Returns claimFreeTrial's Unit result, typed as Any?.
     */
    override fun invoke(): Any? = (receiver as AccountViewModel).claimFreeTrial()
}
