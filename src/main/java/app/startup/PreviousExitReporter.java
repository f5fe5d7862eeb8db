/*
 * Turns the system's record of this app's past process exits into a list of ApplicationExitInfoCpp
 * objects. getExitReasons reads that history on Android R and later, drops exits from processes
 * whose name ends in an ignored suffix, and gets readable reason and subreason text by parsing
 * each record's toString with parseExitField. shouldSkipReport does the dropping and, for each
 * dropped exit, sends a telemetry event built by reportInferredCrash, so the filtering step also
 * reports.
 */
package app.startup;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.system.OsConstants;
import android.util.Pair;

import app.flags.FeatureFlags;

import com.fenrotor.engine.jni.autovalue.TelemetryEvent;
import com.fenrotor.engine.jni.autovalue.TelemetryEventConfig;
import com.fenrotor.engine.jni.autovalue.TelemetryEventData;
import com.fenrotor.engine.jni.model.ApplicationExitInfoCpp;
import com.fenrotor.universalapp.logging.LoggingProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import logging.Logger;

public class PreviousExitReporter {

    /**
     * Matched with endsWith against the whole process name, so a process named "<package>:isolate"
     * is skipped while the main process is not.
     */
    public static final String[] IGNORED_PROCESS_SUFFIXES = {":isolate"};

    public static List<ApplicationExitInfoCpp> getExitReasons(Context context) {
        // Exit reasons are only available on Android R and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return Collections.emptyList();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return Collections.emptyList();
        }
        // A null package name and pid 0 ask for all recorded exits of the calling package, at most
        // the count given by FeatureFlags.
        final List<ApplicationExitInfo> historicalProcessExitReasons = activityManager.getHistoricalProcessExitReasons(null, 0, FeatureFlags.getInstance().getMaxExitReasonCount());
        if (historicalProcessExitReasons.isEmpty()) {
            return Collections.emptyList();
        }
        List<ApplicationExitInfoCpp> result = new ArrayList<>();
        for (ApplicationExitInfo info : historicalProcessExitReasons) {
            // A skipped exit is left out of the result, but shouldSkipReport has already sent its
            // telemetry event.
            if (shouldSkipReport(info)) {
                continue;
            }
            // Android API gives us the status and reason of the exit, but not terribly human
            // readable messages.  However, we can parse that from the info's toString() method.
            final int reasonCode = info.getReason();
            final int status = info.getStatus();
            final String infoString = info.toString();
            String reason = parseExitField(infoString, "reason");
            String subreason = parseExitField(infoString, "subreason");
            // The low-memory override applies only when the reason text parsed; if parsing
            // returned the sentinel, the parsed subreason is kept unchanged.
            if (!reason.equals("APPLICATION EXIT INFO FORMAT CHANGED")) {
                if (!ActivityManager.isLowMemoryKillReportSupported()) {
                    // Without low memory kill reporting, a process killed by SIGKILL is
                    // reported with the special subreason "LOW_MEMORY".
                    if (reasonCode == ApplicationExitInfo.REASON_SIGNALED && status == OsConstants.SIGKILL) {
                        subreason = "LOW_MEMORY";
                    }
                }
            }
            // Pid, status, timestamp, description, PSS, RSS and importance are copied straight
            // from the record; only reason and subreason are parsed text.
            ApplicationExitInfoCpp infoCpp = new ApplicationExitInfoCpp(
                    info.getPid(),
                    info.getStatus(),
                    info.getTimestamp(),
                    reason,
                    subreason,
                    info.getDescription(),
                    info.getPss(),
                    info.getRss(),
                    info.getImportance());
            result.add(infoCpp);
        }
        // Empty when nothing was recorded or when every exit was skipped.
        return result;
    }

    public static String parseExitField(String info, String field) {
        // Only "reason" and "subreason" are accepted; any other field gets a separate error string
        // rather than the format-change sentinel.
        if (!(field.equals("reason") || field.equals("subreason"))) {
            return "INVALID USE OF FUNCTION";
        }
        final String reasonToken = field + "=";
        // Example: for info "x reason=2 (SIGNAL) subreason=0 (NONE) y" and field "reason", the
        // substring starts at "reason=", the first ") " ends it at "reason=2 (SIGNAL", and the
        // text after "(" is returned, giving "SIGNAL".
        final int startIdx = info.indexOf(reasonToken);
        // Returns the text after the first '(' of the field, up to the next ") "
        if (startIdx != -1) {
            String substr = info.substring(startIdx);
            final String endToken = ") ";
            int endIdx = substr.indexOf(endToken);
            if (endIdx != -1) {
                String fieldString = substr.substring(0, endIdx);
                if (fieldString.indexOf('(') != -1) {
                    return fieldString.substring(fieldString.indexOf('(') + 1);
                }
            }
        }
        // Returned when the token, a following ") " or the "(" is missing, for example when the
        // field is last and ends in ")" with no space; getExitReasons compares against this exact
        // text.
        return "APPLICATION EXIT INFO FORMAT CHANGED";
    }

    // Reports an event for an inferred crash whose report is skipped.
    public static void reportInferredCrash(ApplicationExitInfo exitInfo){
        // ApplicationExitInfo exists only from Android R, so older versions send nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        List<String> tags = new ArrayList<>();
        tags.add("Points");
        tags.add("EventIngest");

        List<String> operations = new ArrayList<>();
        operations.add("addOSInfo");
        operations.add("addUniverseId");
        operations.add("addPlaceId");
        operations.add("addSessionId");

        List<Pair<String, String>> params = new ArrayList<>();
        // getDescription may return null, in which case the description param carries null.
        params.add(new Pair("description", exitInfo.getDescription()));
        params.add(new Pair("importance", String.valueOf(exitInfo.getImportance())));
        params.add(new Pair("processName", exitInfo.getProcessName()));

        final String infoString = exitInfo.toString();
        String reason = parseExitField(infoString, "reason");
        String subreason = parseExitField(infoString, "subreason");

        params.add(new Pair("reason", reason));
        params.add(new Pair("subreason", subreason));

        // The event type, event name and targets are fixed strings, and the sample rate is read
        // from FeatureFlags on each call.
        TelemetryEvent event = TelemetryEvent.builder()
                .setEventType("RobloxTelemetry")
                .setConfig(
                    TelemetryEventConfig.builder()
                        .setTargets(tags)
                        .setSampleRate(FeatureFlags.getInstance().getSkipInferredCrashSampleRate())
                        .setEventName("SkipInferredCrashEvent")
                        .build()
                )
                .setData(
                    TelemetryEventData.builder()
                        .setOperations(operations)
                        .setParams(params)
                        .build()
                )
                .build();
        LoggingProtocol.logTelemetryEvent(event);
    }

    public static Boolean shouldSkipReport(ApplicationExitInfo exitInfo){
        // Only on Android R and above
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            // Below Android R nothing is skipped.
            return false;
        }
        // Skip report for specified processes.
        for (String suffix : IGNORED_PROCESS_SUFFIXES) {
            // The loop returns at the first matching suffix, so each exit sends at most one
            // telemetry event.
            String currentProcess = exitInfo.getProcessName();
            if (currentProcess.endsWith(suffix)) {
                Logger.info("PreviousExitReasonHelper", "Skipping reporting inferred crash for process name " + currentProcess);
                reportInferredCrash(exitInfo);
                return true;
            }
        }
        return false;
    }
}
