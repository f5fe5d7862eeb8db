package bridge

import org.json.JSONObject

/** The app's request (the share sheet) came back; detail {"success": true|false}. */
class RequestResultEvent(success: Boolean) :
    BridgeEvent("RequestResult", "App", JSONObject().put("success", success).toString())
