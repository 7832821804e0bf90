/*
 * Models a classified live-stream input as a closed set of cases, so a when over LiveInput can be
 * exhaustive; each case except Unsupported carries a URL.
 */
package com.ralneria.android.discovery

sealed interface LiveInput {
    data class DouyinShortLink(val url: String, val titleHint: String?) : LiveInput

    data class DouyinPage(val url: String, val titleHint: String?) : LiveInput

    data class XiaohongshuPage(val url: String, val titleHint: String?) : LiveInput

    /**
     * Unlike the page cases, it keeps a liveId and no title hint.
     */
    data class TaobaoRoom(
        val url: String,
        val liveId: String,
    ) : LiveInput

    data class KuaishouPage(val url: String, val titleHint: String?) : LiveInput

    /**
     * The platform is UNKNOWN unless the caller supplies one.
     */
    data class DirectFlv(
        val url: String,
        val platform: LivePlatform = LivePlatform.UNKNOWN,
    ) : LiveInput

    data class Unsupported(val reason: String) : LiveInput
}
