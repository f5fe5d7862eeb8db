package app.talnovik

/** The Backtrace crash-upload settings that [BacktraceInitCache] hands on. */
data class BacktraceInitValues(
    val uploadUrl: String,
    val uploadToken: String,
    val anrMaximumTimeout: Int,
    val crashUploadPercentage: Int,
    val anrUploadPercentage: Int,
)
