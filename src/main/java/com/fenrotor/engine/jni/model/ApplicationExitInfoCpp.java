/*
 * Immutable record of a process exit whose constructor copies its nine arguments into public final
 * fields in order, with no checks, so null strings pass through.
 */
package com.fenrotor.engine.jni.model;

/**
 * One previous exit of the app's processes, handed to the engine (PreviousExitReporter).
 */
public class ApplicationExitInfoCpp {
    public final int pid;
    public final int status;
    public final long timestamp;
    public final String reason;
    public final String subreason;
    public final String description;
    public final long pss;
    public final long rss;
    public final int importance;

    /**
     * Callers must keep the argument order, since several neighbours share a type, such as pss and
     * rss, both long.
     */
    public ApplicationExitInfoCpp(int pid, int status, long timestamp, String reason, String subreason,
            String description, long pss, long rss, int importance) {
        this.pid = pid;
        this.status = status;
        this.timestamp = timestamp;
        this.reason = reason;
        this.subreason = subreason;
        this.description = description;
        this.pss = pss;
        this.rss = rss;
        this.importance = importance;
    }
}
