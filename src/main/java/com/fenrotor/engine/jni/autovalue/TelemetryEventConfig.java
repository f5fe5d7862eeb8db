/*
 * Immutable config of one telemetry event, built through the AutoValue-generated builder and read
 * back through targets, sampleRate and eventName.
 */
package com.fenrotor.engine.jni.autovalue;

import com.google.auto.value.AutoValue;

import java.util.List;

/** Where a telemetry event goes (targets), the percent of events kept, and the event's name. */
@AutoValue
public abstract class TelemetryEventConfig {
    public abstract List<String> targets();

    public abstract int sampleRate();

    public abstract String eventName();

    /**
     * build() throws when any property was never set, the int sampleRate included, rather than
     * falling back to 0.
     */
    public static Builder builder() {
        return new AutoValue_TelemetryEventConfig.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setTargets(List<String> targets);

        public abstract Builder setSampleRate(int sampleRate);

        public abstract Builder setEventName(String eventName);

        public abstract TelemetryEventConfig build();
    }
}
