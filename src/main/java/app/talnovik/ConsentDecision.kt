/*
 * Each constant carries only the isAllowed flag, which isCollectionEnabled returns unchanged, so
 * collection is on for exactly ALLOW and NOT_REQUIRED.
 */
package app.talnovik

/**
 * The outcome of the consent rules ([ConsentResolver]). Only ALLOW and NOT_REQUIRED let Firebase
 * Analytics collect; the BLOCK_* decisions deny consent and the STAY_OFF_* ones leave it as it was.
 */
internal enum class ConsentDecision(val isAllowed: Boolean) {
    ALLOW(true),
    NOT_REQUIRED(true),
    BLOCK_TRACKING_OPT_OUT(false),
    BLOCK_ATTRIBUTION_BLOCKED(false),
    BLOCK_SHARING_FILTER(false),
    BLOCK_DMA_WITHDRAWAL(false),
    STAY_OFF_NO_DECISION(false),
    STAY_OFF_STALE_CACHE(false),
    ;

    fun isCollectionEnabled(): Boolean = isAllowed
}
