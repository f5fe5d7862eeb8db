package launcher

/**
 * The launcher entry of the app and its migration between launcher components.
 */
object LauncherMigration
