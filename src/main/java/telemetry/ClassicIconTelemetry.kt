/*
 * Defines the telemetry configs for Classic Theme launcher-icon swaps and the functions that
 * report to them. Each swap success or failure takes one of two paths, chosen per call by a
 * feature flag. In split mode it increments a counter-only config and logs to a separate
 * event-only config. In combined mode it sends both the counter and the event to one config that
 * carries a sample rate. Shortcut-migration reports use the split pair whatever the flag says, and
 * every config is built lazily on first use and then reused for the life of the process.
 */
package telemetry

import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryBackend
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryConfig
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryStandardizedField
import app.flags.FeatureFlags
import launcher.LauncherMigration.MigrationOutcome
import telemetrycore.TelemetryEvents

object ClassicIconTelemetry {
    /**
     * Counter-only config for split-mode successes; unlike the combined configs, it sets no sample
     * rate.
     */
    private val successCounterConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetSuccessCounterAndroid",
            backends = setOf(TelemetryBackend.COUNTER),
        ).apply {
            createdAt(2026, 9, 4)
            description("Counter for successful Classic Theme launcher-icon swaps.")
        }.build()
    }

    /**
     * Event-only config for split-mode successes. Its name is the same string as
     * combinedSuccessConfig's, so events under that name can come from either path: split-mode
     * payloads carry iconName, while combined-mode payloads carry classicActive.
     */
    private val successEventConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetSuccessAndroid",
            backends = setOf(TelemetryBackend.EVENT_INGEST),
        ).apply {
            createdAt(2026, 9, 4)
            description(
                "Event for a successful Classic Theme launcher-icon swap (iconName: \"classic\" = " +
                    "swapped to the Classic icon, \"default\" = reverted).",
            )
        }.build()
    }

    private val failureCounterConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetFailureCounterAndroid",
            backends = setOf(TelemetryBackend.COUNTER),
        ).apply {
            createdAt(2026, 9, 4)
            description("Counter for a failed Classic Theme launcher-icon swap.")
        }.build()
    }

    /**
     * Shares its name with combinedFailureConfig; split-mode failure events are told apart by
     * iconName in place of classicActive.
     */
    private val failureEventConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetFailureAndroid",
            backends = setOf(TelemetryBackend.EVENT_INGEST),
        ).apply {
            createdAt(2026, 9, 4)
            description("Event for a failed Classic Theme launcher-icon swap, with error details.")
        }.build()
    }

    /**
     * Both migration configs are used by reportShortcutMigration whatever the split flag says.
     */
    private val migrationCounterConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconShortcutMigrationCounterAndroid",
            backends = setOf(TelemetryBackend.COUNTER),
        ).apply {
            createdAt(2026, 9, 18)
            description(
                "Counter for pinned-shortcut migrations off the launcher aliases, attempted during a " +
                    "Classic Theme launcher-icon swap.",
            )
        }.build()
    }

    private val migrationEventConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconShortcutMigrationAndroid",
            backends = setOf(TelemetryBackend.EVENT_INGEST),
        ).apply {
            createdAt(2026, 9, 18)
            description(
                "Event for a pinned-shortcut migration off the launcher aliases during a Classic Theme " +
                    "launcher-icon swap (outcome: \"migrated\" or \"failed\", the number of shortcuts " +
                    "involved, and the failure reason). A failure means the icon swap was deferred to " +
                    "protect the shortcuts.",
            )
        }.build()
    }

    /**
     * One config serves as both counter and event. The sample rate is read from FeatureFlags only
     * when this lazy value is first accessed, so a later change to that flag does not reach this
     * config within the same process.
     */
    private val combinedSuccessConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetSuccessAndroid",
            backends = setOf(TelemetryBackend.COUNTER, TelemetryBackend.EVENT_INGEST),
        ).apply {
            sampleRate(FeatureFlags.getInstance().getSystemThemeClassicIconTelemetrySampleRate())
            createdAt(2026, 8, 28)
            description(
                "Successful Classic Theme launcher-icon swaps (classicActive: true = swapped to the Classic " +
                    "icon, false = reverted to default).",
            )
        }.build()
    }

    private val combinedFailureConfig by lazy {
        TelemetryEvents.ConfigBuilder(
            name = "SystemThemeClassicIconSetFailureAndroid",
            backends = setOf(TelemetryBackend.COUNTER, TelemetryBackend.EVENT_INGEST),
        ).apply {
            sampleRate(FeatureFlags.getInstance().getSystemThemeClassicIconTelemetrySampleRate())
            createdAt(2026, 8, 28)
            description(
                "A Classic Theme launcher-icon swap failed; the event carries classicActive and the error " +
                    "class/message (the counter carries classicActive only).",
            )
        }.build()
    }

    /**
     * These accessors return the cached lazy instances; the first call to each one builds its
     * config.
     */
    fun getCombinedSuccess(): TelemetryConfig = combinedSuccessConfig

    fun getCombinedFailure(): TelemetryConfig = combinedFailureConfig

    fun getSuccessCounter(): TelemetryConfig = successCounterConfig

    fun getSuccessEvent(): TelemetryConfig = successEventConfig

    fun getFailureCounter(): TelemetryConfig = failureCounterConfig

    fun getFailureEvent(): TelemetryConfig = failureEventConfig

    fun getMigrationCounter(): TelemetryConfig = migrationCounterConfig

    fun getMigrationEvent(): TelemetryConfig = migrationEventConfig

    /**
     * Maps the swap direction to the payload string: true gives "classic" and false gives
     * "default".
     */
    fun iconName(classicActive: Boolean): String = if (classicActive) "classic" else "default"

    /** Records a successful Classic Theme launcher-icon swap. */
    fun reportSwapSuccess(classicActive: Boolean) {
        // The flag is read on every call, so the path can change between reports without
        // rebuilding any config. The early return keeps split mode from also falling through to
        // the combined report.
        if (FeatureFlags.getInstance().getSystemThemeClassicIconTelemetrySplitCounterAndEvent()) {
            TelemetryEvents.incrementCounter(getSuccessCounter())
            TelemetryEvents.logEvent(
                getSuccessEvent(),
                TelemetryEvents.DataBuilder().apply {
                    // Split mode sends the direction as a string, not as the boolean the combined
                    // path uses.
                    putString("iconName", iconName(classicActive))
                    addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
                }.build(),
            )
            return
        }

        reportCombinedSwapSuccess(classicActive)
    }

    /** Reports a successful swap to the single config that serves as both counter and event. */
    fun reportCombinedSwapSuccess(classicActive: Boolean) {
        // One payload is built and passed to both the counter increment and the event log, so both
        // records carry the same classicActive value and OS info.
        val data =
            TelemetryEvents.DataBuilder().apply {
                put("classicActive", classicActive)
                addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
            }.build()
        TelemetryEvents.incrementCounterWithData(getCombinedSuccess(), data)
        TelemetryEvents.logEvent(getCombinedSuccess(), data)
    }

    /** Records a failed Classic Theme launcher-icon swap, with the error details. */
    fun reportSwapFailure(classicActive: Boolean, error: Throwable) {
        if (FeatureFlags.getInstance().getSystemThemeClassicIconTelemetrySplitCounterAndEvent()) {
            TelemetryEvents.incrementCounter(getFailureCounter())
            TelemetryEvents.logEvent(
                getFailureEvent(),
                TelemetryEvents.DataBuilder().apply {
                    putString("iconName", iconName(classicActive))
                    // errorClass is the fully qualified runtime class, for example
                    // java.lang.IllegalStateException, not the declared Throwable type. A
                    // throwable with a null message is sent with an empty errorMessage rather than
                    // leaving the key out.
                    putString("errorClass", error.javaClass.name)
                    putString("errorMessage", error.message.orEmpty())
                    addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
                }.build(),
            )
            return
        }

        reportCombinedSwapFailure(classicActive, error)
    }

    /** Reports a failed swap to the single config that serves as both counter and event. */
    fun reportCombinedSwapFailure(classicActive: Boolean, error: Throwable) {
        // The counter payload holds only classicActive and OS info; the error fields go only into
        // the separate event payload below, as the config's description states.
        val counterData =
            TelemetryEvents.DataBuilder().apply {
                put("classicActive", classicActive)
                addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
            }.build()
        TelemetryEvents.incrementCounterWithData(getCombinedFailure(), counterData)

        val eventData =
            TelemetryEvents.DataBuilder().apply {
                put("classicActive", classicActive)
                putString("errorClass", error.javaClass.name)
                putString("errorMessage", error.message.orEmpty())
                addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
            }.build()
        TelemetryEvents.logEvent(getCombinedFailure(), eventData)
    }

    /**
     * Records pinned-shortcut migrations attempted during the swap. A Skipped outcome records
     * nothing.
     */
    fun reportShortcutMigration(migration: MigrationOutcome) {
        // Destructures a Triple chosen by outcome. Skipped returns from the whole function here,
        // so neither the counter nor the event is recorded. Example: Failed with count 3 yields
        // ("failed", 3, its failureReason), and Migrated with count 3 yields ("migrated", 3,
        // null).
        val (outcome, shortcutCount, failureReason) =
            when (migration) {
                MigrationOutcome.Skipped -> return
                is MigrationOutcome.Migrated -> Triple("migrated", migration.count, null)
                is MigrationOutcome.Failed -> Triple("failed", migration.count, migration.failureReason)
            }
        // The counter is incremented with no payload; the outcome details go only into the event.
        TelemetryEvents.incrementCounter(getMigrationCounter())
        TelemetryEvents.logEvent(
            getMigrationEvent(),
            TelemetryEvents.DataBuilder().apply {
                putString("outcome", outcome)
                putNumber("shortcutCount", shortcutCount)
                // Only Failed supplies a reason, so migrated events carry no failureReason key at
                // all.
                failureReason?.let { putString("failureReason", it) }
                addStandardizedField(TelemetryStandardizedField.ADD_OS_INFO)
            }.build(),
        )
    }
}
