/*
 * Ad ids: group ids are UUIDs without dashes (32 hex chars); KS ids are "ks" + millis + 1000–9999.
 */
package com.prisavik.studio.ad

import java.util.UUID

/** 广告相关 id：一组广告行为共用的 groupId，以及补位用的请求 id */
object AdIdGenerator {
    fun generateIdForAdGroupId(): String = UUID.randomUUID().toString().replace("-", "")

    fun generateIdForKS(): String = "ks" + System.currentTimeMillis() + (1000..9999).random()
}
