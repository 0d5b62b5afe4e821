package com.prisavik.studio.data.model.remote.unlock

/**
 * 解锁凭证：业务接口带上 operationId / resourceId 证明已解锁
 */
data class UnlockGrant(
    val adGroupId: String,
    val operationId: String,
    val resourceId: String
)
