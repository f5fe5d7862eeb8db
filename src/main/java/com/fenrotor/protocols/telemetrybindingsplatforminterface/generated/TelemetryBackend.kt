/*
 * Lists the two backends a telemetry config can send its reports to.
 */
package com.fenrotor.protocols.telemetrybindingsplatforminterface.generated

/** Where the engine's telemetry sends the reports of a config. */
enum class TelemetryBackend {
    COUNTER,
    EVENT_INGEST,
}
