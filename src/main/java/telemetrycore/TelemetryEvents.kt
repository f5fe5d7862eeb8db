/*
 * A report needs two parts. ConfigBuilder makes the TelemetryConfig (name, backends, creation
 * date, description and sample rate), and DataBuilder makes the Data. The three public calls hand
 * both to native functions; incrementCounter sends no data. build copies the builder's contents,
 * so a builder reused after build leaves earlier Data unchanged.
 */
package telemetrycore

import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryBackend
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryConfig
import com.fenrotor.protocols.telemetrybindingsplatforminterface.generated.TelemetryStandardizedField

/**
 * The app's counters and events. Each report goes to the engine's telemetry with its config, which
 * carries the backends and the sample rate the engine applies. The engine library must be loaded
 * (com.fenrotor.gloop.Loader).
 */
object TelemetryEvents {

    class ConfigBuilder(private val name: String, private val backends: Set<TelemetryBackend>) {
        /**
         * Stays empty when createdAt is never called.
         */
        private var date = ""
        private var text = ""
        /**
         * 100 unless sampleRate sets another value.
         */
        private var rate = 100

        fun createdAt(year: Int, month: Int, day: Int) {
            // Year, month and day are zero-padded to four, two and two digits and joined by
            // hyphens.
            date = "%04d-%02d-%02d".format(year, month, day)
        }

        /** Percent of the reports that are kept. */
        fun sampleRate(percent: Int) {
            rate = percent
        }

        fun description(description: String) {
            text = description
        }

        fun build() = TelemetryConfig(name, backends, date, text, rate)
    }

    /** The fields of one report, and the standardized fields the engine adds to it. */
    data class Data(val fields: Map<String, Any>, val standardizedFields: Set<TelemetryStandardizedField>)

    class DataBuilder {
        /**
         * Insertion-ordered. Putting a key again replaces its value, whatever the earlier value's
         * type.
         */
        private val fields = LinkedHashMap<String, Any>()
        /**
         * A field added twice is kept once.
         */
        private val standardizedFields = LinkedHashSet<TelemetryStandardizedField>()

        fun putString(key: String, value: String) {
            fields[key] = value
        }

        fun put(key: String, value: Boolean) {
            fields[key] = value
        }

        fun putNumber(key: String, value: Int) {
            fields[key] = value
        }

        fun addStandardizedField(field: TelemetryStandardizedField) {
            standardizedFields += field
        }

        fun build() = Data(fields.toMap(), standardizedFields.toSet())
    }

    fun incrementCounter(config: TelemetryConfig) = nativeIncrementCounter(config, null)

    fun incrementCounterWithData(config: TelemetryConfig, data: Data) = nativeIncrementCounter(config, data)

    fun logEvent(config: TelemetryConfig, data: Data) = nativeLogEvent(config, data)

    /**
     * Bound to the engine's native library. A call before that library is loaded throws
     * UnsatisfiedLinkError.
     */
    @JvmStatic
    private external fun nativeIncrementCounter(config: TelemetryConfig, data: Data?)

    @JvmStatic
    private external fun nativeLogEvent(config: TelemetryConfig, data: Data)
}
