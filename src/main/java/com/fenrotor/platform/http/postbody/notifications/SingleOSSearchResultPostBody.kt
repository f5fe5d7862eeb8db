/*
 * Request body for the single-result endpoint, plus the item type it lists.
 */
package com.fenrotor.platform.http.postbody.notifications

import com.fenrotor.platform.http.returntypes.ossearch.SearchResultIdentifier
import org.json.JSONArray
import org.json.JSONObject

/** The search results asked for, by place: {"items":[{"identifier":{"placeId":1}}]}. */
class SingleOSSearchResultPostBody(val items: List<SearchResultRequestItem>) {
    /**
     * Only each identifier's placeId is sent; an empty items list gives {"items":[]}.
     */
    fun toJson(): JSONObject = JSONObject().put("items", JSONArray(items.map {
        JSONObject().put("identifier", JSONObject().put("placeId", it.identifier.placeId))
    }))
}

class SearchResultRequestItem(val identifier: SearchResultIdentifier)
