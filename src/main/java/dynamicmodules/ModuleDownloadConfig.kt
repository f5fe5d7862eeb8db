package dynamicmodules

/** How a dynamic module is downloaded: how often a failed download is retried, and after how long. */
data class ModuleDownloadConfig(val maxRetries: Int, val retryDelayMs: Long)
