package com.prisavik.studio.common.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * 搜索历史：最近的在前，去重，最多保留 MAX_COUNT 条，存在 SharedPreferences
 */
object SearchHistoryManager {

    private const val KEY = "search_history"
    private const val MAX_COUNT = 10
    private val gson = Gson()

    fun getHistory(context: Context): List<String> {
        val json = SpUtil.getString(context, KEY) ?: return emptyList()
        return runCatching { gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) }
            .getOrNull().orEmpty()
    }

    fun addKeyword(context: Context, keyword: String) {
        val list = listOf(keyword) + getHistory(context).filter { it != keyword }
        SpUtil.putString(context, KEY, gson.toJson(list.take(MAX_COUNT)))
    }

    fun removeKeyword(context: Context, keyword: String) {
        SpUtil.putString(context, KEY, gson.toJson(getHistory(context).filter { it != keyword }))
    }

    fun clear(context: Context) = SpUtil.remove(context, KEY)
}
