/*
 * One process-wide instance holds the latest Status and a reported flag under its monitor.
 * setStatus stores a status and clears the flag. checkForUpgrade reads and sets the flag in one
 * locked step, then calls the listener with the lock released.
 */
package com.fenrotor.client;

/**
 * Holds the upgrade status the engine reports at login (optional or required, with the APK's URL
 * and checksum) and hands it to the game activity's check on each foreground or login: the first
 * check after a new status gets it as its result, later checks get it as the current status.
 */
public final class AppUpgradeChecker {
    private static final AppUpgradeChecker INSTANCE = new AppUpgradeChecker();

    private Status status;
    /**
     * Cleared by setStatus and set by every check, even one that finds no status.
     */
    private boolean reported;

    private AppUpgradeChecker() {}

    public static AppUpgradeChecker getInstance() {
        return INSTANCE;
    }

    public synchronized void setStatus(Status status) {
        this.status = status;
        reported = false;
    }

    /** Tells the listener the stored status; nothing when no upgrade status was reported. */
    public void checkForUpgrade(Listener listener) {
        Status current;
        boolean first;
        // Reading and setting together means two concurrent checks cannot both see first.
        synchronized (this) {
            current = status;
            first = !reported;
            reported = true;
        }
        // A check before any setStatus returns here with the flag already set; the next setStatus
        // clears it, so that status still arrives through onResult.
        if (current == null) {
            return;
        }
        if (first) {
            listener.onResult(current);
        } else {
            listener.onStatus(current);
        }
    }

    public interface Listener {
        /** The first check after a new status. */
        void onResult(Status result);

        /** Every later check while the status holds. */
        void onStatus(Status status);
    }

    /**
     * Mutable and not copied: the listener gets the very object that setStatus stored, so changes
     * to it show in later checks.
     */
    public static class Status {
        private static final int NONE = 0;
        private static final int OPTIONAL = 1;
        private static final int REQUIRED = 2;
        private static final int NEW_APP = 3;

        /**
         * A single code, so setRequired after setOptional makes isOptional false; a new Status
         * starts as NONE with an empty URL and checksum.
         */
        private int code = NONE;
        private String apkUrl = "";
        private String apkCheckSum = "";

        public boolean isOptional() {
            return code == OPTIONAL;
        }

        public boolean isRequired() {
            return code == REQUIRED;
        }

        public boolean isNewApp() {
            return code == NEW_APP;
        }

        public void setOptional() {
            code = OPTIONAL;
        }

        public void setRequired() {
            code = REQUIRED;
        }

        public void setNone() {
            code = NONE;
        }

        public String getApkUrl() {
            return apkUrl;
        }

        public void setApkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
        }

        public String getApkCheckSum() {
            return apkCheckSum;
        }

        public void setApkCheckSum(String apkCheckSum) {
            this.apkCheckSum = apkCheckSum;
        }
    }
}
