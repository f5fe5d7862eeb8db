/*
 * Immutable payload of a telemetry event built through the AutoValue-generated builder; params is
 * an ordered list of pairs, so one name may appear more than once.
 */
package com.fenrotor.engine.jni.autovalue;

import android.util.Pair;

import com.google.auto.value.AutoValue;

import java.util.List;

/** What a telemetry event carries: the engine's operations (addOSInfo, ...) and name-value params. */
@AutoValue
public abstract class TelemetryEventData {
    public abstract List<String> operations();

    public abstract List<Pair<String, String>> params();

    /**
     * build() throws unless both lists were set; an empty list counts as set.
     */
    public static Builder builder() {
        return new AutoValue_TelemetryEventData.Builder();
    }

    @AutoValue.Builder
    public abstract static class Builder {
        public abstract Builder setOperations(List<String> operations);

        public abstract Builder setParams(List<Pair<String, String>> params);

        public abstract TelemetryEventData build();
    }
}
