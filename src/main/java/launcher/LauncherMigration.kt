package launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent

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

    /**
     * The activity the launcher starts the app through. Where the launcher entry is an
     * activity-alias (the launcher icon swaps between aliases), it is the activity the alias stands
     * for, which no swap disables.
     */
    fun launcherComponent(context: Context): ComponentName {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.packageName)
        val entry = checkNotNull(context.packageManager.resolveActivity(launcher, 0)) { "no launcher activity" }.activityInfo
        return ComponentName(entry.packageName, entry.targetActivity ?: entry.name)
    }
}
