/*
 * Holds one process-wide flag behind the single instance. It is false until setCrashedLastSession
 * sets it, and it is volatile, so a value written on one thread is seen by readers on others.
 */
package session

/** Whether the previous session of the app ended in a crash (its crash flag was still set). */
class CrashState private constructor() {
    @Volatile
    private var crashedLastSession = false

    fun setCrashedLastSession(crashed: Boolean) {
        crashedLastSession = crashed
    }

    fun hasCrashedLastSession(): Boolean = crashedLastSession

    companion object {
        private val instance = CrashState()

        @JvmStatic
        fun getInstance() = instance
    }
}
