/*
 * start sets a synchronized flag and returns immediately on every later call. The write runs in a
 * new IO-dispatcher coroutine, so the caller never waits on disk.
 */
package shellflags

import android.content.Context
import app.flags.FeatureFlags
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import logging.Logger

/**
 * Writes the shell's flags, one formatted flag a line, to the file the engine reads them from at
 * its next start, before this start's flags arrive. Once per process, off the main thread.
 */
object ShellFlagSync {
    private const val TAG = "ShellFlagSync"
    const val FILE_NAME = "shell_flags.txt"

    private var started = false

    @JvmStatic
    @Synchronized
    fun start(context: Context) {
        if (started) {
            return
        }
        started = true
        // A fixed path under the app's files directory, so each write replaces the previous file's
        // text.
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        CoroutineScope(Dispatchers.IO).launch {
            val lines = FeatureFlags.get().entries.map { ShellFlagFormatter.format(it.key, it.value) }
            // Lines are joined with no trailing newline, and an empty flag set writes an empty
            // file.
            file.writeText(lines.joinToString("\n"))
            Logger.i(TAG, "Wrote ${lines.size} shell flags.")
        }
    }
}
