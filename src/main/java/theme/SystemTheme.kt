/*
 * fromValue matches case-sensitively: "dark" gives DARK, but "Dark" gives LIGHT.
 */
package theme

/** The system's light or dark theme, by the value the system theme protocol reports. */
enum class SystemTheme(val value: String) {
    LIGHT("light"),
    DARK("dark");

    companion object {
        /** The theme of a reported value; any other value is the light default. */
        @JvmStatic
        fun fromValue(value: String): SystemTheme = entries.firstOrNull { it.value == value } ?: LIGHT
    }
}
