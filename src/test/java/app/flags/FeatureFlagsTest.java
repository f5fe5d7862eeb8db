/*
 * Checks that feature flags loaded from JSON are seen through typed accessors, by name through
 * FlagMap, and through FlagSettings, and that bad values fall back to defaults.
 */
package app.flags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fenrotor.client.flags.Flag;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class FeatureFlagsTest {
    @After
    public void clear() {
        // FeatureFlags is a shared singleton, so each test clears it afterwards.
        FeatureFlags.get().clear();
    }

    @Test
    public void settingsFlagsAreReadByAccessorAndByName() throws Exception {
        FeatureFlags flags = FeatureFlags.getInstance();
        // Before any load, the accessors return their defaults.
        assertFalse(flags.isGameActivityFeaturesEnabled());
        assertEquals(10, flags.getMaxExitReasonCount());

        // All values arrive as strings, and True with a capital letter still reads as boolean
        // true.
        flags.load(new JSONObject().put("GameActivityFeaturesEnabled", "True").put("MaxExitReasonCount", "7")
                .put("Flag1", "true").put("IntFlag1", "oops"), true);
        assertTrue(FeatureFlags.get().isGameActivityFeaturesEnabled());
        assertEquals(7, flags.getMaxExitReasonCount());

        FlagMap map = flags;
        Flag flag = map.getFlag("GameActivityFeaturesEnabled");
        assertTrue(flag instanceof Flag.BooleanFlag && flag.isCached());
        assertFalse(map.getFlag("MaxExitReasonCount") instanceof Flag.BooleanFlag);
        assertNull(map.getFlag(null));
        // There is one entry for each of the four loaded keys, and a null name finds nothing.
        assertEquals(4, map.getEntries().size());

        FlagSettings settings = new FlagSettings.Factory().create();
        assertTrue(settings.isFlag1());
        assertEquals(0, settings.getIntFlag1()); // a non-number reads as the default
        assertNull(settings.getStringFlag1());
    }
}
