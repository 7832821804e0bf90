/*
 * Asks the server, through the authenticated API, to unbind the given device.
 */
package com.ralneria.android.account

internal suspend fun AccountViewModel.unbindDeviceRequest(deviceId: String) {
    serverClient.authenticatedApi.unbindDevice(deviceId)
}
