/*
 * Lists the standardized fields the engine's telemetry can fill in itself.
 */
package com.fenrotor.protocols.telemetrybindingsplatforminterface.generated

/** A field the engine's telemetry fills in itself (ADD_OS_INFO: the device's OS information). */
enum class TelemetryStandardizedField {
    ADD_OS_INFO,
}
