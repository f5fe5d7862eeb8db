/*
 * JSON result types of the OS search endpoints: both response classes parse their item arrays with
 * SearchIndexItem.listFrom, and SearchResultIdentifier names a place in requests.
 */
package com.fenrotor.platform.http.returntypes.ossearch

import org.json.JSONArray
import org.json.JSONObject

/** One searchable experience: its place, its name, the link that opens it and its thumbnail (may be ""). */
class SearchIndexItem(val placeId: Long, val name: String, val url: String, val thumbnailUrl: String) {
    companion object {
        /**
         * Items keep the array's order; a missing placeId, name or url throws JSONException, while
         * a missing thumbnailUrl becomes "" through optString.
         */
        fun listFrom(array: JSONArray): List<SearchIndexItem> = (0 until array.length()).map {
            val item = array.getJSONObject(it)
            SearchIndexItem(item.getLong("placeId"), item.getString("name"), item.getString("url"), item.optString("thumbnailUrl"))
        }
    }
}

class SearchResultIdentifier(val placeId: Long)

/** The OS search index: its items and the seconds until the next sync is allowed. */
class OSSearchResults(val searchIndexItems: List<SearchIndexItem>, val refreshIntervalSeconds: Long) {
    /**
     * Both keys are required; either missing throws JSONException.
     */
    constructor(json: JSONObject) : this(SearchIndexItem.listFrom(json.getJSONArray("searchIndexItems")), json.getLong("refreshIntervalSeconds"))
}

/** The search results of the places asked for. */
class SingleOSSearchResult(val items: List<SearchIndexItem>) {
    constructor(json: JSONObject) : this(SearchIndexItem.listFrom(json.getJSONArray("items")))
}
