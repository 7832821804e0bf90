/*
 * Wraps an activity-result launcher as a plain Intent-taking function that launches each intent it
 * receives.
 */
package com.ralneria.android

import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher

internal class PromotionShareLaunchRef(
    private val launcher: ManagedActivityResultLauncher<Intent, *>,
) : (Intent) -> Unit {
    override fun invoke(intent: Intent) {
        launcher.launch(intent)
    }
}
