/*
 * Singleton flag that onStart sets and onStop clears; @Volatile lets isVisible, called on any
 * thread, see the latest write.
 */
package visibility

/** Whether the app is visible: from its start to its stop. */
class AppVisibilityTracker private constructor() {
    @Volatile
    private var visible = false

    fun onStart() {
        visible = true
    }

    fun onStop() {
        visible = false
    }

    fun isVisible(): Boolean = visible

    companion object {
        private val instance = AppVisibilityTracker()

        @JvmStatic
        fun getInstance() = instance
    }
}
