/*
 * Parses a push's call data into the fields the app needs, keeping the raw string as payload.
 */
package com.fenrotor.protocols.calling

import org.json.JSONException
import org.json.JSONObject

/**
 * An incoming call push: its call data (a JSON object with "callId" and the caller's "userId")
 * is handed to the engine as is, in [payload].
 */
data class IncomingCallData(
  val callId: String,
  val callerName: String?,
  val userId: Long?,
  val payload: String,
) {
  companion object {
    // Null when the call data is no JSON object or carries no callId.
    fun from(callData: String, callerName: String?): IncomingCallData? {
      val json = try {
        JSONObject(callData)
      } catch (e: JSONException) {
        return null
      }
      // optString gives "" for a missing callId, and ifEmpty then returns null from from.
      val callId = json.optString("callId").ifEmpty { return null }
      // A userId that is present but not a number becomes 0 through optLong, not null.
      val userId = if (json.has("userId")) json.optLong("userId") else null
      return IncomingCallData(callId, callerName, userId, callData)
    }
  }
}
