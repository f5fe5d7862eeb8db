/*
 * Exposes flags both by name lookup and as a set of name-to-Flag entries.
 */
package app.flags;

import com.fenrotor.client.flags.Flag;
import java.util.Map;
import java.util.Set;

public interface FlagMap {
    Flag getFlag(String name);

    Set<Map.Entry<String, Flag>> getEntries();
}
