package requests

import com.fenrotor.universalapp.logging.LoggingProtocol

/** The result of the app's request (the share sheet, request code 20124) came back. */
object RequestResultHandler {
    @JvmStatic
    fun onResult() {
        LoggingProtocol.logCounter("request_result")
    }
}
