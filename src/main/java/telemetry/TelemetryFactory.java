/*
 * The package name is read once, at construction. Each create builds a fresh map, so every call
 * yields a new session id and start time. LinkedHashMap keeps the JSON keys in insertion order:
 * app, version, session, started.
 */
package telemetry;

import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Makes the telemetry session of one app process: the app and its version, a new session id and
 * the time the session began, as JSON.
 */
public class TelemetryFactory {
    private final String packageName;

    public TelemetryFactory(Context context) {
        packageName = context.getPackageName();
    }

    public String create(Context context) {
        Map<String, Object> session = new LinkedHashMap<>();
        session.put("app", packageName);
        try {
            session.put("version", context.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup keeps the version key, with an empty string.
            session.put("version", "");
        }
        session.put("session", UUID.randomUUID().toString());
        // Wall-clock milliseconds since the Unix epoch.
        session.put("started", System.currentTimeMillis());
        return new JSONObject(session).toString();
    }
}
