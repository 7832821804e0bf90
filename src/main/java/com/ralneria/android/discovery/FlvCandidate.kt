/*
 * Holds one FLV stream URL with its request headers, plus quality, audio and trust details.
 */
package com.ralneria.android.discovery

data class FlvCandidate(
    val url: String,
    val headers: Map<String, String>,
    val selectionPath: String? = null,
    val audioOnly: Boolean = false,
    val videoBitrate: Long? = null,
    val audioProperty: AudioStreamProperty = AudioStreamProperty.UNKNOWN,
    val trust: CandidateTrust = CandidateTrust.PAGE_EXTRACTED,
    val platform: LivePlatform = LivePlatform.UNKNOWN
) {
    /**
     * True if the explicit flag, an ONLY_AUDIO property, or FlvRequestPolicy's check of the URL
     * marks audio-only.
     */
    val isAudioOnly: Boolean
        get() = audioOnly || audioProperty == AudioStreamProperty.ONLY_AUDIO || FlvRequestPolicy.hasOnlyAudioFlag(url)
}
