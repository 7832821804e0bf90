/*
 * Returns the account's client devices from the authenticated API; being private, it can only be
 * called within this file.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientDevice

private suspend fun AccountViewModel.fetchDevices(): List<ClientDevice> =
    serverClient.authenticatedApi.devices()
