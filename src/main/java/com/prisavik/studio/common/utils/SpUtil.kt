package com.prisavik.studio.common.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * SharedPreferences 读写工具，所有键存于同一个文件
 */
object SpUtil {
    private const val FILE_NAME = "app_sp"
    private val gson = Gson()

    private fun sp(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    fun getString(context: Context, key: String, default: String? = null): String? =
        sp(context).getString(key, default)

    fun getStringOrEmpty(context: Context, key: String): String = getString(context, key).orEmpty()

    fun putString(context: Context, key: String, value: String?) =
        sp(context).edit().putString(key, value).apply()

    fun getInt(context: Context, key: String, default: Int): Int = sp(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) = sp(context).edit().putInt(key, value).apply()

    fun getBoolean(context: Context, key: String, default: Boolean = false): Boolean =
        sp(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) =
        sp(context).edit().putBoolean(key, value).apply()

    fun getLong(context: Context, key: String, default: Long): Long = sp(context).getLong(key, default)

    fun putLong(context: Context, key: String, value: Long) = sp(context).edit().putLong(key, value).apply()

    fun remove(context: Context, key: String) = sp(context).edit().remove(key).apply()

    /** 以 JSON 保存对象 */
    fun putObject(context: Context, key: String, value: Any?) =
        putString(context, key, value?.let { gson.toJson(it) })

    /** 读取保存的 JSON 原文 */
    fun getObject(context: Context, key: String): String? = getString(context, key)

    fun <T> getObject(context: Context, key: String, clazz: Class<T>): T? =
        getString(context, key)?.let { runCatching { gson.fromJson(it, clazz) }.getOrNull() }
}
