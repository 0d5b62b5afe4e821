/*
 * Holds Gson-parsed search suggestions; items stays null when the response omits it.
 */
package com.prisavik.studio.data.model.remote.search

import com.google.gson.annotations.SerializedName

/**
 * 猜你想搜
 */
data class SearchSuggestData(
    @SerializedName("items") val items: List<SearchSuggestItem>? = null
)

/**
 * One suggested keyword, which may be null.
 */
data class SearchSuggestItem(
    @SerializedName("keyword") val keyword: String? = null
)
