package app.talnovik

/**
 * The persisted cold start inputs that [DelayedStartReader] reads for [ConsentGate]: whether consent
 * is required (null while unknown), the consent cache, the tracking opt-out, the attribution block,
 * and whether block awareness keeps the gate off.
 */
internal data class ColdStartInputs(
    val isDelayedInstall: Boolean?,
    val cache: ConsentCache,
    val trackingOptedOut: Boolean,
    val attributionBlocked: Boolean,
    val blockAwareGated: Boolean,
)
