package com.fenrotor.protocols.telemetrybindingsplatforminterface.generated

/**
 * One telemetry config as the engine's telemetry receives it with each report: its name, backends,
 * creation date (yyyy-mm-dd), description and sample rate in percent.
 */
data class TelemetryConfig(
    val name: String,
    val backends: Set<TelemetryBackend>,
    val createdAt: String,
    val description: String,
    val sampleRate: Int,
)
