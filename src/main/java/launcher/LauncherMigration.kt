package launcher

/**
 * The launcher entry of the app and its migration between launcher components.
 */
object LauncherMigration {
    /** What a migration of pinned shortcuts off the launcher aliases came to. */
    sealed interface MigrationOutcome {
        data object Skipped : MigrationOutcome

        data class Migrated(val count: Int) : MigrationOutcome

        data class Failed(val count: Int, val failureReason: String) : MigrationOutcome
    }
}
