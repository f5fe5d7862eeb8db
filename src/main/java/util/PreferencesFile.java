/*
 * Builds the absolute path of the settings XML file from the application's data directory, for
 * code that needs the file itself rather than the preferences API.
 */
package util;

import android.app.Activity;

import app.device.PreferencesHelper;

import java.io.File;

/**
 * The file that holds the app's settings (PreferencesHelper.getPreferences), for the engine to read.
 */
public final class PreferencesFile {
    private final File file;

    private PreferencesFile(File file) {
        this.file = file;
    }

    public static PreferencesFile from(Activity activity) {
        // The path follows the dataDir/shared_prefs/<name>.xml layout Android uses for
        // SharedPreferences files.
        File dir = new File(activity.getApplicationContext().getDataDir(), "shared_prefs");
        return new PreferencesFile(new File(dir, PreferencesHelper.PREFERENCES_FILE + ".xml"));
    }

    public String path() {
        return file.getAbsolutePath();
    }
}
