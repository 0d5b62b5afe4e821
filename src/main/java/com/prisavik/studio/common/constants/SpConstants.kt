/*
 * Shared-preference keys; e.g. aiId 7 gives "gift_config_7".
 */
package com.prisavik.studio.common.constants

object SpConstants {
    /** 某角色礼物配置的缓存键 */
    fun giftConfigKey(aiId: Int): String = "gift_config_$aiId"
}
