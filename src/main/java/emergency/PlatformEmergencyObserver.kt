/*
 * A one-shot gate. Before onReady, whenReady queues blocks. onReady opens the gate and runs them
 * in order. After that, blocks run at once on the caller's thread.
 */
package emergency

/**
 * Holds work that must wait for the platform's emergency state, which the system dialog handler
 * knows once it has an activity to show an emergency dialog on. Work given after that runs at once.
 */
class PlatformEmergencyObserver {
    private val pending = mutableListOf<() -> Unit>()
    private var ready = false

    fun whenReady(block: () -> Unit) {
        synchronized(this) {
            if (!ready) {
                pending += block
                return
            }
        }
        block()
    }

    /** Called by PlatformSystemDialogHandler; runs the waiting work once. */
    fun onReady() {
        val waiting = synchronized(this) {
            ready = true
            pending.toList().also { pending.clear() }
        }
        // Blocks run outside the lock, so a block can call whenReady without deadlocking.
        waiting.forEach { it() }
    }
}
