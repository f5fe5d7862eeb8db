/*
 * Joins the key and the flag's value with "=", so key "a" with value 1 gives "a=1".
 */
package shellflags

import com.fenrotor.client.flags.Flag

/** One flag as the shell hands it to the engine: name=value. */
object ShellFlagFormatter {
    @JvmStatic
    fun format(key: String, flag: Flag): String = "$key=${flag.value}"
}
