/*
 * Checks, under Robolectric, exactly what ClassicIconTelemetry passes to the engine for icon swaps
 * and shortcut migrations, first with the split flag on and then with it off. The engine's calls
 * are read back from log lines under the tag "EngineStub", so the order of reports in the test is
 * the order that gets asserted.
 */
package telemetry

import app.flags.FeatureFlags
import com.fenrotor.gloop.Loader
import launcher.LauncherMigration.MigrationOutcome
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ClassicIconTelemetryTest {

    /** What the engine received: call, config name, sample rate, data fields ("-" for none). */
    private fun received() = ShadowLog.getLogsForTag("EngineStub").map { it.msg }
        .filter { it.startsWith("incrementCounter") || it.startsWith("logEvent") }
        .map {
            // The call is the text before the first space, the name runs from "name=" to the next
            // comma, the rate from "sampleRate=" to the next ")", and the fields from "fields="
            // through the first "}"; a message with no fields gives "-".
            val fields = if ("fields=" in it) it.substringAfter("fields=").substringBefore("}") + "}" else "-"
            "${it.substringBefore(" ")} ${it.substringAfter("name=").substringBefore(",")} " +
                "${it.substringAfter("sampleRate=").substringBefore(")")} $fields"
        }

    /**
     * The rate "25" shows up only in the combined-mode lines, while split-mode lines carry 100.
     */
    private fun split(on: Boolean) = FeatureFlags.get().load(
        JSONObject().put("SystemThemeClassicIconTelemetrySplitCounterAndEvent", on.toString())
            .put("SystemThemeClassicIconTelemetrySampleRate", "25"),
        false,
    )

    @Test
    fun swapsAndMigrationsReachTheEngineInSplitAndCombinedModes() {
        Loader.get().load()
        split(true)
        // In split mode true gives iconName=classic and false gives default; combined mode sends
        // the same boolean as classicActive instead.
        ClassicIconTelemetry.reportSwapSuccess(true)
        ClassicIconTelemetry.reportSwapFailure(false, IllegalStateException("no alias"))
        // Skipped must send nothing: the expected list goes straight from the swap failure to the
        // failed migration.
        ClassicIconTelemetry.reportShortcutMigration(MigrationOutcome.Skipped)
        ClassicIconTelemetry.reportShortcutMigration(MigrationOutcome.Failed(2, "shortcut busy"))
        ClassicIconTelemetry.reportShortcutMigration(MigrationOutcome.Migrated(3))
        split(false)
        ClassicIconTelemetry.reportSwapSuccess(false)
        // An exception with a null message must come out as an empty errorMessage.
        ClassicIconTelemetry.reportSwapFailure(true, IllegalStateException())
        // The whole list must match exactly, so any extra, missing or reordered engine call fails
        // the test; each report gives a counter line, then an event line.
        assertEquals(
            listOf(
                "incrementCounter SystemThemeClassicIconSetSuccessCounterAndroid 100 -",
                "logEvent SystemThemeClassicIconSetSuccessAndroid 100 {iconName=classic}",
                "incrementCounter SystemThemeClassicIconSetFailureCounterAndroid 100 -",
                "logEvent SystemThemeClassicIconSetFailureAndroid 100 " +
                    "{iconName=default, errorClass=java.lang.IllegalStateException, errorMessage=no alias}",
                "incrementCounter SystemThemeClassicIconShortcutMigrationCounterAndroid 100 -",
                "logEvent SystemThemeClassicIconShortcutMigrationAndroid 100 " +
                    "{outcome=failed, shortcutCount=2, failureReason=shortcut busy}",
                "incrementCounter SystemThemeClassicIconShortcutMigrationCounterAndroid 100 -",
                "logEvent SystemThemeClassicIconShortcutMigrationAndroid 100 {outcome=migrated, shortcutCount=3}",
                "incrementCounter SystemThemeClassicIconSetSuccessAndroid 25 {classicActive=false}",
                "logEvent SystemThemeClassicIconSetSuccessAndroid 25 {classicActive=false}",
                "incrementCounter SystemThemeClassicIconSetFailureAndroid 25 {classicActive=true}",
                "logEvent SystemThemeClassicIconSetFailureAndroid 25 " +
                    "{classicActive=true, errorClass=java.lang.IllegalStateException, errorMessage=}",
            ),
            received(),
        )
    }
}
