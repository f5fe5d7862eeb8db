/*
 * Immutable telemetry event whose implementation AutoValue generates as AutoValue_TelemetryEvent;
 * builder() is the only way to make one shown here.
 */
package com.fenrotor.engine.jni.autovalue;

import com.google.auto.value.AutoValue;

/** A telemetry event for the engine (LoggingProtocol.logTelemetryEvent): its type, config and data. */
@AutoValue
public abstract class TelemetryEvent {
    public abstract String eventType();

    public abstract TelemetryEventConfig config();

    public abstract TelemetryEventData data();

    /**
     * None of the three properties is marked nullable, so build() throws if any setter was
     * skipped.
     */
    public static Builder builder() {
        return new AutoValue_TelemetryEvent.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setEventType(String eventType);

        public abstract Builder setConfig(TelemetryEventConfig config);

        public abstract Builder setData(TelemetryEventData data);

        public abstract TelemetryEvent build();
    }
}
