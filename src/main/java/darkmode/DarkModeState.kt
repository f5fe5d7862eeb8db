/*
 * Holds one volatile flag, so any thread reads the value last set.
 */
package darkmode

/** Whether the app is in dark mode, as last set from the system theme. */
object DarkModeState {
    @Volatile
    private var dark = false

    @JvmStatic
    fun isDarkMode(): Boolean = dark

    @JvmStatic
    fun setDarkMode(dark: Boolean) {
        this.dark = dark
    }
}
