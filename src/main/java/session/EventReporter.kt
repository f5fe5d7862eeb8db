/*
 * Both calls go through the single instance. onAppStart enables the event stream before it starts
 * the uploader. reportEvent sends the given name with "report", an empty parameter list and false.
 */
package session

import events.EventStream
import events.EventUploader

/**
 * The session's event reporting: each start of the app turns the event stream on and starts its
 * uploader (the app's leave turns both off), and reportEvent sends one named event.
 */
class EventReporter private constructor() {

    fun onAppStart() {
        EventStream.setEnabled(true)
        EventUploader.getInstance().start()
    }

    fun reportEvent(name: String) {
        EventStream.sendEvent(name, "report", emptyList(), false)
    }

    companion object {
        private val instance = EventReporter()

        @JvmStatic
        fun getInstance() = instance
    }
}
