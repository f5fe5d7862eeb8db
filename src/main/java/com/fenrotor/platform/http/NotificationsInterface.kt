/*
 * Three endpoints of the notifications server over one OkHttpClient: request joins the configured
 * base URL and a path, call runs the request on the IO dispatcher and returns a successful body,
 * and the fetch methods parse that body. acknowledgePush skips call, so it blocks its caller and
 * returns any status code instead of throwing.
 */
package com.fenrotor.platform.http

import app.device.PreferencesHelper
import com.fenrotor.platform.http.postbody.notifications.SingleOSSearchResultPostBody
import com.fenrotor.platform.http.returntypes.ossearch.OSSearchResults
import com.fenrotor.platform.http.returntypes.ossearch.SingleOSSearchResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The notifications server's API (PreferencesHelper.getNotificationsUrl), over the app's HTTP client. */
class NotificationsInterface(private val client: OkHttpClient) {
    /** The signed-in user's OS search index. */
    suspend fun fetchOSSearchResults(): OSSearchResults =
        OSSearchResults(JSONObject(call(request(OS_SEARCH_INDEX).build())))

    /**
     * Sends the body as JSON; a non-success status throws IOException from call, and a body
     * missing the expected keys throws JSONException while parsing.
     */
    suspend fun fetchSingleOSSearchResult(body: SingleOSSearchResultPostBody): SingleOSSearchResult =
        SingleOSSearchResult(JSONObject(call(request(OS_SEARCH_RESULTS).post(body.toJson().toString().toRequestBody(JSON)).build())))

    /** Posts a push acknowledgement; returns the response's status code. */
    fun acknowledgePush(body: JSONObject): Int =
        client.newCall(request(PUSH_RECEIPTS).post(body.toString().toRequestBody(JSON)).build()).execute().use { it.code }

    /**
     * The base is read on every request, so a changed base URL applies to the next call.
     */
    private fun request(path: String) = Request.Builder().url(PreferencesHelper.getNotificationsUrl() + path)

    private suspend fun call(request: Request): String = withContext(Dispatchers.IO) {
        client.newCall(request).execute().use {
            if (!it.isSuccessful) throw IOException("HTTP ${it.code} for ${request.url}")
            it.body.string()
        }
    }

    private companion object {
        const val OS_SEARCH_INDEX = "/v1/os-search/index"
        const val OS_SEARCH_RESULTS = "/v1/os-search/results"
        const val PUSH_RECEIPTS = "/v1/push-notifications/receipts"
        val JSON = "application/json".toMediaType()
    }
}
