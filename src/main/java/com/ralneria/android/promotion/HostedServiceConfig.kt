package com.ralneria.android.promotion

import com.ralneria.android.BuildConfig

/**
 * The app's own server. The system property `ralneria.server.url` points a run at another base
 * URL (the stand-in in stubs/ on this machine); without it the build's licence server is used.
 */
object HostedServiceConfig {
    const val SERVER_URL_PROPERTY = "ralneria.server.url"

    /**
     * A getter, read on each access, so setting the property later affects the next use; a blank
     * value counts as unset.
     */
    val PRIMARY_ENDPOINT: String
        get() = System.getProperty(SERVER_URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: BuildConfig.LICENSE_SERVER_URL
}
