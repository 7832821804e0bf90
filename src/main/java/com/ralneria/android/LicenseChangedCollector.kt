/*
 * Adapts a no-argument callback into a Unit FlowCollector that calls it on every emission.
 */
package com.ralneria.android

import kotlinx.coroutines.flow.FlowCollector

internal class LicenseChangedCollector(
    private val onLicenseChanged: () -> Unit,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        onLicenseChanged()
    }
}
