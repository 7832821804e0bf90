/*
 * Loads the account's device list by wrapping the authenticated devices() call in
 * serverClient.callWithRetry.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientDevice

internal suspend fun AccountViewModel.loadDevices(): List<ClientDevice> =
    serverClient.callWithRetry { serverClient.authenticatedApi.devices() }
