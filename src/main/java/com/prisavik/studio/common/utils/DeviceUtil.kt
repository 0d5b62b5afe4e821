/*
 * Rejects null, blank, or ids made only of '0' and '-'; e.g. "0-0" fails, "a0" passes.
 */
package com.prisavik.studio.common.utils

object DeviceUtil {
    /**
     * 设备标识是否可用：空串、全 0 或带连字符的全 0 （如 00000000-0000-0000-0000-000000000000）都视为无效
     */
    fun isValidIdentity(id: String?): Boolean {
        if (id.isNullOrBlank()) return false
        return id.any { it != '0' && it != '-' }
    }
}
