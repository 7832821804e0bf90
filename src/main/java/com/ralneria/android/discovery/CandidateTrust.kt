package com.ralneria.android.discovery

/**
 * How far a candidate can be trusted, best first: confirmed by the platform's API, read from the
 * page, or built from a pattern and so probed before use.
 */
enum class CandidateTrust {
    /**
     * Keep best first: the declaration order is the ranking enum comparisons follow.
     */
    VERIFIED,
    PAGE_EXTRACTED,
    GENERATED_FALLBACK,
}
