package com.prisavik.studio.common.base

import com.google.gson.annotations.SerializedName

/**
 * 统一API响应结果类
 */
data class BaseResponse<T>(
    @SerializedName("code")
    val code: Int = 0,

    @SerializedName("message")
    val message: String? = null,

    @SerializedName("data")
    val data: T? = null,

    @SerializedName("timestamp")
    val timestamp: Long? = 0,

    @SerializedName("costMs")
    val costMs: Int? = 0
) {
    /**
     * 是否成功
     */
    val isSuccess: Boolean
        get() = code == 200

    /**
     * 获取错误信息
     */
    fun getErrorMessage(): String = message ?: "请求失败"
}
