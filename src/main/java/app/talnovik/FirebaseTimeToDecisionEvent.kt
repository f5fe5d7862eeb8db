package app.talnovik

/**
 * Time to decision sample: bucket is a coarse latency bucket, state is the
 * collection outcome ("on" or "off").
 */
data class FirebaseTimeToDecisionEvent(
    val bucket: String,
    val state: String,
    val trigger: String,
)
