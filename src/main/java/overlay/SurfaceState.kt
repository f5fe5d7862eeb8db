package overlay

import touch.TouchHandler

/**
 * Whether the game's surface exists, as the surface callbacks report it; touches go to the game
 * only while it does.
 */
class SurfaceState : TouchHandler.InputAdapter {
    @Volatile
    private var available = false

    fun setAvailable(available: Boolean) {
        this.available = available
    }

    override fun isInputAvailable(): Boolean = available
}
