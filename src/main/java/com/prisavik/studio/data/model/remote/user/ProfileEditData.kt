/*
 * Models the nickname or avatar edit flow: the options tell whether the first edit is free,
 * whether an earlier request must be resent with the server's retry ids, which business code to
 * unlock and any unlock already held; the submit result says whether the change took effect.
 */
package com.prisavik.studio.data.model.remote.user

import com.google.gson.annotations.SerializedName

/**
 * 修改昵称 / 头像前的选项：首次免费，否则按 businessCode 走 V5 解锁；
 * retryRequired 时用服务端给的 retryRequestId / retryOperationId 重提
 */
data class ProfileEditOptionsData(
    @SerializedName("fieldCode") val fieldCode: String? = null,
    @SerializedName("firstEditFree") val firstEditFree: Boolean = false,
    @SerializedName("retryRequired") val retryRequired: Boolean = false,
    @SerializedName("retryRequestId") val retryRequestId: String? = null,
    @SerializedName("retryOperationId") val retryOperationId: String? = null,
    @SerializedName("businessCode") val businessCode: String? = null,
    @SerializedName("resourceId") val resourceId: String? = null,
    @SerializedName("unlock") val unlock: ProfileEditUnlockData? = null
)

/** 已有的解锁：unlocked 时直接带 operationId 提交 */
data class ProfileEditUnlockData(
    @SerializedName("unlocked") val unlocked: Boolean = false,
    @SerializedName("operationId") val operationId: String? = null
)

/** 提交结果：status 为 SUCCEEDED 即已生效，其余为待审核 */
data class ProfileEditSubmitData(
    @SerializedName("status") val status: String? = null,
    @SerializedName("firstFree") val firstFree: Boolean = false
) {
    /**
     * Exact, case-sensitive match: null or any other status, such as "succeeded", counts as not
     * succeeded.
     */
    val isSucceeded: Boolean get() = status == "SUCCEEDED"
}
