/*
 * Maps a system theme to the dark mode flag, and only DARK sets it true.
 */
package darkmode

import theme.SystemTheme

/** Keeps the app's dark mode in step with a change of the system theme. */
object ThemeChangeHandler {
    fun onSystemThemeChanged(theme: SystemTheme) {
        DarkModeState.setDarkMode(theme == SystemTheme.DARK)
    }
}
