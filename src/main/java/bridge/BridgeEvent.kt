package bridge

/** An event the app broadcasts to the engine: its name, namespace and detail (JSON). */
abstract class BridgeEvent(val eventName: String, val namespace: String, val detail: String)
